/*
 * Parses the display type, title, body and local push event ID from a bundle into final fields, so
 * a message never changes after it is built. readInt accepts both int values and numeric strings
 * and falls back to a default for anything else.
 */
package com.galvano.platform.message.model;

import android.content.Context;
import android.os.Bundle;

/**
 * A push message (remote or local) read from its bundle.
 */
public class JoyplePushMessage {

    public static final String DISPLAY_TYPE_TAG = "display_type";
    public static final String TITLE_TAG = "title";
    public static final String MESSAGE_TAG = "body";
    public static final String LOCAL_PUSH_EVENT_ID_TAG = "local_push_event_id";

    // 1 : DISPLAY_FORCE or DISPLAY_NO_LOCK, 2 : default
    public static final int DISPLAY_TYPE_NO_LOCK = 1;
    public static final int DISPLAY_TYPE_DEFAULT = 2;

    private final int mDisplayType;
    private final String mTitle;
    private final String mMessage;
    private final int mLocalPushEventId;

    public JoyplePushMessage(Context context, Bundle bundle) {
        // A null bundle is read as empty, giving display type 2, an empty title and body, and
        // event ID -1, which isLocalPush treats as remote.
        Bundle data = bundle == null ? new Bundle() : bundle;

        // A local push carries int values, a remote push carries its data as strings.
        mDisplayType = readInt(data, DISPLAY_TYPE_TAG, DISPLAY_TYPE_DEFAULT);
        mTitle = data.getString(TITLE_TAG, "");
        mMessage = data.getString(MESSAGE_TAG, "");
        mLocalPushEventId = readInt(data, LOCAL_PUSH_EVENT_ID_TAG, -1);
    }

    private static int readInt(Bundle data, String key, int defaultValue) {
        Object value = data.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        // A string is trimmed first, so " 1 " gives 1. "x", an empty string, or any type other
        // than Integer and String gives the default.
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignore) {
            }
        }
        return defaultValue;
    }

    public int getDisplayType() {
        return mDisplayType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getLocalPushEventId() {
        return mLocalPushEventId;
    }

    public boolean isLocalPush() {
        // Event ID 0 counts as local; only the -1 default or another negative value marks a remote
        // push.
        return mLocalPushEventId >= 0;
    }
}
