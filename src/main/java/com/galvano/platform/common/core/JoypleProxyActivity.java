/*
 * The static RunJoypleActivity stores the listener under a new id and starts this activity with
 * the target intent and that id as extras. onCreate looks the listener up, gives it the activity,
 * and starts the target for result. onActivityResult drops the listener from the map, passes the
 * result on and finishes. The listener stays in the map across a re-creation of this activity, so
 * the re-created instance finds it again.
 */
package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A see-through activity that starts an intent for result on behalf of SDK code, whose caller's
 * activity does not pass its results on, and hands the result to the listener before it closes.
 */
public class JoypleProxyActivity extends Activity {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleProxyActivity.class);

    private static final String EXTRA_TARGET_INTENT = "joyple_proxy_target_intent";
    private static final String EXTRA_LISTENER_ID = "joyple_proxy_listener_id";
    private static final int REQUEST_CODE_PROXY = 15020;

    private static final Map<Integer, JoypleActivityListener> sListeners = new HashMap<>();
    /**
     * Ids start at 1, so the default 0 read when the extra is missing never matches a listener.
     */
    private static int sLastListenerId = 0;

    public interface JoypleActivityListener {
        void onCreate(Activity activity, Bundle savedInstanceState);

        void onActivityResult(int requestCode, int resultCode, Intent intent);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void RunJoypleActivity(Activity activity, Intent intent, JoypleActivityListener listener) {
        int listenerId;
        synchronized (sListeners) {
            // Taken and stored under one lock, so two threads never get the same id.
            listenerId = ++sLastListenerId;
            sListeners.put(listenerId, listener);
        }

        Intent proxyIntent = new Intent(activity, JoypleProxyActivity.class);
        proxyIntent.putExtra(EXTRA_TARGET_INTENT, intent);
        proxyIntent.putExtra(EXTRA_LISTENER_ID, listenerId);
        activity.startActivity(proxyIntent);
    }

    private int mListenerId;
    private JoypleActivityListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListenerId = getIntent().getIntExtra(EXTRA_LISTENER_ID, 0);
        synchronized (sListeners) {
            mListener = sListeners.get(mListenerId);
        }

        // Happens when the map no longer has the id, for example after the process was restarted
        // and the static map began empty; the activity then closes without starting the target.
        if (mListener == null) {
            JoypleLogger.d(TAG + "no listener for " + mListenerId);
            finish();
            return;
        }

        mListener.onCreate(this, savedInstanceState);

        // After a re-creation the target activity is already running.
        if (savedInstanceState == null) {
            Intent intent = getIntent().getParcelableExtra(EXTRA_TARGET_INTENT);
            startActivityForResult(intent, REQUEST_CODE_PROXY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JoypleLogger.d(TAG + "onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);

        synchronized (sListeners) {
            sListeners.remove(mListenerId);
        }

        if (mListener != null) {
            // The request code passed on is always REQUEST_CODE_PROXY, since that is the only
            // request this activity starts.
            mListener.onActivityResult(requestCode, resultCode, data);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded but do not remove the listener or finish the activity.
        if (mListener != null) {
            mListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
