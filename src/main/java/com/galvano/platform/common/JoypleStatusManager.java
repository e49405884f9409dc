/*
 * Holds a lazily made singleton whose notityStatus only writes the given policy-screen stage to
 * the debug log; it keeps no state and calls nothing else.
 */
package com.galvano.platform.common;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Reports where the SDK's own screens (the policy agreement) are in their flow.
 */
public class JoypleStatusManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleStatusManager.class);

    public enum Status {
        JOYPLE_POLICY_START,
        JOYPLE_POLICY_SHOW,
        JOYPLE_POLICY_END
    }

    private static final class JoypleStatusHolder {
        public static final JoypleStatusManager INSTANCE = new JoypleStatusManager();
    }

    public static JoypleStatusManager GetInstance() {
        return JoypleStatusHolder.INSTANCE;
    }

    /**
     * Nothing is stored, so callers cannot read a status back.
     */
    public void notityStatus(Status status) {
        JoypleLogger.d(TAG + "notityStatus : " + status);
    }
}
