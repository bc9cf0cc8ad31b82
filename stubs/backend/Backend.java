// Stand-in for the Sentinel backend (https://backend.example/api/sentinel), which can't be had
// here: a small HTTP server on loopback that answers /login and /scan from its data file
// (stubs/backend/data.json) and serves the owners' photos from the photos/ folder beside it.
// Run on its own: see the README.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private final HttpServer server;
    private final JSONObject data;
    private final Path photos;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> scanned = ConcurrentHashMap.newKeySet();

    public Backend(int port, Path dataFile) throws Exception {
        data = new JSONObject(Files.readString(dataFile));
        photos = dataFile.resolveSibling("photos");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/api/sentinel/login", this::login);
        route("/api/sentinel/scan", this::scan);
        route("/api/sentinel/photos/", this::photo);
        server.start();
    }

    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private void route(String path, Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** The URL to give ApiClient as the system property sentinel.api. */
    public String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/api/sentinel";
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws Exception {
        JSONObject body;
        try {
            body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            reply(ex, 400, new JSONObject().put("error", "Permintaan tidak valid"));
            return;
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(body.optString("username"))
                    && u.getString("password").equals(body.optString("password"))) {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) token.append(String.format("%02x", b));
                sessions.add(token.toString());
                JSONObject user = new JSONObject().put("username", u.getString("username"))
                        .put("full_name", u.getString("full_name")).put("role", u.getString("role"));
                reply(ex, 200, new JSONObject().put("token", token.toString()).put("user", user));
                return;
            }
        }
        reply(ex, 401, new JSONObject().put("error", "Username atau password salah"));
    }

    private void scan(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !sessions.contains(auth.substring(7))) {
            reply(ex, 401, new JSONObject().put("error", "Sesi berakhir"));
            return;
        }
        String kode = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("kode=")) kode = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        }
        JSONArray owners = data.getJSONArray("owners");
        for (int i = 0; kode != null && i < owners.length(); i++) {
            JSONObject o = owners.getJSONObject(i);
            if (!o.getString("code").equalsIgnoreCase(kode)) continue;
            JSONObject owner = new JSONObject().put("name", o.getString("name"))
                    .put("code", o.getString("code")).put("unit", o.optString("unit", null));
            if (o.has("photo")) {
                owner.put("photo", "http://" + ex.getRequestHeaders().getFirst("Host")
                        + "/api/sentinel/photos/" + o.getString("photo"));
            }
            reply(ex, 200, new JSONObject().put("found", true).put("owner", owner)
                    .put("devices", o.optJSONArray("devices") == null ? new JSONArray() : o.getJSONArray("devices"))
                    .put("scanned_at", LocalDateTime.now().format(TIME))
                    .put("duplicate", !scanned.add(o.getString("code"))));
            return;
        }
        reply(ex, 200, new JSONObject().put("found", false));
    }

    private void photo(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/api/sentinel/photos/".length());
        Path file = photos.resolve(name).normalize();
        if (!file.startsWith(photos) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(file, os);
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Arguments: the port, then the data file (default stubs/backend/data.json). */
    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json"));
        System.out.println("Backend stand-in at " + backend.base());
    }
}
