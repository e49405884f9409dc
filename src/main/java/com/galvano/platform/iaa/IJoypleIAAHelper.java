/*
 * Declares the ad operations: initializing every network and reporting each adapter's status, or
 * initializing one chosen network; loading a rewarded ad by unit ID; opening a mediation debugger;
 * and checking or showing privacy consent options, with results delivered through
 * IJoypleResultCallback.
 */
package com.galvano.platform.iaa;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.iaa.model.AdNetworkAdapterStatus;

import java.util.List;

public interface IJoypleIAAHelper {
    void showMediationDebugger(Context context, EAdNetworkType adNetworkType);
    void init(Activity activity, IJoypleResultCallback<List<AdNetworkAdapterStatus>> callback);
    void init(Activity activity, EAdNetworkType adNetworkType, IJoypleResultCallback<Void> callback);
    void loadRewardedAd(Activity activity, String adUnitId, IJoypleResultCallback<JoypleRewardedAd> callback);
    boolean isPrivacyOptionsRequirement();
    boolean canRequestAds();
    void showPrivacyOptionsForm(Activity activity, IJoypleResultCallback<Void> callback);
}
