package app.tasks;

import android.net.Uri;

import java.net.URI;

/**
 * Where an issue's files (or font or voice data) are fetched from: a base URL, or a file:// zip,
 * with optional Basic-auth credentials.
 */
public class DownloadRequest {
    private final String url;
    private final int port;
    private final String username;
    private final String password;

    /** A port of -1 keeps the URL's own. */
    public DownloadRequest(String url, int port, String username, String password) {
        this.url = url;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The address of a file below the base URL. */
    public URI toUri(String relativePath) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String segment : relativePath.split("/")) {
            builder.appendPath(segment);
        }
        Uri uri = builder.build();
        if (port >= 0) {
            uri = uri.buildUpon().encodedAuthority(uri.getHost() + ":" + port).build();
        }
        return URI.create(uri.toString());
    }
}
