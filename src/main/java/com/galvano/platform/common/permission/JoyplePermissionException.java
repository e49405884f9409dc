/*
 * Declares a checked exception for permission handling. Its nested enum pairs each failure kind
 * with a negative code from -600 to -606 and a fixed message. The outer class itself adds no
 * fields or constructors of its own.
 */
package com.galvano.platform.common.permission;

public class JoyplePermissionException extends Exception {

  public enum JoyplePermissionExceptionType {
    PERMISSION_ERROR(-600, "permission defulat error"), ACTIVITY_NULL(-601, "activity is null"), NOT_BULID_VERSION(
        -602, "Request Dangerous Permission enabled Build version 23+"), PERMISSION_NOT_EXIST(-603,
        "Not android Dangerous Permission or not exist AndroidManifest.xml"), USER_DENIED(-604,
        "The user denied android permission"), NOT_DESC(-605, "Not description"), SNACKBAR_ALREADY_PERMISSION(-606,
        "Already permission. not show snack bar");

    private int mErrorCode;
    private String mErrorMessage;

    /**
     * Each constant stores its code and message once, and the getters below only read them back.
     */
    JoyplePermissionExceptionType(int code, String msg) {
      mErrorCode = code;
      mErrorMessage = msg;
    }

    public int getErrorCode() {
      return mErrorCode;
    }

    public String getErrorMessage() {
      return mErrorMessage;
    }
  }
}
