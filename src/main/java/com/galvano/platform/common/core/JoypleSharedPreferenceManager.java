/*
 * Every method opens the same private preferences file by name and reads or writes one key there.
 * Writes use apply(), which updates the in-memory values at once and saves to disk later, so a
 * read right after a write sees the new value. The local push ids are kept as JSON array text.
 * Adding or removing one does a read-change-write under the class lock.
 */
package com.galvano.platform.common.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's own preferences file and the values it keeps there.
 */
public class JoypleSharedPreferenceManager {

    private static final String COMMON_PREFERENCES = "joyple_common_preferences";
    private static final String AGREEMENT_STATUS = "agreement_status";
    private static final String LOGIN_TYPE = "login_type";
    private static final String HASH_ADVERTISING_ID = "hash_advertising_id";
    private static final String HASH_USERKEY = "hash_userkey";
    private static final String LOCAL_PUSH_EVENT_IDS = "local_push_event_ids";
    private static final String NOTIFICATION_ICON_NAME = "notification_icon_name";
    private static final String NOTIFICATION_ICON_NAME_PAUSE = "notification_icon_name_pause";

    public static SharedPreferences getCommonPreferences(Context context) {
        return context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getAgreementStatus(Context context) {
        return getCommonPreferences(context).getBoolean(AGREEMENT_STATUS, false);
    }

    public static void setAgreementStatus(Context context, boolean agreed) {
        getCommonPreferences(context).edit().putBoolean(AGREEMENT_STATUS, agreed).apply();
    }

    public static void setLoginType(Context context, AuthType authType) {
        // A null provider is stored as -1; APPLE is stored as 2.
        getCommonPreferences(context).edit().putInt(LOGIN_TYPE, authType == null ? -1 : authType.getLoginType()).apply();
    }

    public static String getHashAdvertisingId(Context context) {
        return getCommonPreferences(context).getString(HASH_ADVERTISING_ID, "");
    }

    public static void setHashAdvertisingId(Context context, String hash) {
        getCommonPreferences(context).edit().putString(HASH_ADVERTISING_ID, hash).apply();
    }

    public static String getHashUserkey(Context context) {
        return getCommonPreferences(context).getString(HASH_USERKEY, "");
    }

    public static void setHashUserkey(Context context, String hash) {
        getCommonPreferences(context).edit().putString(HASH_USERKEY, hash).apply();
    }

    /**
     * Synchronized with removeLocalPushEventID so two changes cannot read the same list and lose
     * one of the writes. An id already present is not added twice: with [3,7] stored, adding 7
     * writes nothing.
     */
    public static synchronized void addLocalPushEventID(Context context, int eventId) {
        List<Integer> ids = getLocalPushEventIDs(context);
        if (!ids.contains(eventId)) {
            ids.add(eventId);
            saveLocalPushEventIDs(context, ids);
        }
    }

    public static synchronized void removeLocalPushEventID(Context context, int eventId) {
        List<Integer> ids = getLocalPushEventIDs(context);
        // Boxing the id makes this remove the value; remove(int) would take out the element at
        // that index instead.
        ids.remove(Integer.valueOf(eventId));
        saveLocalPushEventIDs(context, ids);
    }

    /**
     * A new list on every call, so callers may change the stored ids while they walk it.
     */
    public static List<Integer> getLocalPushEventIDs(Context context) {
        List<Integer> ids = new ArrayList<>();
        try {
            // Nothing stored reads as an empty array.
            JSONArray array = new JSONArray(getCommonPreferences(context).getString(LOCAL_PUSH_EVENT_IDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getInt(i));
            }
        } catch (Exception e) {
            // Stored text that is not an array of numbers gives an empty list rather than a
            // partial one.
            ids.clear();
        }
        return ids;
    }

    private static void saveLocalPushEventIDs(Context context, List<Integer> ids) {
        getCommonPreferences(context).edit().putString(LOCAL_PUSH_EVENT_IDS, new JSONArray(ids).toString()).apply();
    }

    public static void setNotificationIconName(Context context, String iconName, String iconNamePause) {
        // Both names go in one edit, so they are saved together.
        getCommonPreferences(context).edit()
                .putString(NOTIFICATION_ICON_NAME, iconName)
                .putString(NOTIFICATION_ICON_NAME_PAUSE, iconNamePause)
                .apply();
    }

    /**
     * Both icon getters give an empty string until setNotificationIconName has run.
     */
    public static String getNotificationIconName(Context context) {
        return getCommonPreferences(context).getString(NOTIFICATION_ICON_NAME, "");
    }

    public static String getNotificationIconNamePause(Context context) {
        return getCommonPreferences(context).getString(NOTIFICATION_ICON_NAME_PAUSE, "");
    }
}
