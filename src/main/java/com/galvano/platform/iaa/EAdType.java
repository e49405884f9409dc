/*
 * Each constant keeps the fixed int that getTypeValue returns: DEFAULT 0, JOYPLE_IN_HOUSE 1,
 * MEDIATION 2.
 */
package com.galvano.platform.iaa;

/**
 * Kind of ad that is shown: a default ad, an in-house ad or a mediation network's ad.
 */
public enum EAdType {
    DEFAULT(0),
    JOYPLE_IN_HOUSE(1),
    MEDIATION(2);

    private final int mTypeValue;

    EAdType(int typeValue) {
        mTypeValue = typeValue;
    }

    public int getTypeValue() {
        return mTypeValue;
    }
}
