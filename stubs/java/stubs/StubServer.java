/*
 * Stand-in for the app's API server (a licence and sign-in service, ROM index host and
 * file server): a small HTTP server on a loopback port, for the README's start command and
 * the tests. It is not the real service. Each area adds its routes as a Route in ROUTES;
 * routes match on what a request carries (method, body fields, query, last path segment).
 * Run alone: java -cp <test class path> stubs.StubServer [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Each request is read in full into a Request, then offered to the routes in list order until one
 * returns true. The last entry passes every leftover request to LoginRoutes.servePublicKey, and a
 * request it also declines gets a JSON 404. Any RuntimeException or IOException becomes a JSON 500
 * carrying the exception text. Handler threads are daemons, so main joins its own thread to keep
 * running. HEAD and 304 replies send headers only.
 */
public final class StubServer {

    /** One request as the routes see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String lastSegment;
        public final Map<String, String> query;
        public final byte[] body;
        public final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            this.lastSegment = trimmed.substring(trimmed.lastIndexOf('/') + 1);
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A part of the server; answers and returns true when the request is its own. */
    public interface Route {
        boolean handle(StubServer server, Request request) throws IOException;
    }

    private final HttpServer http;
    private final List<Route> routes;

    private StubServer(HttpServer http) {
        this.http = http;
        this.routes = List.of(
                new LoginRoutes(),
                new RomRoutes(),
                new PayloadRoutes(),
                (server, request) -> server.route(LoginRoutes.class).servePublicKey(request)
        );
    }

    /** Starts the server on 127.0.0.1:port (0 for a free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer server = new StubServer(http);
        http.createContext("/", server::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public <T extends Route> T route(Class<T> type) {
        for (Route r : routes) {
            if (type.isInstance(r)) return type.cast(r);
        }
        throw new IllegalArgumentException(type.getName());
    }

    public void stop() {
        http.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            for (Route route : routes) {
                if (route.handle(this, request)) return;
            }
            send(exchange, 404, "application/json", "{\"success\":false,\"message\":\"not found\"}");
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "application/json", "{\"success\":false,\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head || status == 304) {
            if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
