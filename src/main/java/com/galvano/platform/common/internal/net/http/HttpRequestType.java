/*
 * NONE is the default type HttpReqeust starts with and adds no headers.
 */
package com.galvano.platform.common.internal.net.http;

/**
 * AUTHORIZATION requests carry the session's Authorization and Device-Info headers.
 */
public enum HttpRequestType {
    NONE,
    AUTHORIZATION
}
