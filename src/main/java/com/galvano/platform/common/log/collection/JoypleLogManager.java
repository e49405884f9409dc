/*
 * Process-wide singleton that filters collected log lines by a level and writes the survivors to
 * logcat under "JoypleLog". startWithLogLevel sets the threshold, and the send methods then read
 * it on every call.
 */
package com.galvano.platform.common.log.collection;

import android.util.Log;

import com.galvano.platform.common.core.JoypleResult;

/**
 * Collects SDK error and info logs at the level the server sets (aos_log_level): 0 collects
 * nothing, 1 collects errors, 2 and above collects errors and info lines.
 */
public class JoypleLogManager {

    private static final String TAG = "JoypleLog";

    /**
     * The default of 1 means errors are written even before startWithLogLevel runs. The field is
     * volatile, so a level set on one thread is seen by senders on other threads.
     */
    private volatile int mLogLevel = 1;

    private static final class LogManagerHolder {
        public static final JoypleLogManager INSTANCE = new JoypleLogManager();
    }

    public static JoypleLogManager GetInstance() {
        return LogManagerHolder.INSTANCE;
    }

    public void startWithLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public void sendErrorLog(LogInfo.LogSubType subType, int code, JoypleResult<?> result) {
        // The result must be non-null; its error code and message are unpacked into the
        // four-argument overload.
        sendErrorLog(subType, code, result.getErrorCode(), result.getErrorMessage());
    }

    public void sendErrorLog(LogInfo.LogSubType subType, int code, int errorCode, String errorMessage) {
        if (mLogLevel >= 1) {
            Log.e(TAG, subType + " " + code + " error " + errorCode + " " + errorMessage);
        }
    }

    public void sendInfoLog(LogInfo.LogSubType subType, int code, String message) {
        if (mLogLevel >= 2) {
            Log.i(TAG, subType + " " + code + " " + message);
        }
    }
}
