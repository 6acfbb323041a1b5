package app.tasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file of the newsstand's server on a background thread and hands its body on.
 */
public class Download {

    /** Hears the body of a fetched file, or why it could not be fetched. */
    public interface DownloadListener {
        void onSuccess(InputStream stream);

        void onFailure(Exception e);
    }

    public void download(final String url, final DownloadListener listener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    IOException error = new IOException(url + ": HTTP " + connection.getResponseCode());
                    connection.disconnect();
                    throw error;
                }
                listener.onSuccess(connection.getInputStream());
            } catch (IOException e) {
                listener.onFailure(e);
            }
        }).start();
    }
}
