/*
 * Every server URL getter returns the same base read from the system property.
 */
package com.galvano.platform.common.server;

/**
 * The base URLs of the SDK's platform server. They come from the system property
 * "galvano.server.url" (no trailing "/"); the common, content and branch servers answer from that
 * one base.
 */
public class JoypleServer {

    public static final String SERVER_URL_PROPERTY = "galvano.server.url";

    private static final JoypleServer INSTANCE = new JoypleServer();

    public static JoypleServer getInstance() {
        return INSTANCE;
    }

    private String baseUrl() {
        // The property is read on every call, so a change takes effect at once. If it is unset,
        // the result is "", and URLs built from it have no host.
        String url = System.getProperty(SERVER_URL_PROPERTY, "");
        // Only one trailing "/" is removed; a value ending in "//" keeps one slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getCommonServerUrl() {
        return baseUrl();
    }

    public String getContentServerUrl() {
        return baseUrl();
    }

    public String getBranchUrl() {
        return baseUrl();
    }
}
