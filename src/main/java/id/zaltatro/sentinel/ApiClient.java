/*
 * Sends login and scan requests to the Sentinel backend on a background thread and hands each
 * outcome back on the Android main thread through a Callback. Both methods queue their work on one
 * single-thread executor, so requests run one at a time in the order they were submitted. Each
 * builds its URL from the sentinel.api system property or BASE, reads the reply with readStream,
 * parses it as JSON and posts one onResult or onError through the main-looper Handler. The
 * connection is disconnected in finally whatever the outcome.
 */
package id.zaltatro.sentinel;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Panggilan API Sentinel via HttpURLConnection.
 */
public class ApiClient {

    /** The default; the system property sentinel.api points the app at another backend. */
    private static final String BASE = "https://backend.example/api/sentinel";
    /**
     * With a single worker thread, a stalled request holds up every request queued behind it until
     * its timeouts fire.
     */
    private static final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that callers can update views directly from their callbacks.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * onError receives a message ready to show to the user, except for scan's literal
     * "UNAUTHORIZED" on a 401.
     */
    public interface Callback {
        void onResult(JSONObject data);
        void onError(String msg);
    }

    /** POST /login  body: {username, password}  → {token, user} */
    public static void login(String username, String password, Callback cb) {
        exec.execute(() -> {
            HttpURLConnection conn = null;
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);

                // The property is read on every call, so changing it affects later requests only.
                conn = (HttpURLConnection) new URL(System.getProperty("sentinel.api", BASE) + "/login").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "SentinelAPK/3.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Required before getOutputStream; it also turns the request into one that sends a
                // body.
                conn.setDoOutput(true);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // Calling getResponseCode sends the request and blocks until the status line
                // arrives or the read timeout fires.
                int code = conn.getResponseCode();
                // Replies of 400 and above are read from the error stream, because
                // HttpURLConnection's getInputStream throws for them.
                String resp = readStream(conn, code >= 400);

                // Only 200 counts as success, so a 201 also goes to the error branch, where its
                // body is parsed for an error field.
                if (code == 200) {
                    JSONObject result = new JSONObject(resp);
                    main.post(() -> cb.onResult(result));
                } else {
                    JSONObject err = new JSONObject(resp);
                    // "Login gagal" is used when the JSON has no error field; an empty or non-JSON
                    // body makes the JSONObject constructor throw, and the catch reports it
                    // instead.
                    main.post(() -> cb.onError(err.optString("error", "Login gagal")));
                }
            } catch (Exception e) {
                // Any exception, including a JSON parse failure, is reported as a connection
                // failure; a null exception message gives "Koneksi gagal: null".
                main.post(() -> cb.onError("Koneksi gagal: " + e.getMessage()));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /** GET /scan?kode=X  dengan Authorization: Bearer token */
    public static void scan(String token, String kode, Callback cb) {
        exec.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // URLEncoder uses form encoding, so a space becomes "+" and "A/1" becomes "A%2F1".
                String url = System.getProperty("sentinel.api", BASE) + "/scan?kode=" + URLEncoder.encode(kode, "UTF-8");
                conn = (HttpURLConnection) new URL(url).openConnection();
                // No method is set, so HttpURLConnection sends a GET.
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "SentinelAPK/3.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int code = conn.getResponseCode();
                String resp = readStream(conn, code >= 400);

                if (code == 200) {
                    JSONObject result = new JSONObject(resp);
                    main.post(() -> cb.onResult(result));
                } else if (code == 401) {
                    // The body of a 401 is read but ignored; callers can compare against this
                    // exact string to tell a rejected token apart from other errors.
                    main.post(() -> cb.onError("UNAUTHORIZED"));
                } else {
                    main.post(() -> cb.onError("Server error: " + code));
                }
            } catch (Exception e) {
                main.post(() -> cb.onError("Koneksi gagal: " + e.getMessage()));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Joins the lines without separators, so newlines are dropped, which does not change the
     * meaning of the JSON.
     */
    private static String readStream(HttpURLConnection conn, boolean error) throws Exception {
        InputStream in = error ? conn.getErrorStream() : conn.getInputStream();
        // An error reply with an empty body has no error stream.
        if (in == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
