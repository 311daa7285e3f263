package com.fenroza.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the local replacement of the app's servers: its query, form and multipart
 * parameters, and the signed-in user that its session cookie names.
 */
public final class Call {

    public static final String COOKIE = "sessionid";

    public final Store store;
    public final HttpExchange exchange;
    public final String method;
    public final String path;
    public final Map<String, String> params = new HashMap<>();
    /** Headers to send back, such as Set-Cookie. */
    public final Map<String, String> responseHeaders = new HashMap<>();
    public final String userId;

    Call(Store store, HttpExchange exchange) throws IOException {
        this.store = store;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String full = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        int q = full.indexOf('?');
        this.path = q < 0 ? full : full.substring(0, q);
        if (q >= 0) {
            parseForm(full.substring(q + 1));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = read(exchange.getRequestBody());
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body);
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
        }
        this.userId = store.userOf(session(exchange.getRequestHeaders().getFirst("Cookie")));
    }

    /** Starts a session for userId: the answer sets its cookie. */
    public void signIn(String userId) {
        responseHeaders.put("Set-Cookie", COOKIE + "=" + store.newSession(userId) + "; Path=/");
    }

    public String param(String name) {
        return params.get(name);
    }

    public int intParam(String name, int fallback) {
        String value = params.get(name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The signed-in user's row, or null before sign-in. */
    public JsonObject user() {
        return store.get("users", userId);
    }

    /** {"status": "PASS"} */
    public static JsonObject pass() {
        JsonObject object = new JsonObject();
        object.addProperty("status", "PASS");
        return object;
    }

    /** {"status": "FAIL", "error": error} */
    public static JsonObject fail(String error) {
        JsonObject object = new JsonObject();
        object.addProperty("status", "FAIL");
        object.addProperty("error", error);
        return object;
    }

    /** A page of rows (page counts from start), as a JSON array of copies. */
    public static JsonArray page(List<JsonObject> rows, int page, int start, int size) {
        JsonArray array = new JsonArray();
        int from = Math.max(0, (page - start) * size);
        for (int i = from; i < Math.min(rows.size(), from + size); i++) {
            array.add(rows.get(i).deepCopy());
        }
        return array;
    }

    static String session(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) {
                return pair[1];
            }
        }
        return null;
    }

    /** A repeated form field (a list) keeps its values joined by commas. */
    private void parseForm(String form) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            params.merge(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "", (a, b) -> a + "," + b);
        }
    }

    /** Text parts become parameters; a file part's parameter is its file name. */
    private void parseMultipart(String body, String boundary) {
        for (String part : body.split("--" + boundary)) {
            int nameAt = part.indexOf("name=\"");
            int headersEnd = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || headersEnd < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            int fileAt = part.indexOf("filename=\"");
            String value = fileAt >= 0 && fileAt < headersEnd
                    ? part.substring(fileAt + 10, part.indexOf('"', fileAt + 10))
                    : new String(part.substring(headersEnd + 4).replaceAll("\r\n$", "")
                            .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            params.put(name, value);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
