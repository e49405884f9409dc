/*
 * Stand-in for the SDK's platform server (the common, content and branch servers behind
 * JoypleServer and JoypleAccountAPI), which can't be had here. It serves the endpoints the SDK
 * calls on a free loopback port, each in the envelope the SDK's response handlers read:
 * {"status":1,"result":{...}} or {"status":0,"error":{"errorCode":..,"errorType":..}}.
 * Answers are computed from the request and from what earlier requests stored; nothing is canned.
 * start() sets the system property JoypleServer reads (JoypleServer.SERVER_URL_PROPERTY).
 */
package platformserver;

import com.galvano.platform.common.server.JoypleServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlatformServer {

    /** One request as the endpoints see it: the query, form or JSON fields merged into params. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public JSONObject json = new JSONObject();
        public String body = "";

        Call(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public String header(String name) {
            String value = headers.get(name.toLowerCase());
            return value == null ? "" : value;
        }
    }

    /** Thrown by an endpoint to answer with the error envelope. */
    public static final class Fail extends RuntimeException {
        public final int code;
        public final String type;

        public Fail(int code, String type) {
            super(type);
            this.code = code;
            this.type = type;
        }
    }

    /** Returns the "result" content of a successful answer. */
    public interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
    /** Every request served, in order, so that a test or a run can read what reached the server. */
    public static final List<Call> CALLS = new CopyOnWriteArrayList<>();
    private static HttpServer sServer;
    private static String sUrl;

    private PlatformServer() {
    }

    public static void route(String path, Endpoint endpoint) {
        ENDPOINTS.put(path, endpoint);
    }

    /** Starts the server once per process on a free loopback port and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", PlatformServer::serve);
            server.start();
            sServer = server;
            sUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            CommonEndpoints.register();
        }
        System.setProperty(JoypleServer.SERVER_URL_PROPERTY, sUrl);
        return sUrl;
    }

    public static synchronized String url() {
        return sUrl;
    }

    /** The last request served for a path, or null. */
    public static Call lastCall(String path) {
        for (int i = CALLS.size() - 1; i >= 0; i--) {
            if (CALLS.get(i).path.equals(path)) {
                return CALLS.get(i);
            }
        }
        return null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        call.body = read(exchange.getRequestBody());
        String contentType = call.header("Content-Type");
        if (contentType.contains("json") && !call.body.isEmpty()) {
            try {
                call.json = new JSONObject(call.body);
                for (Iterator<String> keys = call.json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    call.params.put(key, String.valueOf(call.json.get(key)));
                }
            } catch (Exception e) {
                call.json = new JSONObject();
            }
        } else {
            parseForm(call.body, call.params);
        }
        CALLS.add(call);

        JSONObject answer = new JSONObject();
        try {
            Endpoint endpoint = ENDPOINTS.get(call.path);
            if (endpoint == null) {
                throw new Fail(-404, "NOT_FOUND " + call.path);
            }
            JSONObject result = endpoint.handle(call);
            answer.put("status", 1);
            answer.put("result", result == null ? new JSONObject() : result);
        } catch (Fail fail) {
            error(answer, fail.code, fail.type);
        } catch (Exception e) {
            error(answer, -400, String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void error(JSONObject answer, int code, String type) {
        try {
            answer.put("status", 0);
            answer.put("error", new JSONObject().put("errorCode", code).put("errorType", type));
        } catch (Exception ignored) {
            // org.json only throws here for non-finite numbers.
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A JSON array text as a list of its objects (for endpoints that take one as a parameter). */
    public static JSONArray array(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
