// Stand-in for the app's REST server: HTTP plumbing on the JDK's com.sun.net.httpserver (no framework).
// Binds 127.0.0.1 only; every request is answered by Api, which holds the data in memory.
// Run: javac -d target/stub-server stubs/server/stubserver/*.java && java -cp target/stub-server stubserver.StubServer 8080
// Tests: StubServer s = StubServer.start(0, Paths.get("stubs/server/seed.json")); ... s.url() ...; s.stop();
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;
    volatile boolean log;

    private StubServer(HttpServer http, ExecutorService pool, Api api) { this.http = http; this.pool = pool; this.api = api; }

    /** Starts a server on 127.0.0.1:port (0 picks a free port), seeded from the given JSON file. */
    public static StubServer start(int port, Path seed) throws IOException {
        Api api = new Api(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        StubServer s = new StubServer(http, pool, api);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** Base URL as the app wants it: scheme://host:port, no path, no trailing slash. */
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer s = start(port, seed);
        s.log = true;
        System.out.println("Stub server on " + s.url() + " (seed " + seed.toAbsolutePath() + ")");
    }

    /** One HTTP request, as the handlers see it. */
    static final class Req {
        String method;
        List<String> seg = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        String contentType;
        String bearer;
        long user; // id of the authenticated user

        String q(String k) { return query.get(k); }

        boolean has(String k) { return query.containsKey(k); }

        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** An answer: status, content type and bytes. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Res json(int status, Object v) { return new Res(status, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8)); }
    }

    /** Thrown by handlers for error answers; the body is {"error", "error_description", "message"}. */
    static final class Fail extends RuntimeException {
        final int status;
        final String error;

        Fail(int status, String error, String description) { super(description); this.status = status; this.error = error; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            for (String p : ex.getRequestURI().getRawPath().split("/")) if (!p.isEmpty()) r.seg.add(dec(p));
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) parseForm(rq, r.query);
            r.body = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.bearer = auth.substring(7).trim();
            else if (r.has("access_token")) r.bearer = r.q("access_token");
            synchronized (api) { res = api.route(r); }
        } catch (Fail f) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", f.error);
            m.put("error_description", f.getMessage());
            m.put("message", f.getMessage());
            res = Res.json(f.status, m);
            if (f.status == 401) ex.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"Service\", error=\"" + f.error + "\"");
        } catch (RuntimeException e) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", "invalid_request");
            m.put("error_description", String.valueOf(e.getMessage()));
            m.put("message", String.valueOf(e.getMessage()));
            res = Res.json(e instanceof IllegalArgumentException ? 400 : 500, m);
        }
        if (log) System.out.println(res.status + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
        ex.getResponseHeaders().add("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
    }

    static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    /** Parses a=b&c (a bare key gets ""), as in query strings and form bodies. */
    static void parseForm(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
