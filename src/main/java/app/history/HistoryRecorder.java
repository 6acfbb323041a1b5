/*
 * Keeps a list of opened issues as newline-separated "issueId TAB millis TAB title" lines in the
 * private "history" preferences, and moves a reopened issue to the end.
 */
package app.history;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which issues were opened and when, newest last, keeping the latest fifty.
 */
public final class HistoryRecorder {
    private static final int LIMIT = 50;

    private HistoryRecorder() {
    }

    public static void record(Context context, String issueId, String title) {
        SharedPreferences history = context.getSharedPreferences("history", Context.MODE_PRIVATE);
        StringBuilder entries = new StringBuilder();
        String[] lines = history.getString("entries", "").split("\n");
        // Keeps at most 49 old lines, so with the new line there are at most 50; from 50 stored
        // lines keep is 1. Empty lines, such as the lone one from an empty store, are skipped
        // below.
        int keep = Math.max(0, lines.length - (LIMIT - 1));
        for (int i = keep; i < lines.length; i++) {
            if (!lines[i].isEmpty() && !lines[i].startsWith(issueId + "\t")) {
                entries.append(lines[i]).append('\n');
            }
        }
        entries.append(issueId).append('\t').append(System.currentTimeMillis()).append('\t').append(title);
        history.edit().putString("entries", entries.toString()).apply();
    }
}
