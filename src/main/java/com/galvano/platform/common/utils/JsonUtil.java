/*
 * Copies a JSONObject's top-level keys and values into a new HashMap.
 */
package com.galvano.platform.common.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonUtil {

    /**
     * The object's top-level fields; nested objects and arrays stay org.json values.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON null values stay as JSONObject.NULL and are not turned into Java null.
            map.put(key, json.get(key));
        }
        return map;
    }
}
