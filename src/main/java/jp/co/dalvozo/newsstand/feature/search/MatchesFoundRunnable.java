/*
 * Shows a short toast with the match count held by the given SearchResultCallback, formatted by
 * the mrsw_search_message_format_matches_found string; the count is read when the runnable runs.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.widget.Toast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.lesnouvellesesthetiques.R;

class MatchesFoundRunnable implements Runnable {

    final SearchResultCallback callback;
    MatchesFoundRunnable(SearchResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String text = this.callback.activity.getString(R.string.mrsw_search_message_format_matches_found, this.callback.matchCount);
        int duration = Toast.LENGTH_SHORT;
        AppApplication.showToast(text, duration);
    }
};
