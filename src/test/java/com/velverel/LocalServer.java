/*
 * Starts a JDK HttpServer on a free loopback port in the constructor. Tests build addresses with
 * url(path) and map paths to handlers with handle. Handlers run on a cached thread pool, so
 * requests are served at the same time. reply and form help handlers write a status with a body
 * and parse a URL-encoded request body into a map.
 */
package com.velverel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Test side: a small HTTP server on loopback standing in for the game's servers.
 */
public class LocalServer {
    private final HttpServer server;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Set before start; without an executor, requests would run on the server's own thread one
        // by one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void stop() {
        // Delay 0 closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // For HttpServer a length of 0 means chunked, so an empty body is sent as -1, meaning no
        // body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The fields of a form POST. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int len; (len = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, len);
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            // Pairs without = are dropped. The limit 2 keeps later = signs in the value, so a=b=c
            // maps a to b=c. A repeated key keeps its last value.
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return fields;
    }
}
