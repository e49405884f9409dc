/* Stand-in for Play Games' GamesActivityResultCodes (games service, can't be had here). */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** A Play Games screen's result when the player must sign in again. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
