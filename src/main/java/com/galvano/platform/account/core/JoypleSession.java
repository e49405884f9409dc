/*
 * Keeps the logged-in user key in a static volatile field that starts as "", and passes the tokens
 * to the TokenManager singleton. storeSession is package-private, so only account.core code can
 * change the user key, while the public restoreSessionByTokenInfo changes only the tokens.
 */
package com.galvano.platform.account.core;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The logged-in user's key, with the tokens kept in TokenManager.
 */
public class JoypleSession {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleSession.class);

    private static volatile String sUserKey = "";

    private JoypleSession() {
    }

    static void storeSession(String userKey, String accessToken, String refreshToken) {
        sUserKey = userKey;
        restoreSessionByTokenInfo(accessToken, refreshToken);
    }

    /**
     * Replaces the tokens of the current session, e.g. after a reissue.
     */
    public static void restoreSessionByTokenInfo(String accessToken, String refreshToken) {
        JoypleLogger.d(TAG + "restoreSessionByTokenInfo");
        TokenManager.getInstance().setTokens(accessToken, refreshToken);
    }

    public static String getUserKey() {
        return sUserKey;
    }
}
