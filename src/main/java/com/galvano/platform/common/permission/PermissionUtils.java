/*
 * Keeps small permission flags in the shared common preferences and classifies permissions. One
 * preference key holds a JSON array of objects such as {"permission_check": name}. The save,
 * remove and lookup methods each parse that array, edit it and write it back synchronously with
 * commit. Separate boolean entries, keyed by the permission string itself, record the
 * don't-show-again state. The two classifiers only compare RuntimePermission.Permission constants
 * and touch no storage.
 */
package com.galvano.platform.common.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtils {

  private static final String TAG = JoypleUtil.GetClassTagName(PermissionUtils.class);

  /**
   * Preference key under which the JSON array of checked names is stored as one string; the three
   * list methods read and write only this key.
   */
  private static final String LOCAL_SAVE_PERMISSION_CHECK_KEY = "local_save_permission_check";

  /**
   * 권한요청 설명이 존재하는지 체크한다.
   *
   * @param permission 권한
   * @return boolean 설명체크
   */
  public static boolean ExistDescription(RuntimePermission.Permission permission) {
    // True for the five storage and media constants and for READ_PHONE_STATE; every other
    // constant, including OTHERS, counts as having no description.
    return IsStoragePermission(permission) ||
      permission == RuntimePermission.Permission.READ_PHONE_STATE;
  }

  public static void SaveLocalPermissionCheck(Context context, String keyname) {
    // An empty or null name is ignored, so nothing is stored for it.
    if (TextUtils.isEmpty(keyname)) {
      return;
    }

    final SharedPreferences sharedPrefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
    final String prevString = sharedPrefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");

    try {
      JSONArray jsonArray;
      // A missing key reads as the empty default, so the list starts empty instead of being
      // parsed.
      if (TextUtils.isEmpty(prevString)) {
        // 빈경우
        jsonArray = new JSONArray();
      } else {
        jsonArray = new JSONArray(prevString);
      }
      boolean isDuplicate = false;
      // Scans for an entry with the same name so each name is stored at most once; getString
      // throws JSONException for an object without the field, which skips the write below.
      for (int i = jsonArray.length() - 1; i >= 0; i--) {
        JSONObject jsonObject = jsonArray.optJSONObject(i);
        if (jsonObject != null && jsonObject.getString("permission_check").equals(keyname)) {
          isDuplicate = true;
          break;
        }
      }

      if (!isDuplicate) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("permission_check", keyname);
        jsonArray.put(jsonObject);
      }

      // The array is written back even when the name was a duplicate; commit writes synchronously
      // before returning.
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, jsonArray.toString());
      editor.commit();
    } catch (JSONException e) {
      JoypleLogger.d(TAG + " exception: " + e);
    }
  }

  public static void RemoveLocalPermissionCheck(Context context, String keyname) {
    if (TextUtils.isEmpty(keyname)) {
      return;
    }

    final SharedPreferences sharedPrefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
    final String prevString = sharedPrefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");
    if (TextUtils.isEmpty(prevString)) {
      // 빈경우
      return;
    }

    try {
      JSONArray jsonArray = new JSONArray(prevString);
      // Removes only the last matching entry, scanning from the end; a name missing from the list
      // leaves the array unchanged, but it is still rewritten.
      for (int i = jsonArray.length() - 1; i >= 0; i--) {
        JSONObject jsonObject = jsonArray.optJSONObject(i);
        if (jsonObject != null && jsonObject.getString("permission_check").equals(keyname)) {
          jsonArray.remove(i);
          break;
        }
      }

      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putString(LOCAL_SAVE_PERMISSION_CHECK_KEY, jsonArray.toString());
      editor.commit();
    } catch (JSONException e) {
      JoypleLogger.d(TAG + " exception: " + e);
    }
  }

  public static boolean IsPermissionCheck(Context context, String keyname) {
    if (TextUtils.isEmpty(keyname)) {
      return false;
    }

    final SharedPreferences sharedPrefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
    final String prevString = sharedPrefs.getString(LOCAL_SAVE_PERMISSION_CHECK_KEY, "");
    if (TextUtils.isEmpty(prevString)) {
      // 빈경우
      return false;
    }

    try {
      JSONArray jsonArray = new JSONArray(prevString);
      // Returns true on the first match; a malformed stored string or an entry lacking the field
      // ends the lookup with false.
      for (int i = jsonArray.length() - 1; i >= 0; i--) {
        JSONObject jsonObject = jsonArray.optJSONObject(i);
        if (jsonObject != null && jsonObject.getString("permission_check").equals(keyname)) {
          return true;
        }
      }
    } catch (JSONException e) {
      JoypleLogger.d(TAG + " exception: " + e);
    }
    return false;
  }

  /**
   * 다시보지 않기를 저장한다.
   *
   * @param permission 권한
   * @param context 컨텍스트
   */
  public static void SaveDontShowPermission(String permission, Context context) {
    SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    // The permission string itself is the preference key, so this flag shares the common
    // preferences with the JSON list; nothing in this class clears it.
    editor.putBoolean(permission, true);
    editor.commit();
  }

  /**
   * 다시보지 않기 상태를 반환받는다.
   *
   * @param permission 권한
   * @param context 컨텍스트
   * @return 다시보지 않기 상태
   */
  public static boolean IsDontShowPermission(String permission, Context context) {
    SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);
    // Defaults to false when the flag was never saved.
    return prefs.getBoolean(permission, false);
  }

  /**
   * 저장소 권한인지 체크한다.
   *
   * @param permission 체크할 권한
   * @return boolean 저장소권한 체크
   */
  public static boolean IsStoragePermission(RuntimePermission.Permission permission) {
    // Covers both the older external storage permissions and the three granular media permissions.
    return permission == RuntimePermission.Permission.WRITE_EXTERNAL_STORAGE ||
      permission == RuntimePermission.Permission.READ_EXTERNAL_STORAGE ||
      permission == RuntimePermission.Permission.READ_MEDIA_IMAGES ||
      permission == RuntimePermission.Permission.READ_MEDIA_AUDIO ||
      permission == RuntimePermission.Permission.READ_MEDIA_VIDEO;
  }
}
