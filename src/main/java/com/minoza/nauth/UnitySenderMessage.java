/*
 * Builds the reply object from the name, callback ID, result and data, and passes its text to
 * UnityPlayer.UnitySendMessage. The three public overloads differ only in whether they fill the
 * success fields or the error fields.
 */
package com.minoza.nauth;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every answer to Unity as one JSON message to the C# receiver RECEIVER_OBJECT.RECEIVER_METHOD:
 * {"name", "callbackId", "success", "errorCode", "errorMessage", "data"}.
 */
public class UnitySenderMessage {

    public static final String RECEIVER_OBJECT = "NAuthReceiver";
    public static final String RECEIVER_METHOD = "OnNAuthMessage";

    public static void SendUnityMessage(String name, int callbackID) {

        // A success without data still sends an empty object, so data is never absent from the
        // message.
        Send(name, callbackID, true, 0, "", new JSONObject());
    }

    public static void SendUnityMessage(String name, int callbackID, JSONObject data) {

        Send(name, callbackID, true, 0, "", data);
    }

    public static void SendUnityMessage(String name, int callbackID, int errorCode, String errorMessage) {

        // A failure always carries an empty data object.
        Send(name, callbackID, false, errorCode, errorMessage, new JSONObject());
    }

    private static void Send(String name, int callbackID, boolean success, int errorCode, String errorMessage, JSONObject data) {

        JSONObject msg = new JSONObject();

        try {
            msg.put("name", name);
            msg.put("callbackId", callbackID);
            msg.put("success", success);
            msg.put("errorCode", errorCode);
            // A null error message is sent as "", so the field is always a string.
            msg.put("errorMessage", errorMessage == null ? "" : errorMessage);
            msg.put("data", data);
        } catch (JSONException e) {
            Util.LogD("UnitySenderMessage : " + name + " : JSONException: " + e.getMessage());
            // If building the JSON fails, nothing reaches Unity, and the callback ID never gets an
            // answer.
            return;
        }

        Util.LogD("UnitySenderMessage : " + msg);

        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT, RECEIVER_METHOD, msg.toString());
    }
}
