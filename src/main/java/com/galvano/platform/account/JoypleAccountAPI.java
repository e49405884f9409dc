/*
 * Holds two account endpoint URLs, each made of the common server URL with a fixed path appended.
 * The private constructor keeps the class from being instantiated.
 */
package com.galvano.platform.account;

import com.galvano.platform.common.server.JoypleServer;

/**
 * Account API URLs on the common server. They are read from JoypleServer when this class is first
 * used, so the server setting must be in place before then.
 */
public class JoypleAccountAPI {

    public static final String ADVERTISINGID_COLLECT_URI = JoypleServer.getInstance().getCommonServerUrl() + "/advertising-id/collect";
    public static final String REISSUED_URI = JoypleServer.getInstance().getCommonServerUrl() + "/token/reissue";

    private JoypleAccountAPI() {
    }
}
