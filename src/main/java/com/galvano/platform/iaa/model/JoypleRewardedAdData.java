/*
 * Parses the server's ad info JSON once in the constructor; the superclass takes the shared fields
 * and this class the network type, network ad unit id and reward, exposed through the
 * JoypleIAAData getters.
 */
package com.galvano.platform.iaa.model;

import com.galvano.platform.iaa.EAdNetworkType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad data of a rewarded ad unit as the platform server answers it: the network by name, the
 * network's ad unit id and the reward {item_id, count}. An unknown network name throws
 * IllegalArgumentException.
 */
public class JoypleRewardedAdData extends JoypleIAAData {

    private final EAdNetworkType mAdNetworkType;
    private final String mAdNetworkAdUnitId;
    private final JoypleRewardItem mRewardItem;

    public JoypleRewardedAdData(JSONObject apiResultObject) {
        super(apiResultObject);
        // valueOf is case-sensitive and a missing field reads as an empty string, so "admob" or no
        // field both throw.
        mAdNetworkType = EAdNetworkType.valueOf(apiResultObject.optString("ad_network_type"));
        mAdNetworkAdUnitId = apiResultObject.optString("ad_network_ad_unit_id");
        JSONObject reward = apiResultObject.optJSONObject("reward");
        // A missing reward object is parsed as empty, giving item_id "" and count 0 rather than
        // failing.
        if (reward == null) {
            reward = new JSONObject();
        }
        mRewardItem = new JoypleRewardItem(reward.optString("item_id"), reward.optInt("count"));
    }

    @Override
    public EAdNetworkType getAdNetworkType() {
        return mAdNetworkType;
    }

    @Override
    public String getAdNetworkAdUnitId() {
        return mAdNetworkAdUnitId;
    }

    @Override
    public JoypleRewardItem getRewardItem() {
        return mRewardItem;
    }

    @Override
    public JSONObject getLogEventInfo() throws JSONException {
        // Log payload built fresh on each call from stored fields, with placement taken from the
        // superclass.
        JSONObject logEventInfo = new JSONObject();
        logEventInfo.put("log_id", getLogId());
        logEventInfo.put("joyple_ad_unit_id", getJoypleAdUnitId());
        logEventInfo.put("ad_network_type", mAdNetworkType.name());
        logEventInfo.put("ad_network_ad_unit_id", mAdNetworkAdUnitId);
        logEventInfo.put("placement", getPlacement());
        return logEventInfo;
    }
}
