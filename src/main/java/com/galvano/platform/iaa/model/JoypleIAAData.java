/*
 * Holds one ad described by an API response. The constructor copies the ad unit id, log id,
 * default video and HTML URLs and reward time from the JSON, and keeps the raw JSON text.
 * Subclasses supply the network type, network ad unit id, reward item and log event info. After
 * construction, callers may load a default HTML template from a file and record a local default
 * video path. Loading the template makes getShowAdType return DEFAULT; otherwise JOYPLE gives
 * in-house and any other network gives mediation.
 */
package com.galvano.platform.iaa.model;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.iaa.EAdNetworkType;
import com.galvano.platform.iaa.EAdType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JoypleIAAData {

    /**
     * optString yields an empty string for a missing key, and a missing reward time becomes 15.
     */
    public JoypleIAAData(JSONObject apiResultObject) {
        mJoypleAdUnitId = apiResultObject.optString("joyple_ad_unit_id");
        mLogId = apiResultObject.optString("log_id");
        mDefaultAdVideoUrl = apiResultObject.optString("default_video_url");
        mDefaultAdHtmlUrl = apiResultObject.optString("default_video_html");
        mDefaultTimeToReward = apiResultObject.optInt("default_ad_time_to_reward", 15);

        // Keeps the whole response serialized, so fields not parsed here stay available through
        // getRawInfo.
        mRawInfo = apiResultObject.toString();
    }

    private String mPlacement = "";

    public void setPlacement(String placement) {
        mPlacement = placement;
    }

    public String getPlacement() {
        return mPlacement;
    }

    private final String mJoypleAdUnitId;
    private final String mLogId;

    private final String mDefaultAdHtmlUrl;
    private final String mDefaultAdVideoUrl;
    private String mDefaultAdTemplateHtml;
    private String mDefaultAdVideoFilePath;
    /**
     * Set to true only by setDefaultAdHtml and never reset.
     */
    private boolean mbIsDefaultVideo;
    private final int mDefaultTimeToReward;

    private final String mRawInfo;

    public String getRawInfo() {
        return mRawInfo;
    }

    // log id
    public String getLogId() {
        return mLogId;
    }

    public abstract EAdNetworkType getAdNetworkType();

    public abstract String getAdNetworkAdUnitId();

    public String getJoypleAdUnitId() {
        return mJoypleAdUnitId;
    }

    public abstract JoypleRewardItem getRewardItem();

    public String getDefaultAdTemplateHtml() {
        return mDefaultAdTemplateHtml;
    }

    // Loading the default ad template marks this ad as a default video
    public void setDefaultAdHtml(File htmlPath) throws Exception {
        String line;
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(htmlPath))) {
            while ((line = bufferedReader.readLine()) != null) {
                // Every line, the last one included, gets a trailing newline, so a file with lines
                // a and b becomes a, newline, b, newline.
                stringBuilder.append(line).append("\n");
            }
        }

        mDefaultAdTemplateHtml = stringBuilder.toString();
        // The flag is set only after the whole file has been read; if reading throws, the template
        // and the flag keep their earlier values.
        mbIsDefaultVideo = true;
    }

    public String getDefaultAdVideoFilePath() {
        return mDefaultAdVideoFilePath;
    }

    public void setDefaultLocalVideoPath(File videoFile)  {
        JoypleLogger.d("setDefaultLocalVideoPath : " + videoFile.getAbsolutePath());
        mDefaultAdVideoFilePath = videoFile.getAbsolutePath();
    }

    public int getDefaultTimeToReward() {
        return mDefaultTimeToReward;
    }

    public abstract JSONObject getLogEventInfo() throws JSONException ;
    public String getDefaultAdVideoUrl() {
        return mDefaultAdVideoUrl;
    }

    public String getDefaultAdHtml() {
        return mDefaultAdHtmlUrl;
    }
    public boolean isDefaultVideo() {
        return mbIsDefaultVideo;
    }

    public EAdType getShowAdType() {
        // A loaded default template takes precedence over the network type.
        if (mbIsDefaultVideo) {
            return EAdType.DEFAULT;
        }

        if (getAdNetworkType() == EAdNetworkType.JOYPLE) {
            return EAdType.JOYPLE_IN_HOUSE;
        } else {
            return EAdType.MEDIATION;
        }
    }

}
