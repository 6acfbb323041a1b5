/*
 * Callback that takes a detail notice of two ints and a string, plus an int result.
 */
package app.callbacks;

public interface IntAndStringCallback {
    void onDetail(int ac, int dp, String str);
    void onResult(int result);
}
