/*
 * Stand-in for Firebase's FirebaseOptions, which can't be had here: the settings a FirebaseApp is
 * made with. Only the application ID is used by the SDK.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String mApplicationId;

    private FirebaseOptions(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public static final class Builder {
        private String mApplicationId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            // A missing application ID is accepted in this stub; Firebase's build() refuses it.
            return new FirebaseOptions(mApplicationId);
        }
    }
}
