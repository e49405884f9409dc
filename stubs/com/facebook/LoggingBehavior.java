/*
 * Stand-in for the Facebook SDK's LoggingBehavior (com.facebook), which can't be had here.
 */
package com.facebook;

public enum LoggingBehavior {
    /**
     * This stub has only APP_EVENTS; the SDK's enum has more values, such as REQUESTS.
     */
    APP_EVENTS
}
