/*
 * Immutable result of an API call that holds a status flag, optional content, and an error code
 * and message, built only through the nested Builder. The static factories cover the usual cases:
 * success with or without content, failure with a code and message, failure copied from a result
 * of another content type, and failure that still carries content. The fields are final and copied
 * once from the builder, so they cannot be reassigned after build().
 */
package com.galvano.platform.common.core;

/**
 * Joyple API 호출 결과
 * @param <T> 리턴 객체, void 가능
 */
public class JoypleResult<T>
{
    /**
     * Status values.
     */
    public static final int API_SUCCESS = 1;
    /**
     * Also the Builder's default int status, so a builder that never calls status() produces a
     * failed result.
     */
    public static final int API_FAILED = 0;

    private final int mStatus;
    private final T mContent;
    /**
     * Stays 0 for the success factories because they never call error() and the builder field
     * keeps its default.
     */
    private final int mErrorCode;
    private final String mErrorMessage;

    /**
     * Content is null here, so toString() leaves out the content line.
     */
    public static JoypleResult<Void> GetSuccessResult()
    {
        return new Builder<Void>().status(API_SUCCESS).build();
    }

    public static <T> JoypleResult<T> GetSuccessResult(T content)
    {
        return new Builder<T>().status(API_SUCCESS).content(content).build();
    }

    public static <T> JoypleResult<T> GetFailResult(int errorCode, String errorMessage)
    {
        return new Builder<T>().status(API_FAILED).error(errorCode, errorMessage).build();
    }

    /**
     * 실패 시 ErrorCode를 다른 JoypleResult로 반환해야 되는 상황에사용
     */
    public static <V,T> JoypleResult<T> GetFailResult(JoypleResult<V> joypleResult)
    {
        // Only the code and message are carried over; the source content is dropped because its
        // type V need not match T.
        return new Builder<T>().status(API_FAILED).error(joypleResult.getErrorCode(), joypleResult.getErrorMessage()).build();
    }

    /**
     * 실패 결과에 content를 함께 담아 반환
     */
    public static <T> JoypleResult<T> GetFailResult(T data, int errorCode, String errorMessage)
    {
        return new Builder<T>().status(API_FAILED).error(data, errorCode, errorMessage).build();
    }

    private JoypleResult(Builder<T> builder)
    {
        mStatus = builder.mStatus;
        mContent = builder.mContent;
        mErrorCode = builder.mErrorCode;
        mErrorMessage = builder.mErrorMessage;
    }

    /**
     * @return Http Response Status 성공여부
     */
    public boolean isSuccess()
    {
        // Any status other than API_SUCCESS counts as failure, including other numbers passed to
        // Builder.status().
        return mStatus == API_SUCCESS;
    }

    /**
     * @return Http Response Status 성공여부
     */
    public int getStatus()
    {
        return mStatus;
    }

    /**
     * @return Http Response Body Content ,에러일 경우 undefined
     */
    public T getContent()
    {
        return mContent;
    }

    /**
     * @return Http Response Body ErrorCode , 성공일 경우 0
     */
    public int getErrorCode()
    {
        return mErrorCode;
    }

    /**
     * @return Http Response Body Error Message , 성공일 경우 undefined
     */
    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();

        sBuilder.append("[ JoypleResult Info ]\n");

        sBuilder.append("status : ");
        sBuilder.append(mStatus);
        sBuilder.append("\n");

        sBuilder.append("ErrorCode : ");
        sBuilder.append(mErrorCode);
        sBuilder.append("\n");

        sBuilder.append("ErrorMsg : ");
        sBuilder.append(mErrorMessage);
        sBuilder.append("\n");

        // Skipped when content is null, as for most failures and the Void success, while ErrorMsg
        // is still printed and shows "null" on a success.
        if (mContent != null)
        {
            sBuilder.append("content : ");
            sBuilder.append(mContent);
        }

        return sBuilder.toString();
    }

    /**
     * Fields start at Java defaults: status 0 (API_FAILED), error code 0, null content and
     * message. Each setter returns this for chaining, and every build() call copies the current
     * values into a new result.
     */
    public static class Builder<T>
    {
        private int mStatus;
        private T mContent;
        private int mErrorCode;
        private String mErrorMessage;

        public Builder<T> status(int status)
        {
            mStatus = status;
            return this;
        }

        public Builder<T> content(T content)
        {
            mContent = content;
            return this;
        }

        public Builder<T> error(int errorCode, String errorMessage)
        {
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
            return this;
        }

        /**
         * Overwrites any content set earlier through content(), so the order of calls decides
         * which value is kept.
         */
        public Builder<T> error(T content, int errorCode, String errorMessage)
        {
            mContent = content;
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
            return this;
        }

        public JoypleResult<T> build()
        {
            return new JoypleResult<>(this);
        }
    }
}
