package app.callbacks;

/**
 * Receives the result code of a viewer operation (0 or 1 for success).
 */
public interface ErrorCodeCallback {
    void onError(int code);
}
