/*
 * Records whether an ad network adapter initialized, built either from an initialization result or
 * from an error message when the adapter could not be found. On failure it keeps an error code and
 * a description; a successful status leaves the code at 0 and the description null. getInfoJson
 * reports only the network type and the success flag.
 */
package com.galvano.platform.iaa.model;

import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.iaa.EAdNetworkType;
import com.galvano.platform.iaa.JoypleIAAErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class AdNetworkAdapterStatus {

    private final EAdNetworkType mAdNetworkType;
    private final boolean mbInitializationSuccess;
    private int mInitFailErrorCode;
    private String mInitFailDescription;

    /**
     * Copies the success flag from the result, and reads the error code and message only when the
     * result failed.
     */
    public AdNetworkAdapterStatus(EAdNetworkType adNetworkType, JoypleResult<?> result) {
        this.mAdNetworkType = adNetworkType;
        this.mbInitializationSuccess = result.isSuccess();
        if (!result.isSuccess()) {
            this.mInitFailErrorCode = result.getErrorCode();
            this.mInitFailDescription = result.getErrorMessage();
        }
    }

    /**
     * Always builds a failure status; ADMOB maps to the AdMob not-found code, and every other
     * network type falls to the MAX not-found code.
     */
    public AdNetworkAdapterStatus(EAdNetworkType adNetworkType, String errorMessage) {
        this.mAdNetworkType = adNetworkType;
        this.mbInitializationSuccess = false;
        if (adNetworkType == EAdNetworkType.ADMOB) {
            this.mInitFailErrorCode = JoypleIAAErrorCode.NOT_FOUND_JOYPLE_IAA_ADMOB;
        } else {
            this.mInitFailErrorCode = JoypleIAAErrorCode.NOT_FOUND_JOYPLE_IAA_MAX;
        }
        this.mInitFailDescription = errorMessage;
    }

    public JSONObject getInfoJson() {
        JSONObject infoJson = new JSONObject();
        try {
            // The error code and description are left out of this JSON, so callers that need them
            // read them through the getters.
            infoJson.put("ad_network_type", mAdNetworkType);
            infoJson.put("initialization_success", mbInitializationSuccess);
        } catch (JSONException e) {
        }
        return infoJson;
    }

    public EAdNetworkType getAdNetworkType() {
        return mAdNetworkType;
    }
    public boolean initializationSuccess() {
        return mbInitializationSuccess;
    }
    public int getInitFailErrorCode() {
        return mInitFailErrorCode;
    }
    public String getInitFailDescription() {
        return mInitFailDescription;
    }

    @Override
    public String toString() {
        return "mAdNetworkType = " + mAdNetworkType + '\n' +
                "mbInitializationSuccess = " + mbInitializationSuccess;
    }
}
