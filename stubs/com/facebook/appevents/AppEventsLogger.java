/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.appevents), which can't be had
 * here. It keeps every event it is sent, with the app id it was logged for, in EVENTS, so a run
 * can read what would have gone to Facebook; with debug and APP_EVENTS logging on it also prints
 * them.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    /** The name the stand-in gives the activation that activateApp logs. */
    public static final String EVENT_ACTIVATE_APP = "activate_app";
    /** The name the stand-in gives a purchase that logPurchase logs. */
    public static final String EVENT_PURCHASE = "purchase";

    /** One event as it was logged. */
    public static final class Event {
        public final String applicationId;
        public final String name;
        public final double valueToSum;
        public final String currency;
        public final Bundle parameters;

        Event(String applicationId, String name, double valueToSum, String currency, Bundle parameters) {
            this.applicationId = applicationId;
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return applicationId + " " + name + " " + valueToSum + (currency == null ? "" : " " + currency) + " " + parameters;
        }
    }

    public static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    private final String mApplicationId;

    private AppEventsLogger(String applicationId) {
        mApplicationId = applicationId;
    }

    public static void activateApp(Application application) {
        AppEventsLogger logger = new AppEventsLogger(requireApplicationId());
        logger.log(new Event(logger.mApplicationId, EVENT_ACTIVATE_APP, 0, null, new Bundle()));
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(requireApplicationId());
    }

    public void logEvent(String eventName, double valueToSum) {
        log(new Event(mApplicationId, eventName, valueToSum, null, new Bundle()));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        log(new Event(mApplicationId, EVENT_PURCHASE, purchaseAmount.doubleValue(), currency.getCurrencyCode(), new Bundle(parameters)));
    }

    private void log(Event event) {
        // Events are only kept in EVENTS and are never sent; the SDK batches events and sends them
        // to Facebook.
        EVENTS.add(event);
        if (FacebookSdk.isLoggingBehaviorEnabled(com.facebook.LoggingBehavior.APP_EVENTS)) {
            Log.d("AppEvents", event.toString());
        }
    }

    private static String requireApplicationId() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The Facebook SDK has not been initialized");
        }
        return FacebookSdk.getApplicationId();
    }
}
