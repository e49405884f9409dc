/*
 * Pairs a loaded ad's data with the error type picked when the ad was built;
 * JoypleNetworkRewardedAd always passes NONE.
 */
package com.galvano.platform.iaa;

import com.galvano.platform.iaa.model.JoypleIAAData;

/**
 * What a loaded ad shows: the ad type comes from its ad data, the error type is fixed at load.
 */
public class JoypleAdInfo {

    private final JoypleIAAData mIAAData;
    private final EAdErrorType mShowAdErrorType;

    public JoypleAdInfo(JoypleIAAData iaaData, EAdErrorType showAdErrorType) {
        mIAAData = iaaData;
        mShowAdErrorType = showAdErrorType;
    }

    /**
     * Read from the ad data on every call rather than stored here.
     */
    public EAdType getShowAdType() {
        return mIAAData.getShowAdType();
    }

    public EAdErrorType getShowAdErrorType() {
        return mShowAdErrorType;
    }
}
