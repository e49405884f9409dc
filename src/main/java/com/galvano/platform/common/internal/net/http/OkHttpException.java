/*
 * Exception carrying a numeric error code next to its message; getErrorMessage returns the same
 * text that getMessage does.
 */
package com.galvano.platform.common.internal.net.http;

public class OkHttpException extends Exception {
    private final int mErrorCode;

    public OkHttpException(int code, String msg) {
        super(msg);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
