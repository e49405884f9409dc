/*
 * Immutable pair of a registration string and the service that issued it, set once by the
 * constructor; neither value is checked, so either may be null.
 */
package com.galvano.platform.message.model;

/**
 * The push registration ID and the service (FCM or ADM) it belongs to.
 */
public class RegistrationID {

    public enum TYPE {
        FCM,
        ADM
    }

    private final TYPE mType;
    private final String mRegistrationID;

    public RegistrationID(TYPE type, String registrationID) {
        mType = type;
        mRegistrationID = registrationID;
    }

    public TYPE getType() {
        return mType;
    }

    public String getRegistrationID() {
        return mRegistrationID;
    }
}
