/*
 * Each constant keeps the fixed int that getTypeValue returns; NONE returns 0, whatever its
 * ordinal.
 */
package com.galvano.platform.iaa;

/**
 * Why the shown ad differs from the ad that was asked for. The module shows the network's ad it
 * loaded, so NONE is the only case.
 */
public enum EAdErrorType {
    NONE(0);

    private final int mTypeValue;

    EAdErrorType(int typeValue) {
        mTypeValue = typeValue;
    }

    public int getTypeValue() {
        return mTypeValue;
    }
}
