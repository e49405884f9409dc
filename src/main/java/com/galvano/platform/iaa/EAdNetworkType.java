/*
 * JoypleIAAImpl passes a constant's name() to AdNetwork.get, so renaming a constant changes which
 * network is looked up.
 */
package com.galvano.platform.iaa;

/**
 * Ad networks the IAA module shows ads from. JOYPLE is the in-house network; ADMOB and MAX are the
 * mediation networks named by the error codes (-5009/-5010, -5015/-5016). The server names a
 * network by the constant's name.
 */
public enum EAdNetworkType {
    JOYPLE,
    ADMOB,
    MAX
}
