package com.galvano.platform.common.idp.google;

/**
 * Google sign-in and Play Games, as the SDK calls them.
 */
public interface IGoogleHelper {
}
