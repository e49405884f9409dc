/*
 * Immutable pair of a permission name and its PermissionStatus, set at construction and read
 * through getters without validation.
 */
package com.galvano.platform.common.permission;

public class JoyplePermissionInfo {
  private PermissionStatus permissionStatus;
  private String permissionName;

  public JoyplePermissionInfo(PermissionStatus status, String name) {
    permissionStatus = status;
    permissionName = name;
  }

  public PermissionStatus getPermissionStatus() {
    return permissionStatus;
  }

  public String getPermissionName() {
    return permissionName;
  }
}
