package com.fenroza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Replacement, written for this project, of the app's HTTP servers (the REST backend under /app,
 * the chat REST server under /chat, the ops config server under /ops, image search under /bing and
 * the in-app messaging SDK's server under /sdk), on a port of this machine. Each path answers from
 * what the app sent before, kept in a {@link Store}; a path that no route knows answers 404.
 */
public final class RestServer {

    /** What a route does with a call: its JSON answer (or any text), or an image's bytes. */
    public interface Route {
        Object answer(Call call) throws Exception;
    }

    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;

    /**
     * Adds the route for method and path (the path without its query). A path ending in "*" takes
     * every name in its folder that no route names. Gives back the route it replaces, if any.
     */
    public Route route(String method, String path, Route route) {
        return routes.put(method + " " + path, route);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        Call call = new Call(store, exchange);
        Route route = routes.get(call.method + " " + call.path);
        if (route == null) {
            route = routes.get(call.method + " " + call.path.substring(0, call.path.lastIndexOf('/') + 1) + "*");
        }
        byte[] bytes = null;
        if (route == null) {
            code = 404;
            body = Call.fail("no_route").toString();
        } else {
            try {
                Object answer;
                // Routes change the store's rows in place and calls come on threads of their own:
                // one route at a time, so that two calls on one row (the two settings a screen
                // sends at once) don't meet mid-change or mid-answer (a 500 the app ignored).
                synchronized (store) {
                    answer = route.answer(call);
                    body = String.valueOf(answer);
                }
                if (answer instanceof byte[]) {
                    bytes = (byte[]) answer;
                    call.responseHeaders.put("Content-Type", "image/jpeg");
                }
            } catch (Exception e) {
                code = 500;
                body = Call.fail(String.valueOf(e)).toString();
            }
        }
        for (Map.Entry<String, String> header : call.responseHeaders.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        if (bytes == null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            bytes = body.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
