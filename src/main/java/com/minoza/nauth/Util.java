/*
 * Static helpers for this package: debug logging under the tag NAuth, which stays off until
 * SetLogEnable(true) is called, and string resource lookup by name.
 */
package com.minoza.nauth;

import android.content.Context;
import android.util.Log;

public class Util {

    private static final String TAG = "NAuth";

    private static boolean bLogEnable = false;

    public static void SetLogEnable(boolean enable) {

        bLogEnable = enable;
    }

    public static void LogD(String msg) {

        if (bLogEnable) Log.d(TAG, msg);
    }

    // A string resource looked up by name; "" when the app has none.
    public static String GetString(Context context, String name) {

        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());

        // getIdentifier gives 0 for an unknown name, so context.getString is never called with 0.
        if (id == 0) return "";

        return context.getString(id);
    }
}
