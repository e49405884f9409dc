/*
 * Holder for the subtype enum that tags collected log lines.
 */
package com.galvano.platform.common.log.collection;

/**
 * What a collected log line is about.
 */
public class LogInfo {

    public enum LogSubType {
        JOYPLE,
        SYSTEM
    }
}
