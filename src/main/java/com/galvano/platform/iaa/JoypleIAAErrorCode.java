/*
 * Defines negative integer error codes for ad operations. The range -5000 to -5018 covers missing
 * inputs or SDK modules, load, show and reward failures, timeouts, duplicate calls and missing
 * initialization. The range -5100 to -5106 covers default-ad downloads, media playback, a missing
 * adapter and AdMob failures, and -5200 marks GDPR initialization. The constants are not declared
 * in numeric order, so check the whole class for collisions before adding a code.
 */
package com.galvano.platform.iaa;

public class JoypleIAAErrorCode {

    public final static int NOT_GAME_USER_INFO = -5003;
    public final static int NOT_USER_KEY = -5002;
    public final static int NOT_AD_UNIT_ID = -5001;
    public final static int DEFAULT = -5000;
    public static final int DUPLICATGE_API = -5017;
    public static final int FAIL_LOAD_AD = -5004;
    public static final int ALREADY_SHOW_AD = -5005;
    public static final int FAIL_REWARD = -5006;
    public static final int NOT_FOUND_AD_NETWORK_TYPE = -5007;
    public static final int NOT_FOUND_JOYPLE_IAA_CORE = -5008;
    public static final int NOT_FOUND_JOYPLE_IAA_ADMOB = -5009;
    public static final int NOT_FOUND_ADMOB = -5010;
    public static final int FAIL_OVERTIME_LOAD_AD = -5011;
    public static final int NOT_INIT = -5012;
    public static final int SHOWING_AD = -5013;
    public static final int ANDROID_ON_PC = -5014;
    public static final int NOT_FOUND_JOYPLE_IAA_MAX = -5015;
    public static final int NOT_FOUND_MAX = -5016;
    public static final int ALREADY_LOAD_AD = -5018;

    public static final int DEFAULT_AD_DOWNLOAD_FAIL = -5100;
    public static final int MEDIA_PLAYER_LOAD_FAIL = -5103;
    public static final int DEFAULT_AD_HTML_FAIL = -5102;
    public static final int DEFAULT_HTML_DOWNLOAD_FAIL = -5101;
    public static final int NOT_FOUND_JOYPLE_IAA_ADAPTER = -5104;
    public static final int ADMOB_EXCEPTION = -5106;
    public static final int ADMOB_GDPR_SHOW_FAIL = -5105;
    public static final int GDPR_INIT = -5200;
}
