package com.galvano.platform.googlepc;

/**
 * A group of input key mappings for Google Play Games on PC.
 */
public class GoogleInputGroup {
}
