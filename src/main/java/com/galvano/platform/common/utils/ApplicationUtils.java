/*
 * Finds out whether Google Play services or Firebase Messaging classes are present by trying to
 * load one known class from each.
 */
package com.galvano.platform.common.utils;

/**
 * Which optional libraries the app was built with.
 */
public class ApplicationUtils {

    public static boolean existsGoogleLib() {
        return existsClass("com.google.android.gms.common.GoogleApiAvailability");
    }

    public static boolean existsFCMLib() {
        return existsClass("com.google.firebase.messaging.FirebaseMessagingService");
    }

    private static boolean existsClass(String className) {
        try {
            // forName also initialises the class. Only ClassNotFoundException is turned into
            // false; linkage errors reach the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
