/*
 * Shows one spinner dialog over an activity and takes it down again, through a lazily made
 * singleton. Both calls post their work to the activity's UI thread, so the single dialog field is
 * only read and written on that thread. Repeated show calls leave one dialog on screen.
 * hideProgress dismisses whatever dialog the manager holds, whichever activity it was made for.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The SDK's loading dialog. showProgress and hideProgress may be called from any thread; the
 * dialog itself is always shown and dismissed on the activity's UI thread.
 */
public class JoypleLoadingManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLoadingManager.class);

    /**
     * The holder class is loaded on the first GetInstance call, so the instance is made then,
     * once, without locking.
     */
    private static final class JoypleLoadingHolder {
        public static final JoypleLoadingManager INSTANCE = new JoypleLoadingManager();
    }

    public static JoypleLoadingManager GetInstance() {
        return JoypleLoadingHolder.INSTANCE;
    }

    private JoypleLoadingDialog mLoadingDialog;

    public void showProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown over an activity that is already closing.
                if (activity.isFinishing()) {
                    return;
                }

                // A second call while the dialog is up does nothing; a dialog that was dismissed
                // some other way is replaced by a new one.
                if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
                    JoypleLogger.d(TAG + "showProgress");
                    mLoadingDialog = createJoypleLoadingDialog(activity, false);
                    mLoadingDialog.show();
                }
            }
        });
    }

    public void hideProgress(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    JoypleLogger.d(TAG + "hideProgress");
                    mLoadingDialog.dismiss();
                }
                // Cleared even when nothing was showing, so the next showProgress always builds a
                // fresh dialog.
                mLoadingDialog = null;
            }
        });
    }

    public JoypleLoadingDialog createJoypleLoadingDialog(Activity activity, boolean cancelable) {
        return new JoypleLoadingDialog(activity, cancelable);
    }

    public static class JoypleLoadingDialog extends Dialog {

        public JoypleLoadingDialog(Context context, boolean cancelable) {
            super(context);
            // No title bar and a transparent window background leave only the spinner visible;
            // touches outside never cancel it, and the back key cancels it only when cancelable is
            // true.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(new ProgressBar(context));
            setCancelable(cancelable);
            setCanceledOnTouchOutside(false);
            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }
}
