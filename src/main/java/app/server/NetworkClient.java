/*
 * Runs each POST on a single background thread, so requests go out one at a time in the order they
 * were made. The outcome is delivered through ResponseCallback on the main looper: onResponse with
 * the body, or onFailure with the exception.
 */
package app.server;

import android.os.Handler;
import android.os.Looper;

import app.tasks.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form requests in the background and hands the answer body to the caller on the main
 * thread.
 */
public class NetworkClient {
    public interface ResponseCallback {
        void onResponse(InputStream input);

        void onFailure(Exception e);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void post(String url, Map<String, String> params, ResponseCallback callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Both waits are capped at 30 seconds, and a timeout surfaces as an exception and
                // so as onFailure.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(NetUtils.encodeParams(new Hashtable<>(params)).getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // Any status outside 200–299 counts as failure; for example, 404 divides to 4 and
                // throws "HTTP 404".
                if (status / 100 != 2) {
                    throw new java.io.IOException("HTTP " + status);
                }
                byte[] body;
                try (InputStream in = conn.getInputStream()) {
                    // The whole body is read here, off the main thread, so the callback gets an
                    // in-memory stream and does no network I/O.
                    body = NetUtils.readAll(in).getBytes(StandardCharsets.UTF_8);
                }
                mainHandler.post(() -> callback.onResponse(new ByteArrayInputStream(body)));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onFailure(e));
            }
        });
    }
}
