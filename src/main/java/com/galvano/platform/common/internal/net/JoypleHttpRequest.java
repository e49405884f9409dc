/*
 * Describes one HTTP request, with its URL, method, content type, headers, request type and
 * parameters, built through the nested Builder and read by the runner through the HttpReqeust
 * overrides. Parameters go into the query string for every method except POST, and into the body
 * for every method except GET, so other methods send them in both places. The body is JSON or form
 * fields depending on the content type. Headers and request type are handed to the base class
 * through init().
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.HttpReqeust;
import com.galvano.platform.common.internal.net.http.HttpRequestType;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class JoypleHttpRequest extends HttpReqeust
{
    /**
     * Joins the URL and the encoded parameters with "?", so "/v1/user" with parameters becomes
     * "/v1/user?" followed by the encoder's output.
     */
    private static final String AMPERSAND_SEPARATED_STRING = "%s?%s";
    private final String mUrl;
    private final HttpMethod mMethod;
    private final HttpContentType mContentType;
    private final Map<String, Object> mParameters;

    private JoypleHttpRequest(JoypleHttpRequest.Builder builder)
    {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mContentType = builder.mContentType;
        // Shares the builder's map without copying it, so addParameter calls after build() also
        // change this request.
        mParameters = builder.mParameters;
        init(builder.mHeader, builder.mReqeustType);
    }

    @Override
    public String getUrl() throws UnsupportedEncodingException
    {
        // With an empty map the bare URL is returned, so no trailing "?" is added.
        if (mMethod == HttpMethod.POST || mParameters.isEmpty())
        {
            return mUrl;
        }
        else {
            String param = CodecUtils.EncodeURLParameters(mParameters);
            return String.format(AMPERSAND_SEPARATED_STRING, mUrl, param);
        }
    }

    @Override
    public HttpMethod getMethod()
    {
        return mMethod;
    }

    @Override
    public RequestBody getRequestBody()
    {
        RequestBody rb = null;
        if (mMethod != HttpMethod.GET)
        {
            // The JSON text is built for every non-GET body but used only for the JSON content
            // type.
            String content = new JSONObject(mParameters).toString();
            if (mContentType == HttpContentType.JSON)
            {
                rb = RequestBody.create(MediaType.get("application/json"), content);
            }
            else
            {
                FormBody.Builder builder = new FormBody.Builder();
                for (String key : mParameters.keySet())
                {
                    // requireNonNull throws NullPointerException if any parameter value is null.
                    builder.add(key, Objects.requireNonNull(mParameters.get(key)).toString());
                }
                rb = builder.build();
            }
        }
        // Null for GET, which sends no body.
        return rb;
    }

    @Override
    public String getRequestBodyStr()
    {
        // For form requests this still returns the JSON rendering, not the form encoding actually
        // sent.
        String requestBody = "";
        if (mMethod != HttpMethod.GET)
        {
            requestBody = new JSONObject(mParameters).toString();
        }
        return requestBody;
    }

    public static class Builder
    {
        private final String mUrl;
        /**
         * Defaults: GET, form-url-encoded, request type NONE, and empty header and parameter maps.
         */
        private HttpMethod mMethod = HttpMethod.GET;
        private HttpContentType mContentType = HttpContentType.FORM_URL_ENCODED;
        private HttpRequestType mReqeustType = HttpRequestType.NONE;
        private Map<String, String> mHeader = new HashMap<>();
        private Map<String, Object> mParameters = new HashMap<>();

        public Builder(String url)
        {
            mUrl = url;
        }

        public Builder method(HttpMethod method)
        {
            mMethod = method;
            return this;
        }

        public Builder contentType(HttpContentType type)
        {
            mContentType = type;
            return this;
        }

        public Builder reqeustType(HttpRequestType requestType)
        {
            mReqeustType = requestType;
            return this;
        }

        public Builder header(Map<String, String> header)
        {
            // Replaces the map, so earlier addHeader entries are lost and later ones are written
            // into the map passed here.
            mHeader = header;
            return this;
        }

        public Builder addHeader(String key, String value)
        {
            mHeader.put(key, value);
            return this;
        }

        public Builder parameters(Map<String, Object> parameters)
        {
            // A null argument keeps the current map, while a non-null map replaces it and drops
            // earlier addParameter entries.
            if (parameters != null)
                mParameters = parameters;
            return this;
        }

        public Builder addParameter(String key, Object value)
        {
            mParameters.put(key, value);
            return this;
        }

        public Builder parameters(JSONObject parameters)
        {
            try
            {
                // If conversion throws JSONException, the previous parameters are kept unchanged.
                mParameters = JsonUtil.toMap(parameters);
            }
            catch (JSONException ignored) {}

            return this;
        }

        public JoypleHttpRequest build()
        {
            return new JoypleHttpRequest(this);
        }
    }
}
