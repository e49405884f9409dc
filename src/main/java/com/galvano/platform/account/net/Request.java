/*
 * Enums for the request options, and a helper that builds the Authorization header value.
 */
package com.galvano.platform.account.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Request {

    public enum RequestType {
        AUTHORIZATION,
        COMMON
    }

    public enum ContentType {
        JSON
    }

    public enum BodyType {
        JSON
    }

    /**
     * The values (client secret, access token, refresh token, extra) joined by ':' and
     * Base64-encoded. A null value is sent as "".
     */
    public static String createAuthorizationHeaderValues(String[] values) {
        StringBuilder joined = new StringBuilder();
        // For example, {"a", null, "b"} joins to "a::b", which is then Base64-encoded from its
        // UTF-8 bytes. An empty array gives "".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append(':');
            }
            joined.append(values[i] == null ? "" : values[i]);
        }
        // NO_WRAP leaves out line breaks, so the value fits in a single header line.
        return Base64.encodeToString(joined.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
