/*
 * Each method turns a resource name into its id with Resources.getIdentifier against the main
 * context's package; a name that does not exist gives 0.
 */
package com.galvano.platform.common.core;

import android.content.Context;

import com.galvano.platform.common.JoypleGameInfoManager;

/**
 * Looks resources up by name in the app's package, so SDK code needs no generated R class.
 */
public class JR {

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    private static int identifier(String name, String type) {
        // The main context must be set in JoypleGameInfoManager before any lookup.
        Context context = JoypleGameInfoManager.GetInstance().getMainContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
