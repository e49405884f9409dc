/*
 * Read-only view of the session's user key, returned straight from JoypleSession with no caching.
 */
package com.galvano.platform.account.api;

import com.galvano.platform.account.core.JoypleSession;

public class Profile {

    private Profile() {
    }

    /**
     * The logged-in user's key, or "" when no one is logged in.
     */
    public static String getLoginUserKey() {
        return JoypleSession.getUserKey();
    }
}
