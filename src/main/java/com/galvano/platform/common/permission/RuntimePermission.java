/*
 * Maps supported Android runtime permission strings to enum constants with numeric ids and request
 * codes. It also wraps one constant together with a mutable PermissionStatus.
 * getRuntimePermissions builds a wrapper by matching the last dotted segment of a full permission
 * string against the constant names, falling back to OTHERS. RequestPermission then updates the
 * status on that wrapper as a request proceeds.
 */
package com.galvano.platform.common.permission;

public class RuntimePermission {

  public enum Permission {
    READ_PHONE_STATE(1,"android.permission.READ_PHONE_STATE"),
    GET_ACCOUNTS(2, "android.permission.GET_ACCOUNTS"),
    WRITE_EXTERNAL_STORAGE(3, "android.permission.WRITE_EXTERNAL_STORAGE"),
    READ_EXTERNAL_STORAGE(22, "android.permission.READ_EXTERNAL_STORAGE"),
    READ_CALENDAR(4,"android.permission.READ_CALENDAR"),
    WRITE_CALENDAR(5,"android.permission.WRITE_CALENDAR"),
    CAMERA(6,"android.permission.CAMERA"),
    READ_CONTACTS(7,"android.permission.READ_CONTACTS"),
    WRITE_CONTACTS(8,"android.permission.WRITE_CONTACTS"),
    RECORD_AUDIO(9,"android.permission.RECORD_AUDIO"),
    CALL_PHONE(10,"android.permission.CALL_PHONE"),
    READ_CALL_LOG(11,"android.permission.READ_CALL_LOG"),
    WRITE_CALL_LOG(12,"android.permission.WRITE_CALL_LOG"),
    ADD_VOICEMAIL(13,"com.android.voicemail.permission.ADD_VOICEMAIL"),
    USE_SIP(14,"android.permission.USE_SIP"),
    PROCESS_OUTGOING_CALLS(15,"android.permission.PROCESS_OUTGOING_CALLS"),
    BODY_SENSORS(16,"android.permission.BODY_SENSORS"),
    SEND_SMS(17,"android.permission.SEND_SMS"),
    RECEIVE_SMS(18,"android.permission.RECEIVE_SMS"),
    READ_SMS(19,"android.permission.READ_SMS"),
    RECEIVE_WAP_PUSH(20,"android.permission.RECEIVE_WAP_PUSH"),
    RECEIVE_MMS(21,"android.permission.RECEIVE_MMS"),
    POST_NOTIFICATIONS(22, "android.permission.POST_NOTIFICATIONS"),
    READ_MEDIA_IMAGES(23, "android.permission.READ_MEDIA_IMAGES"),
    READ_MEDIA_AUDIO(24, "android.permission.READ_MEDIA_AUDIO"),
    READ_MEDIA_VIDEO(25, "android.permission.READ_MEDIA_VIDEO"),

    /**
     * Fallback constant; its name has no dot, so getSimplePermissionName returns it whole.
     */
    OTHERS(99,"NOT FINDED PERMISSION"),
    ;

    /**
     * Each request code is this base plus the id, so CAMERA (6) gets 56 and OTHERS (99) gets 149.
     */
    final static int REQUEST_CODE_PERMISSION_BASE = 50;
    private final int mId;

    private String mPermissionName = "";
    private int mRequestCode;

    Permission(int id, String permissionName) {
      mId = id;
      mPermissionName = permissionName;
      mRequestCode = REQUEST_CODE_PERMISSION_BASE + id;
    }

    public int getRequestCode(){
      return mRequestCode;
    }

    public String getPermissionName() {
      return mPermissionName;
    }
  }

  private Permission mPermission;
  /**
   * Starts as NONE until a request updates it.
   */
  private PermissionStatus mStatus = PermissionStatus.NONE;

  /**
   * 권한 이름에 맞는 RuntimePermission을 반환한다. 정의되지 않은 권한이면 OTHERS.
   */
  public static RuntimePermission getRuntimePermissions(String permission) {
    Permission per = null;
    try {
      // For "android.permission.CAMERA" the last dot is at index 18, so the substring is "CAMERA"
      // and valueOf returns CAMERA. A string with no dot is matched whole, since lastIndexOf gives
      // -1.
      int spliIndex = permission.lastIndexOf(".") + 1;
      per = Permission.valueOf(permission.substring(spliIndex,permission.length()));
    }catch (IllegalArgumentException e) {
      return new RuntimePermission(Permission.OTHERS);
    }

    return new RuntimePermission(per);
  }

  public RuntimePermission(Permission permission) {
    mPermission = permission;
  }

  public void setPermissionStatus(PermissionStatus status) {
    mStatus = status;
  }

  public PermissionStatus getStatus() {
    return mStatus;
  }

  public Permission getPermission() {
    return mPermission;
  }

  public int getRequestCode() {
    return mPermission.getRequestCode();
  }

  public String getPermissionName() {
    return mPermission.getPermissionName();
  }

  /**
   * For ADD_VOICEMAIL the full name "com.android.voicemail.permission.ADD_VOICEMAIL" yields
   * "ADD_VOICEMAIL".
   */
  public String getSimplePermissionName() {
    String permissionName = getPermissionName();
    int spliIndex = permissionName.lastIndexOf(".") + 1;
    return permissionName.substring(spliIndex,permissionName.length());
  }
}
