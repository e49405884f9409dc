/*
 * Lists payment markets, each with a numeric market code and a flag for whether it needs market
 * info. ONESTORE overrides getMarketCode to pick one of two codes, ValueOf maps both of those
 * codes back to ONESTORE, and any unknown code falls back to GOOGLE.
 */
package com.galvano.platform.common.core;

/**
 * 마켓 타입
 */
public enum Market
{
    GOOGLE(1, false),
    ONESTORE(2, true) {
        /**
         * @param hasMarketInfo 결제API 제공 여부(META,res에 게임마켓 정보 존재 여부)
         * @return Market Code
         */
        @Override
        public int getMarketCode(boolean hasMarketInfo) {
            // For example, true gives 2 and false gives 5, and ValueOf(2) and ValueOf(5) both
            // return ONESTORE.
            if(hasMarketInfo)
                return 2;
            else
                return 5;
        }
    },
    MYCARD(21, true),
    ALIPAY(25, true),
    AMAZON(27, false),
    PG_JOYPLE(33, false),
    FACEBOOK_CLOUD(39, false);

    private int mMarketCode;
    private boolean mRequiredMarketInfo;

    Market(int marketCode, boolean isRequiredMarketInfo)
    {
        mMarketCode = marketCode;
        mRequiredMarketInfo = isRequiredMarketInfo;
    }

    /**
     * @param hasMarketInfo 결제API 제공 여부(META,res에 게임마켓 정보 존재 여부)
     * @return Market Code
     */
    public int getMarketCode(boolean hasMarketInfo)
    {
        // The default ignores hasMarketInfo; only ONESTORE uses it.
        return mMarketCode;
    }

    public boolean isRequiredMarketInfo()
    {
        return mRequiredMarketInfo;
    }

    public static Market ValueOf(int type)
    {
        switch (type)
        {
            case 1:
                return GOOGLE;
            case 2:
            case 5:
                return ONESTORE;
            case 21:
                return MYCARD;
            case 25:
                return ALIPAY;
            case 27:
                return AMAZON;
            case 33:
                return PG_JOYPLE;
            case 39:
                return FACEBOOK_CLOUD;
            // Any unlisted code, including 0 or a negative value, quietly becomes GOOGLE instead
            // of failing.
            default :
                return GOOGLE;
        }
    }
}
