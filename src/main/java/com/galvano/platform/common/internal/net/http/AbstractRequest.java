/*
 * Never instantiated; its Builder extends JoypleHttpRequest.Builder and adds map-taking methods
 * that feed each entry to the inherited single-entry methods, in the map's iteration order.
 */
package com.galvano.platform.common.internal.net.http;

import com.galvano.platform.common.internal.net.JoypleHttpRequest;

import java.util.Map;

/**
 * Holds the builder form the callers use. It builds a JoypleHttpRequest, with the same defaults
 * (GET, form-urlencoded).
 */
public final class AbstractRequest {

    private AbstractRequest() {
    }

    public static class Builder extends JoypleHttpRequest.Builder {

        public Builder(String url) {
            super(url);
        }

        /**
         * Overridden only to return this Builder type, so chained calls keep reaching the methods
         * added here.
         */
        @Override
        public Builder method(HttpMethod method) {
            super.method(method);
            return this;
        }

        public Builder addParameters(String key, Object value) {
            addParameter(key, value);
            return this;
        }

        /**
         * The map must not be null; entries go in one at a time through addParameter.
         */
        public Builder addParameters(Map<String, Object> parameters) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                addParameter(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Builder addHeaders(Map<String, String> headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                addHeader(entry.getKey(), entry.getValue());
            }
            return this;
        }
    }
}
