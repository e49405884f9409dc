/*
 * Reads changed_time once, when the object is built; a null JSON object, or a missing or
 * unreadable value, gives 0.
 */
package com.galvano.platform.message.model;

import org.json.JSONObject;

/**
 * Server answer to an ad push status update. The change time is a timestamp in seconds.
 */
public class AdPushInfo {

    private final long mChangedTime;

    public AdPushInfo(JSONObject content) {
        mChangedTime = content == null ? 0L : content.optLong("changed_time");
    }

    public long getChangedTime() {
        return mChangedTime;
    }
}
