/*
 * Two encoders used when building requests: a SHA-256 hex digest and a form-encoded query string.
 */
package com.galvano.platform.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CodecUtils {

    /**
     * The SHA-256 of the text's UTF-8 bytes, as lower-case hex.
     */
    public static String Sha256hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two unsigned hex digits, so the byte -1 becomes "ff"
                // and the digest always becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected; it is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    /**
     * "k=v&k2=v2", keys and values URL-encoded as UTF-8.
     */
    public static String EncodeURLParameters(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // "&" goes only between pairs, so an empty map gives "".
            if (query.length() > 0) {
                query.append('&');
            }
            // Pairs follow the map's iteration order. URLEncoder turns a space into "+", and a
            // null value becomes the text "null".
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return query.toString();
    }
}
