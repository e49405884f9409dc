/*
 * Single static entry point for the Unity host activity's onActivityResult; it forwards to
 * JoypleBillingService and returns its answer, so false means the result is still unhandled.
 */
package com.galvano.platform.unity.plugin;

import android.content.Intent;

import com.galvano.platform.billing.JoypleBillingService;

/**
 * Gives the Unity host activity's results to the billing service first.
 */
public class BillingPlugin {

    /**
     * True when the billing service took the result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return JoypleBillingService.GetInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
