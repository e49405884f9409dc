/*
 * Static entry point for showing snackbars. It remembers the last shown bar and dismisses it, if
 * it is still showing, before showing the new one.
 */
package com.galvano.platform.common.permission.snackbar;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.lang.ref.WeakReference;

/**
 * Keeps at most one snackbar on screen: showing a new one dismisses the one already showing.
 * Called on the UI thread.
 */
public class SnackbarManager {

    private static String TAG = JoypleUtil.GetClassTagName(SnackbarManager.class);

    /**
     * Null until the first show. The reference is weak, so a dismissed bar and the activity it
     * belongs to can be collected.
     */
    private static WeakReference<Snackbar> mCurrentSnackbar;

    public static void show(Snackbar snackbar) {
        Snackbar current = mCurrentSnackbar != null ? mCurrentSnackbar.get() : null;
        // A previous bar that was already collected or dismissed is left alone.
        if (current != null && current.isShowing()) {
            JoypleLogger.d(TAG + "dismiss the snackbar already showing");
            current.dismiss();
        }

        mCurrentSnackbar = new WeakReference<Snackbar>(snackbar);
        snackbar.show();
    }
}
