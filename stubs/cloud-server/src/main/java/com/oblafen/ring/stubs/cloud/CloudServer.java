// Stand-in: a small working replacement for the app's cloud server (stubs/cloud-server), which can't be had here.
// It listens on 127.0.0.1 only and serves the app's Retrofit interfaces under /api/v1/ (the path of the build
// setting app.apiBaseUrl), plus the files it stored under /uploads/ and the legal pages under /privacy/ (LegalPages).
// The endpoints are in CloudApi.
// Verification codes never go into a response: they are printed to stdout and appended to the codes file.
package com.oblafen.ring.stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudServer {

    /** The port of the app's default base URL (app.apiBaseUrl = http://127.0.0.1:18080/api/v1/). */
    public static final int DEFAULT_PORT = 18080;
    static final String API_PREFIX = "/api/v1/";
    private static final int MAX_BODY = 64 * 1024 * 1024;
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor;
    private final CloudApi api;
    private final Path stateFile;
    private final Path uploads;
    private final boolean tempUploads;
    private final Path codesFile;

    private CloudServer(int port, Path stateFile, Path codesFile) throws IOException {
        this.stateFile = stateFile;
        this.codesFile = codesFile;
        this.tempUploads = stateFile == null;
        this.uploads = tempUploads ? Files.createTempDirectory("cloud-server-uploads")
                : stateFile.resolveSibling(stateFile.getFileName() + ".uploads");
        Files.createDirectories(uploads);
        if (codesFile.getParent() != null) Files.createDirectories(codesFile.getParent());
        this.api = new CloudApi(CloudState.load(stateFile), uploads, codesFile);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        System.out.println("[cloud-server] listening on " + baseUrl() + " (codes: " + codesFile.toAbsolutePath() + ")");
    }

    /** Starts on 127.0.0.1:port (0 picks a free port), state in memory, codes to the default codes file. */
    public static CloudServer start(int port) {
        return start(port, null);
    }

    /** As {@link #start(int)}, with the state loaded from and saved to stateFile when it is not null. */
    public static CloudServer start(int port, Path stateFile) {
        try {
            return new CloudServer(port, stateFile, defaultCodesFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (tempUploads) CloudState.deleteTree(uploads);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's Retrofit clients take, e.g. http://127.0.0.1:18080/api/v1/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PREFIX;
    }

    /** The codes file, one "email code" line per code sent. */
    public Path codesFile() {
        return codesFile;
    }

    /** Reads the last code sent to email out of the codes file (the out-of-band channel), or null. */
    public String lastCode(String email) {
        String wanted = email.trim().toLowerCase();
        String code = null;
        try {
            if (!Files.exists(codesFile)) return null;
            for (String line : Files.readAllLines(codesFile, StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2 && parts[0].equals(wanted)) code = parts[1];
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return code;
    }

    /** Makes the server hold a newer app version; app/version/check offers it to older versionCodes. */
    public void publishAppVersion(String versionName, long versionCode, boolean forceUpdate,
                                  String title, String releaseNotes, byte[] apk) {
        api.publishRelease(versionName, versionCode, forceUpdate, title, releaseNotes, apk);
        saveState();
    }

    /** Lifetimes of the token pairs issued from now on (defaults: 2 hours and 30 days). */
    public void setTokenLifetimes(long accessMillis, long refreshMillis) {
        api.setTokenLifetimes(accessMillis, refreshMillis);
    }

    private static Path defaultCodesFile() {
        return Path.of(System.getProperty("cloud.codesFile", "target/cloud-server-codes.txt"));
    }

    private void saveState() {
        synchronized (api) {
            api.state().save(stateFile);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String origin = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (method.equals("GET") && rawPath.startsWith("/uploads/")) {
                serveUpload(exchange, decode(rawPath.substring("/uploads/".length())));
                return;
            }
            if (method.equals("GET") && rawPath.startsWith("/privacy/")) {
                LegalPages.serve(exchange, decode(rawPath.substring("/privacy/".length())), exchange.getRequestURI().getRawQuery());
                return;
            }
            String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
            if (requestId == null) requestId = UUID.randomUUID().toString();
            CloudApi.Reply reply;
            if (!rawPath.startsWith(API_PREFIX)) {
                reply = CloudApi.Reply.error(404, "10004", "not found");
            } else {
                List<String> segments = new ArrayList<>();
                for (String s : rawPath.substring(API_PREFIX.length()).split("/")) {
                    if (!s.isEmpty()) segments.add(decode(s));
                }
                reply = call(exchange, method, segments, origin);
            }
            JsonObject body = reply.body();
            body.addProperty("requestId", requestId);
            body.addProperty("serverTime", System.currentTimeMillis());
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private CloudApi.Reply call(HttpExchange exchange, String method, List<String> segments, String origin) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readNBytes(MAX_BODY + 1);
        }
        if (raw.length > MAX_BODY) return CloudApi.Reply.error(413, "10001", "body too large");
        JsonObject body;
        try {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return CloudApi.Reply.error(200, "10001", "malformed JSON body");
        }
        CloudApi.Request request = new CloudApi.Request(method, segments, body, origin,
                exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("X-Client-User-Id"),
                exchange.getRequestHeaders().getFirst("Idempotency-Key"));
        synchronized (api) {
            try {
                CloudApi.Reply reply = api.handle(request);
                if (!method.equals("GET")) api.state().save(stateFile);
                return reply;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return CloudApi.Reply.error(500, "10000", "server error: " + e);
            }
        }
    }

    private void serveUpload(HttpExchange exchange, String relative) throws IOException {
        Path file = uploads.resolve(relative).normalize();
        if (!file.startsWith(uploads) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".webp") ? "image/webp" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * Runs the server until killed: [port] [--state FILE] [--codes FILE] [--release FILE.json].
     * The release file holds {versionName, versionCode, forceUpdate, title, releaseNotes, apk (a file path)}.
     */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        Path state = null;
        Path release = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--state" -> state = Path.of(args[++i]);
                case "--codes" -> System.setProperty("cloud.codesFile", args[++i]);
                case "--release" -> release = Path.of(args[++i]);
                default -> port = Integer.parseInt(args[i]);
            }
        }
        CloudServer server = start(port, state);
        if (release != null) {
            JsonObject r = JsonParser.parseString(Files.readString(release)).getAsJsonObject();
            Path apk = release.resolveSibling(r.get("apk").getAsString());
            server.publishAppVersion(r.get("versionName").getAsString(), r.get("versionCode").getAsLong(),
                    r.has("forceUpdate") && r.get("forceUpdate").getAsBoolean(),
                    r.has("title") ? r.get("title").getAsString() : null,
                    r.has("releaseNotes") ? r.get("releaseNotes").getAsString() : null,
                    Files.readAllBytes(apk));
            System.out.println("[cloud-server] holding app version " + r.get("versionName").getAsString());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
