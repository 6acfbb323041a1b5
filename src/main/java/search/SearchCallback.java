package search;

import java.util.ArrayList;

/** Hears one issue's full-text search: its hits (only when there are any), then how it ended. */
public interface SearchCallback {
    /** 0 when the issue was searched through, -10000 when the search was stopped. */
    void onStatus(int code);

    void onResult(String id, ArrayList result);
}
