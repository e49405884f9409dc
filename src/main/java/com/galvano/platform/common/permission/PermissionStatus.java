/*
 * States a permission request can end in; the shown code attaches no data or behaviour to these
 * constants.
 */
package com.galvano.platform.common.permission;

/**
 * State of a permission request as reported to the game through JoyplePermissionInfo.
 */
public enum PermissionStatus {
    NONE,
    NOT_OPEND,
    PERMISSION_NOT_EXIST,
    USER_ALLOWED,
    USER_DENIED,
    USER_DENIED_DONT_ASK,
    DETAIL_NOT_OPEN,
    DETAIL_VIEW_CLOSE,
    SNACKBAR_DETAIL,
    SNACKBAR_DISMISSED,
    SNACKBAR_NOT_OPEN
}
