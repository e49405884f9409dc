/*
 * Holds a request's outcome and never changes. The constructors are package-private, so only
 * account.net code, such as JoypleAppRequest, builds one, and callers read the code and type
 * through getAPIError.
 */
package com.galvano.platform.account.net;

/**
 * What a JoypleAppRequest got back. On an error, getAPIError holds the server's errorCode and
 * errorType (or the network error); on success it holds code 0.
 */
public class Response {

    private final APIError mAPIError;

    Response(int errorCode, String errorType) {
        mAPIError = new APIError(errorCode, errorType);
    }

    public APIError getAPIError() {
        return mAPIError;
    }

    /**
     * Both fields are final and set once in the constructor.
     */
    public static class APIError {
        private final int mErrorCode;
        private final String mErrorType;

        APIError(int errorCode, String errorType) {
            mErrorCode = errorCode;
            mErrorType = errorType;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorType() {
            return mErrorType;
        }
    }
}
