/*
 * Holds a key and IV with a lifetime measured from when the object was built. isValidCrypto
 * requires both strings to be non-empty and the lifetime to be unexpired.
 */
package com.galvano.platform.common.utils;

/**
 * The server's key info: key k and IV i, valid for t seconds from when it arrived (t of 0 or
 * less: no expiry).
 */
public class CryptoInfo {

    private final int mValidSeconds;
    private final String mKey;
    private final String mIv;
    private final long mReceivedAt;

    public CryptoInfo(int t, String k, String i) {
        this.mValidSeconds = t;
        this.mKey = k;
        this.mIv = i;
        // The expiry clock starts here, at construction, not at any time the server sent.
        this.mReceivedAt = System.currentTimeMillis();
    }

    public String getKey() {
        return mKey;
    }

    public String getIv() {
        return mIv;
    }

    public boolean isValidCrypto() {
        if (ObjectUtils.isEmpty(mKey) || ObjectUtils.isEmpty(mIv)) {
            return false;
        }
        // For example, t = 3600 received at time T is valid while now < T + 3,600,000 ms. 1000L
        // makes the product long so large t does not overflow int.
        return mValidSeconds <= 0 || System.currentTimeMillis() < mReceivedAt + mValidSeconds * 1000L;
    }
}
