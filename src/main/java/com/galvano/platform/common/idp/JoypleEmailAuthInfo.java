/*
 * Returns the same fixed values on every call: the id email, an empty secret and AuthType.EMAIL,
 * login type 1.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * The built-in email sign-in, which needs no id or secret from the game.
 */
public class JoypleEmailAuthInfo implements IIdpAuthInfo {

    @Override
    public String getAuthProviderId() {
        return "email";
    }

    @Override
    public String getAuthProviderSecret() {
        return "";
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.EMAIL;
    }
}
