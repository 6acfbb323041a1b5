package app.callbacks;

/**
 * Receives a server's answer body, or null when the request failed.
 */
public interface ResponseListener {
    void onResponse(String response);
}
