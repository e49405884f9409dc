/*
 * Immutable pair of a reward item id and a count, exposed through getters, a JSON object with
 * item_id and count keys, and a readable string.
 */
package com.galvano.platform.iaa.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleRewardItem {

    private final String mItemId;
    private final int mCount;

    /**
     * Neither value is checked, so a null id or a zero or negative count is stored as given.
     */
    public JoypleRewardItem(String itemId,  int count) {
        mItemId = itemId;
        mCount = count;
    }

    public String getItemId() {
        return mItemId;
    }
    public int getCount() {
        return mCount;
    }

    public JSONObject getInfoJson() {
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("item_id", mItemId);
            infoJson.put("count", mCount);
        } catch (JSONException e) {
        }
        return infoJson;
    }

    @Override
    public String toString() {
        return "JoypleRewardItem{" +
                "ItemId='" + mItemId + '\'' +
                ", Count=" + mCount +
                '}';
    }
}
