/*
 * Each provider carries a fixed login type number, and valueOf(int) turns a number back into a
 * provider.
 */
package com.galvano.platform.common.core;

/**
 * Sign-in providers. The login type is the number the server and the web pages use for each.
 */
public enum AuthType {
    EMAIL(1),
    APPLE(2),
    VTC(3);

    private final int mLoginType;

    AuthType(int loginType) {
        this.mLoginType = loginType;
    }

    public int getLoginType() {
        return mLoginType;
    }

    /**
     * The provider for a login type, or null for an unknown one.
     */
    public static AuthType valueOf(int loginType) {
        // A linear scan over the three constants; 2 gives APPLE and 4 gives null.
        for (AuthType type : values()) {
            if (type.mLoginType == loginType) {
                return type;
            }
        }
        return null;
    }
}
