/*
 * Small helpers: log tag prefixes, immersive full screen, and a check whether a URL's host belongs
 * to the configured server.
 */
package com.galvano.platform.common.utils;

import android.net.Uri;
import android.view.View;

import com.galvano.platform.common.server.JoypleServer;

public class JoypleUtil {

    /**
     * The prefix of a class's log lines.
     */
    public static String GetClassTagName(Class<?> clazz) {
        // For example, Snackbar.class gives "[Snackbar] ", which callers join to the front of
        // their messages.
        return "[" + clazz.getSimpleName() + "] ";
    }

    /**
     * Hides the navigation and status bars on top of the view's current UI options, and keeps
     * them hidden until the user swipes them in.
     */
    public static void hideSoftHomeKey(View decorView, int uiOption) {
        // A null view is ignored instead of throwing.
        if (decorView == null) {
            return;
        }
        // The caller's flags are kept and the hiding flags are ORed onto them.
        decorView.setSystemUiVisibility(uiOption
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * True when the URL's host is one of the SDK's own servers (or a subdomain of one).
     */
    public static boolean isServiceDomain(String url) {
        // Relative or malformed URLs have no host and give false.
        String host = Uri.parse(url).getHost();
        if (ObjectUtils.isEmpty(host)) {
            return false;
        }
        JoypleServer server = JoypleServer.getInstance();
        for (String serverUrl : new String[]{server.getCommonServerUrl(), server.getContentServerUrl(), server.getBranchUrl()}) {
            String serverHost = Uri.parse(serverUrl).getHost();
            // The host must equal the server host or end with "." plus it; a host that merely ends
            // in the same letters without the dot does not match. With the server property unset,
            // no server host exists and the result is always false.
            if (!ObjectUtils.isEmpty(serverHost) && (host.equals(serverHost) || host.endsWith("." + serverHost))) {
                return true;
            }
        }
        return false;
    }
}
