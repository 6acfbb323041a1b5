package app.callbacks;

/**
 * Hands back a yes/no result.
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
