package com.galvano.platform.message;

import com.galvano.platform.common.server.JoypleServer;

/**
 * Push API URLs on the common server.
 */
public class JoypleMessageAPI {

    // 푸시 토큰 등록
    public static final String GALVANO_PUSH_SETTING_API = JoypleServer.getInstance().getCommonServerUrl() + "/push/setting";

    // 푸시 수신 상태 변경
    public static final String GALVANO_PUSH_UDATED_STATUS_API = JoypleServer.getInstance().getCommonServerUrl() + "/push/status/update";

    // 광고성 푸시 수신 동의 변경
    public static final String GALVANO_AD_PUSH_UDATED_STATUS_API = JoypleServer.getInstance().getCommonServerUrl() + "/push/ad/status/update";

    // 푸시 수신 상태 조회
    public static final String GALVANO_PUSH_STATUS_API = JoypleServer.getInstance().getCommonServerUrl() + "/push/status";

    // 유저별 푸시 발송
    public static final String GALVANO_PUSH_EACH_SEND_API = JoypleServer.getInstance().getCommonServerUrl() + "/push/send";
}
