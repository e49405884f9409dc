/*
 * JoypleNetworkRewardedAd builds one when the ad is dismissed after onRewarded fired, and hands it
 * to show's callback as the result content.
 */
package com.galvano.platform.iaa;

import com.galvano.platform.iaa.model.JoypleRewardItem;

/**
 * Result of a shown rewarded ad: the reward the user earned.
 */
public class JoypleAdResult {

    private final JoypleRewardItem mRewardItem;

    public JoypleAdResult(JoypleRewardItem rewardItem) {
        mRewardItem = rewardItem;
    }

    public JoypleRewardItem getRewardItem() {
        return mRewardItem;
    }
}
