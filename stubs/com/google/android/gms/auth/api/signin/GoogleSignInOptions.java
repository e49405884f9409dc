/*
 * Stand-in for Google Play services' GoogleSignInOptions (sign-in service, can't be had here):
 * what a sign-in asks for. The plain and the Play Games defaults, plus an id token, the email
 * and a server auth code for a server client id.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, false, null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null, false, null);

    final boolean mGames;
    final String mIdTokenClientId;
    final boolean mEmail;
    final String mServerAuthCodeClientId;

    GoogleSignInOptions(boolean games, String idTokenClientId, boolean email, String serverAuthCodeClientId) {
        mGames = games;
        mIdTokenClientId = idTokenClientId;
        mEmail = email;
        mServerAuthCodeClientId = serverAuthCodeClientId;
    }

    public static final class Builder {
        private final boolean mGames;
        private String mIdTokenClientId;
        private boolean mEmail;
        private String mServerAuthCodeClientId;

        public Builder(GoogleSignInOptions options) {
            mGames = options.mGames;
            mIdTokenClientId = options.mIdTokenClientId;
            mEmail = options.mEmail;
            mServerAuthCodeClientId = options.mServerAuthCodeClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            mIdTokenClientId = checkClientId(serverClientId);
            return this;
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mServerAuthCodeClientId = checkClientId(serverClientId);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mGames, mIdTokenClientId, mEmail, mServerAuthCodeClientId);
        }

        /**
         * Only a null or empty id is refused here; Play services' builder also throws when
         * requestIdToken and requestServerAuthCode are given two different client ids.
         */
        private static String checkClientId(String serverClientId) {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("Given String is empty or null");
            }
            return serverClientId;
        }
    }
}
