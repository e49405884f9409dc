/*
 * Both call() and get() build an okhttp Request from the HttpReqeust through buildRequest and
 * parse the body with readJson. call() sends it on okhttp's threads and posts every outcome to the
 * main thread, even a failure while building, so the listener never runs inside call(). Network
 * errors are reported with NETWORK_ERROR (-1) and unreadable bodies with PARSE_ERROR (-400).
 */
package com.galvano.platform.common.internal.net.http;

import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends a request with okhttp and reads the answer as a JSON object. call() delivers the result
 * on the main thread; get() blocks the calling thread.
 */
public class JSONRequestRunner {
    private static final String TAG = JoypleUtil.GetClassTagName(JSONRequestRunner.class);

    public static final int NETWORK_ERROR = -1;
    public static final int PARSE_ERROR = -400;

    /**
     * One client for all runners, so they share okhttp's connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final HttpReqeust mRequest;

    public JSONRequestRunner(AbstractRequest.Builder builder) {
        this(builder.build());
    }

    public JSONRequestRunner(HttpReqeust request) {
        mRequest = request;
    }

    public void call(final ResponseListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = buildRequest();
        } catch (Exception e) {
            // A request that cannot be built, for example one with a malformed url, is reported as
            // a network error.
            final OkHttpException exception = new OkHttpException(NETWORK_ERROR, String.valueOf(e.getMessage()));
            mainHandler.post(() -> listener.onFail(exception));
            return;
        }

        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                JoypleLogger.d(TAG + "request failed : %s", e.getMessage());
                final OkHttpException exception = new OkHttpException(NETWORK_ERROR, String.valueOf(e.getMessage()));
                mainHandler.post(() -> listener.onFail(exception));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any HTTP status whose body parses as a JSON object reaches onComplete.
                    final JSONObject result = readJson(response);
                    mainHandler.post(() -> listener.onComplete(result));
                } catch (Exception e) {
                    final OkHttpException exception = new OkHttpException(PARSE_ERROR, String.valueOf(e.getMessage()));
                    mainHandler.post(() -> listener.onFail(exception));
                }
            }
        });
    }

    /**
     * Returns null when the request fails or the answer is not a JSON object.
     */
    public JSONObject get() {
        try {
            // Blocks until the answer arrives, so it must not run on the main thread, where
            // Android rejects network access.
            return readJson(CLIENT.newCall(buildRequest()).execute());
        } catch (Exception e) {
            JoypleLogger.d(TAG + "get failed : %s", e.getMessage());
            return null;
        }
    }

    private Request buildRequest() throws IOException {
        String url = mRequest.getUrl();
        JoypleLogger.d(TAG + "%s %s %s", mRequest.getMethod().name(), url, mRequest.getRequestBodyStr());
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : mRequest.getHeaders().entrySet()) {
            // Null names or values are skipped, since okhttp's header() does not take null.
            if (header.getKey() != null && header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        RequestBody body = mRequest.getRequestBody();
        if (body == null && mRequest.getMethod() != HttpMethod.GET) {
            // okhttp needs a body for POST, so an empty one with no media type is sent.
            body = RequestBody.create(new byte[0], null);
        }
        return builder.method(mRequest.getMethod().name(), body).build();
    }

    private static JSONObject readJson(Response response) throws Exception {
        try (Response res = response) {
            // The try block closes the response, which frees its connection; a body that is not a
            // JSON object, absent ones included, throws here.
            String body = res.body() == null ? "" : res.body().string();
            return new JSONObject(body);
        }
    }
}
