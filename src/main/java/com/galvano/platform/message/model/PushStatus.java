/*
 * PUSH_ON carries 1 and PUSH_OFF carries 2; getValue returns that number, not the ordinal, which
 * starts at 0.
 */
package com.galvano.platform.message.model;

/**
 * Push receive status. getValue is the number the server stores as "status" (2 = off).
 */
public enum PushStatus {
    PUSH_ON(1),
    PUSH_OFF(2);

    private final int mValue;

    PushStatus(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
