/*
 * Implementations get a JoypleResult that is either a success with content or a failure.
 */
package com.galvano.platform.common.core;

/**
 * Receives the outcome of an asynchronous SDK call.
 */
public interface IJoypleResultCallback<T> {
    void onResult(JoypleResult<T> result);
}
