/*
 * Both init methods share the stored network type: the three-argument init records it and wraps
 * the two-argument init, which starts that network through AdNetwork and turns each adapter's
 * readiness into an AdNetworkAdapterStatus. loadRewardedAd first posts the ad unit id to the
 * platform server through requestAdInfo, parses the answer into JoypleRewardedAdData, then loads
 * the ad from the network the answer names, which need not be the one passed to init. Every
 * outcome, whether a bad id, a server failure, an unknown network or a load failure, reaches the
 * caller as a JoypleResult.
 */
package com.galvano.platform.iaa;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.iaa.model.AdNetworkAdapterStatus;
import com.galvano.platform.iaa.model.JoypleIAAData;
import com.galvano.platform.iaa.model.JoypleRewardedAdData;
import com.galvano.platform.user.JoypleGameCharacter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import adnetwork.AdNetwork;

/**
 * The SDK's IAA module, loaded by JoypleIAAService by name. init starts the chosen ad network;
 * loadRewardedAd asks the platform server for the ad unit's data and loads the named network's ad.
 */
public class JoypleIAAImpl implements IJoypleIAAHelper {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleIAAImpl.class);
    private static final String AD_INFO_URI = "/iaa/ad/info";

    /**
     * Set only by the three-argument init and read by the two-argument one; stays null until that
     * init runs.
     */
    private EAdNetworkType mAdNetworkType;

    @Override
    public void init(Activity activity, EAdNetworkType adNetworkType, final IJoypleResultCallback<Void> callback) {
        // Stored before delegating because the two-argument init reads the network from this
        // field, not from a parameter.
        mAdNetworkType = adNetworkType;
        init(activity, new IJoypleResultCallback<List<AdNetworkAdapterStatus>>() {
            @Override
            public void onResult(JoypleResult<List<AdNetworkAdapterStatus>> result) {
                // Init succeeds when every adapter of the network started; the first one that did
                // not gives its code and description.
                for (AdNetworkAdapterStatus status : result.getContent()) {
                    JoypleLogger.d(TAG + "adapter status : " + status);
                    if (!status.initializationSuccess()) {
                        callback.onResult(JoypleResult.<Void>GetFailResult(status.getInitFailErrorCode(), status.getInitFailDescription()));
                        return;
                    }
                }
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    @Override
    public void init(Activity activity, final IJoypleResultCallback<List<AdNetworkAdapterStatus>> callback) {
        // Copied into a final local so the listener reports the network this call started even if
        // a later init changes the field; if the field is still null, name() throws here.
        final EAdNetworkType adNetworkType = mAdNetworkType;
        JoypleLogger.d(TAG + "init : " + adNetworkType);
        AdNetwork.get(adNetworkType.name()).initialize(activity.getApplicationContext(), new AdNetwork.InitListener() {
            @Override
            public void onInitialized(List<AdNetwork.AdapterStatus> adapterStatuses) {
                List<AdNetworkAdapterStatus> statuses = new ArrayList<>();
                for (AdNetwork.AdapterStatus adapterStatus : adapterStatuses) {
                    // One status per adapter in the network's order: ready adapters carry a
                    // success result, the others the network's description, which the outer init
                    // reports as the failure.
                    if (adapterStatus.isReady()) {
                        statuses.add(new AdNetworkAdapterStatus(adNetworkType, JoypleResult.GetSuccessResult()));
                    } else {
                        statuses.add(new AdNetworkAdapterStatus(adNetworkType, adapterStatus.getDescription()));
                    }
                }
                // Always reported as a success; a failed adapter shows only inside the list, so
                // callers must check each status.
                callback.onResult(JoypleResult.GetSuccessResult(statuses));
            }
        });
    }

    @Override
    public void loadRewardedAd(final Activity activity, final String adUnitId, final IJoypleResultCallback<JoypleRewardedAd> callback) {
        // An empty id fails at once with NOT_AD_UNIT_ID and no server request is sent.
        if (ObjectUtils.isEmpty(adUnitId)) {
            callback.onResult(JoypleResult.<JoypleRewardedAd>GetFailResult(JoypleIAAErrorCode.NOT_AD_UNIT_ID, "adUnitId is empty!!"));
            return;
        }

        requestAdInfo(adUnitId, new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // The server's failure is passed on unchanged, only retyped for the rewarded-ad
                // callback.
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<JSONObject, JoypleRewardedAd>GetFailResult(result));
                    return;
                }

                final JoypleIAAData iaaData;
                try {
                    // Parsing throws IllegalArgumentException when ad_network_type is absent or
                    // names no EAdNetworkType constant, for example a lowercase "admob"; that
                    // becomes NOT_FOUND_AD_NETWORK_TYPE.
                    iaaData = new JoypleRewardedAdData(result.getContent());
                } catch (IllegalArgumentException e) {
                    callback.onResult(JoypleResult.<JoypleRewardedAd>GetFailResult(JoypleIAAErrorCode.NOT_FOUND_AD_NETWORK_TYPE, e.getMessage()));
                    return;
                }

                // The network comes from the server's answer, so it may differ from the one
                // started by init.
                final AdNetwork adNetwork = AdNetwork.get(iaaData.getAdNetworkType().name());
                adNetwork.loadRewardedAd(activity.getApplicationContext(), iaaData.getAdNetworkAdUnitId(), new AdNetwork.LoadListener() {
                    @Override
                    public void onLoaded(AdNetwork.RewardedAd ad) {
                        // The wrapper keeps the data, network and network ad together so show can
                        // set the volume and display the ad later.
                        callback.onResult(JoypleResult.<JoypleRewardedAd>GetSuccessResult(new JoypleNetworkRewardedAd(iaaData, adNetwork, ad)));
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        // The network's own code is only logged; the caller always gets
                        // FAIL_LOAD_AD with the network's message.
                        JoypleLogger.d(TAG + "loadRewardedAd fail : " + code + ", " + message);
                        callback.onResult(JoypleResult.<JoypleRewardedAd>GetFailResult(JoypleIAAErrorCode.FAIL_LOAD_AD, message));
                    }
                });
            }
        });
    }

    /**
     * POSTs the ad unit id, game client secret, IAA user key, character id and test flag to the
     * common server's ad info path; JoypleServerResponseHandler delivers the parsed JSON or a
     * failure to callback.
     */
    private void requestAdInfo(String adUnitId, IJoypleResultCallback<JSONObject> callback) {
        JoypleGameInfoManager gameInfoManager = JoypleGameInfoManager.GetInstance();
        JoypleGameCharacter character = gameInfoManager.getIAAGameCharacterInfo();

        String url = JoypleServer.getInstance().getCommonServerUrl() + AD_INFO_URI;
        // The character id is sent empty when no IAA character is set, and test_mode goes as 1 or
        // 0 rather than a boolean.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.POST)
                .addParameters("c", gameInfoManager.getClientSecret())
                .addParameters("joyple_ad_unit_id", adUnitId)
                .addParameters("userkey", gameInfoManager.getIAAUserKey())
                .addParameters("character_id", character == null ? "" : character.getCharacterId())
                .addParameters("test_mode", gameInfoManager.isIAATestMode() ? 1 : 0);

        new JSONRequestRunner(builder)
                .call(new JoypleServerResponseHandler(TAG + "requestAdInfo", callback));
    }

    @Override
    public void showMediationDebugger(Context context, EAdNetworkType adNetworkType) {
        // Only logs; no debugger screen is opened for any network.
        JoypleLogger.d(TAG + "showMediationDebugger is not offered by " + adNetworkType);
    }

    @Override
    public boolean isPrivacyOptionsRequirement() {
        // Always false, so callers never need to offer a privacy options entry.
        return false;
    }

    @Override
    public boolean canRequestAds() {
        // Always true; no consent state is consulted.
        return true;
    }

    @Override
    public void showPrivacyOptionsForm(Activity activity, IJoypleResultCallback<Void> callback) {
        // Reports success at once without showing any form.
        callback.onResult(JoypleResult.GetSuccessResult());
    }
}
