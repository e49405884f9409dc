/*
 * Only the two constants; neither carries a value or behavior.
 */
package com.galvano.platform.common.idp.google;

/**
 * Which Google sign-in a call is for: Google sign-in or Play Games.
 */
public enum EGoogeAuthType {
    GOOGLE,
    PLAY_GAME
}
