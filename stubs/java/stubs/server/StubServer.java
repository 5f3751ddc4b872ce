/*
 * Stand-in for every server the app calls (parkway config, SDK API, FAU, forum, ...): one plain HTTP
 * server on 127.0.0.1 that computes its answers from the requests. start() sets the system property
 * "sdk.server" (HostOverride.PROPERTY), which points the app at it. Each area adds its endpoints in a
 * class stubs.server.<Area>Endpoints with a static register(StubServer) method.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String host;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String host, Map<String, String> query,
                Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.host = host;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() {
            return parse(text());
        }
    }

    /** An answer: status, content type and body. */
    public static final class Response {
        public final int status;
        public final String type;
        public final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        /** The answer, or null when this handler does not serve the request. */
        Response handle(Request request) throws Exception;
    }

    private static final String[] AREAS = {"Common", "Base", "Account", "Sdk", "Gamekit", "Forum", "Hgame"};
    private static StubServer instance;

    private final HttpServer server;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        for (String area : AREAS) {
            try {
                Class.forName("stubs.server." + area + "Endpoints").getMethod("register", StubServer.class)
                        .invoke(null, this);
            } catch (ClassNotFoundException ignored) {
                // that area has no endpoints yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        server.start();
    }

    /** Starts the server once and points the app at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("sdk.server", instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves requests whose path starts with the prefix; the longest matching prefix wins. */
    public void on(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    /** Every request served so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String host = exchange.getRequestHeaders().getFirst("X-Original-Host");
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    host, parse(rawQuery), exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
            requests.add(request);
            response = dispatch(request);
        } catch (Exception e) {
            response = Response.json(500, "{\"error\":\"" + e + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(Request request) throws Exception {
        List<String> prefixes = new ArrayList<>(handlers.keySet());
        prefixes.sort((a, b) -> b.length() - a.length());
        for (String prefix : prefixes) {
            if (request.path.startsWith(prefix)) {
                Response r = handlers.get(prefix).handle(request);
                if (r != null) {
                    return r;
                }
            }
        }
        return Response.json(404, "{\"error\":\"no endpoint for " + request.path + "\"}");
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
