/*
 * Base for requests that JSONRequestRunner sends: subclasses give the url, method and body, and
 * the base keeps the extra headers and the request type set by init. JSONRequestRunner calls
 * getHeaders for every send and logs getRequestBodyStr.
 */
package com.galvano.platform.common.internal.net.http;

import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.utils.DeviceUtilsManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpReqeust {
    private Map<String, String> mHeaders = new HashMap<>();
    private HttpRequestType mRequestType = HttpRequestType.NONE;

    /**
     * A null argument leaves the earlier value in place; the header map passed in is kept as is,
     * not copied.
     */
    protected void init(Map<String, String> headers, HttpRequestType type) {
        if (headers != null) {
            mHeaders = headers;
        }
        if (type != null) {
            mRequestType = type;
        }
    }

    /**
     * The Authorization header is made on each send, so a request sent again after a token
     * reissue carries the new tokens.
     */
    public Map<String, String> getHeaders() {
        // Copied so the added headers never go into the stored map; for AUTHORIZATION they replace
        // any caller header with the same name.
        Map<String, String> headers = new HashMap<>(mHeaders);
        if (mRequestType == HttpRequestType.AUTHORIZATION) {
            headers.put("Authorization", Request.createAuthorizationHeaderValues(new String[]{
                    JoypleGameInfoManager.GetInstance().getClientSecret(),
                    TokenManager.getInstance().getAccessToken(),
                    TokenManager.getInstance().getRefreshToken(),
                    ""}));
            headers.put("Device-Info", DeviceUtilsManager.GetInstance().getEntireDeviceInfo());
        }
        return headers;
    }

    public abstract String getUrl() throws UnsupportedEncodingException;

    public abstract HttpMethod getMethod();

    public abstract RequestBody getRequestBody();

    public abstract String getRequestBodyStr();
}
