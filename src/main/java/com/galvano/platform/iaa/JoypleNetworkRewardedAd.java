/*
 * Wraps an ad that JoypleIAAImpl.loadRewardedAd loaded, keeping the ad data, the network and the
 * network's ad object so show can act on them later. The superclass receives the ids and reward
 * item from the same data at construction. Each show call gives the network a fresh listener whose
 * flag records whether the user earned the reward, and the caller hears the outcome only when the
 * ad is dismissed or fails.
 */
package com.galvano.platform.iaa;

import android.app.Activity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.iaa.model.JoypleIAAData;

import adnetwork.AdNetwork;

/**
 * A rewarded ad loaded from an ad network. show runs checkShowAd first, then shows the network's
 * ad, and reports the reward once the ad closes after the user earned it.
 */
class JoypleNetworkRewardedAd extends JoypleRewardedAd {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleNetworkRewardedAd.class);
    /**
     * Passed to the superclass as the ad's kind string.
     */
    static final String IAA_TYPE_REWARDED = "rewarded";

    private final JoypleIAAData mIAAData;
    private final AdNetwork mAdNetwork;
    private final AdNetwork.RewardedAd mNetworkAd;

    JoypleNetworkRewardedAd(JoypleIAAData iaaData, AdNetwork adNetwork, AdNetwork.RewardedAd networkAd) {
        // The error type is always NONE because the ad shown is the one the network loaded.
        super(IAA_TYPE_REWARDED, new JoypleAdInfo(iaaData, EAdErrorType.NONE), iaaData.getLogId(),
                iaaData.getJoypleAdUnitId(), iaaData.getAdNetworkAdUnitId(), iaaData.getRewardItem());
        mIAAData = iaaData;
        mAdNetwork = adNetwork;
        mNetworkAd = networkAd;
    }

    @Override
    public void show(final Activity activity, final IJoypleResultCallback<JoypleAdResult> callback) {
        checkShowAd(new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> checkResult) {
                // A failed check is passed on retyped, and the network ad is not shown.
                if (!checkResult.isSuccess()) {
                    callback.onResult(JoypleResult.<Void, JoypleAdResult>GetFailResult(checkResult));
                    return;
                }

                JoypleLogger.d(TAG + "show : " + mIAAData.getRawInfo());
                // The IAA volume is applied before each show, so a change made between shows takes
                // effect.
                mAdNetwork.setAppVolume(JoypleGameInfoManager.GetInstance().getIAAVolume());
                mNetworkAd.show(activity, new AdNetwork.ShowListener() {
                    // Per-show flag set by onRewarded and read by onDismissed; a new listener on
                    // each show means a second show starts at false.
                    private boolean mbRewarded = false;

                    @Override
                    public void onRewarded() {
                        mbRewarded = true;
                    }

                    @Override
                    public void onDismissed() {
                        // The end flag is raised on both dismissal and failure, before the caller
                        // is told.
                        flagIAAShowEndAsync();
                        // Only a reward earned before dismissal counts; closing early gives
                        // FAIL_REWARD.
                        if (mbRewarded) {
                            callback.onResult(JoypleResult.GetSuccessResult(new JoypleAdResult(mRewardItem)));
                        } else {
                            callback.onResult(JoypleResult.<JoypleAdResult>GetFailResult(JoypleIAAErrorCode.FAIL_REWARD, "Ad closed before the reward"));
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        flagIAAShowEndAsync();
                        JoypleLogger.d(TAG + "show fail : " + code + ", " + message);
                        callback.onResult(JoypleResult.<JoypleAdResult>GetFailResult(JoypleIAAErrorCode.FAIL_REWARD, message));
                    }
                });
            }
        });
    }
}
