/*
 * Callback contract for loading a book: progress as a percentage, then the loaded string pair and
 * highlight list.
 */
package app.callbacks;

import androidx.core.util.Pair;

import app.search.HighlightItem;

import java.util.ArrayList;

public interface BookLoadCallback {
    void onProgress(int percent);
    void onLoaded(Pair<String, ArrayList<String>> data, ArrayList<HighlightItem> layoutMaskingHashMap);
}
