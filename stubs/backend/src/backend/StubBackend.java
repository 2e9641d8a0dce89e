/*
 * Stand-in for the app's backend: a small HTTP server (JDK httpserver + Gson) that serves the
 * app's endpoints under /app/api/ on 127.0.0.1, backed by Store and a JSON data file.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubBackend {
    private static final String PREFIX = "/app/api/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson GSON_NULLS = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final Store store;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StubBackend(Store store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(pool);
    }

    /** Loads the data file and starts serving on 127.0.0.1; port 0 picks a free port. */
    public static StubBackend start(int port, Path dataFile) throws IOException {
        Store store = new Store();
        store.load(dataFile);
        StubBackend backend = new StubBackend(store, port);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    /** Replaces all data and all state (accounts, wallets, bids...) with a fresh load of the file. */
    public void load(Path dataFile) throws IOException {
        store.load(dataFile);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            int code = 200;
            JsonObject reply;
            try {
                JsonObject req = request(ex);
                Store.Reply r = store.handle(ex.getRequestURI().getPath().substring(PREFIX.length()), req);
                if (r == null) {
                    code = 404;
                    r = new Store.Reply(false, "Unknown endpoint", null);
                }
                reply = envelope(r);
            } catch (JsonParseException | IllegalStateException e) {
                reply = envelope(new Store.Reply(false, "Invalid request body", null));
            }
            byte[] out = GSON_NULLS.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /** The query-string parameters and the JSON body's keys, in one object. */
    private static JsonObject request(HttpExchange ex) throws IOException {
        JsonObject req = new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                req.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!body.isBlank()) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (String k : json.keySet()) req.add(k, json.get(k));
        }
        return req;
    }

    /** {"success", "message", "data"}; data's own null fields are left out. */
    private static JsonObject envelope(Store.Reply r) {
        JsonObject o = new JsonObject();
        o.addProperty("success", r.success());
        o.addProperty("message", r.message());
        JsonElement data = r.data() == null ? JsonNull.INSTANCE : GSON.toJsonTree(r.data());
        o.add("data", data);
        return o;
    }

    /** Args: [port (default 8080)] [data file (default stubs/backend/data.json)]. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        try {
            StubBackend backend = start(port, file);
            System.out.println(backend.baseUrl());
        } catch (IOException e) {
            System.err.println("Cannot start: " + e.getMessage());
            System.exit(1);
        }
    }
}
