package com.calvilio.kafkastreamyard.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

/**
 * What every stand-in shares: a JDK HttpServer on localhost that hands each call, with its path
 * split into decoded segments, to answer() and writes the reply as JSON, or as raw bytes when the
 * reply body is a byte array. Not an outside host itself.
 */
abstract class StandIn implements HttpHandler {
    static final ObjectMapper JSON = new ObjectMapper();

    record Call(String method, String rawPath, List<String> path, Map<String, String> query, Headers headers, byte[] body) {
        JsonNode json() throws IOException {
            return body.length == 0 ? JSON.missingNode() : JSON.readTree(body);
        }

        String header(String name) {
            return Objects.toString(headers.getFirst(name), "").trim();
        }
    }

    record Reply(int status, Object body) {
    }

    private HttpServer server;

    abstract Reply answer(Call call) throws Exception;

    static Reply reply(int status, Object body) {
        return new Reply(status, body);
    }

    StandIn start(int port) throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            throw new BindException("localhost:" + port + " for " + getClass().getSimpleName() + ": " + e.getMessage());
        }
        server.createContext("/", this);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return this;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                URI uri = exchange.getRequestURI();
                List<String> path = Arrays.stream(uri.getRawPath().split("/"))
                        .filter(s -> !s.isEmpty()).map(StandIn::decode).toList();
                Map<String, String> query = new LinkedHashMap<>();
                for (String pair : Objects.toString(uri.getRawQuery(), "").split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (!kv[0].isEmpty()) query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
                reply = answer(new Call(exchange.getRequestMethod(), uri.getRawPath(), path, query,
                        exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
            } catch (Exception e) {
                reply = reply(500, Map.of("error", String.valueOf(e)));
            }
            boolean raw = reply.body() instanceof byte[];
            byte[] bytes = raw ? (byte[]) reply.body() : JSON.writeValueAsBytes(reply.body());
            exchange.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : "application/json");
            exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
