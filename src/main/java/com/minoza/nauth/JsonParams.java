/*
 * Wraps a JSONObject parsed from text and turns its top-level pairs into a Bundle of strings.
 * Parse is the only way to build one, since the constructor is private.
 */
package com.minoza.nauth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonParams {

    private final JSONObject mJson;

    private JsonParams(JSONObject json) {

        mJson = json;
    }

    // null when the text is not a JSON object
    public static JsonParams Parse(String text) {

        // A null text returns null without logging, the same result as text that fails to parse.
        if (text == null) return null;

        try {
            return new JsonParams(new JSONObject(text));
        } catch (JSONException e) {
            Util.LogD("JsonParams : Parse : JSONException: " + e.getMessage());
            return null;
        }
    }

    // {Key1 : Value1, Key2 : Value2 ...} as a Bundle of strings
    public Bundle ConvertBundle() {

        Bundle bundle = new Bundle();

        for (Iterator<String> keys = mJson.keys(); keys.hasNext(); ) {

            String key = keys.next();
            // optString turns numbers, booleans and nested objects into text; for example, {"n":1}
            // gives "1".
            bundle.putString(key, mJson.optString(key));
        }

        return bundle;
    }
}
