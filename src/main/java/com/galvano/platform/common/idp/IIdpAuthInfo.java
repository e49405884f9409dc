/*
 * Each implementation names its provider with an id, a secret and the AuthType it signs in with.
 */
package com.galvano.platform.common.idp;

import com.galvano.platform.common.core.AuthType;

/**
 * A sign-in provider the game registers, with the id and secret the provider gave the game.
 */
public interface IIdpAuthInfo {
    String getAuthProviderId();

    String getAuthProviderSecret();

    AuthType getAuthType();
}
