/*
 * Shows a parsed tweet list in a RecyclerView, newest-first relative to the response order. The
 * response string is parsed once in the constructor, and a failed parse leaves the list empty.
 * Each bind tags the row with its tweet, cancels the row's previous avatar load, starts a new
 * ImageLoadTask and fills the text fields. A row tap sends a Bundle with action 201, the tweet ID
 * and the page; the share button sends action 202 with the screen name. Both go through the same
 * BundleCallback.
 */
package app.tweets;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bitmap.BookReader;
import app.bookpage.Tweet;
import app.bookpage.TweetListResponse;
import app.tasks.NetUtils;
import app.util.LayoutUtils.BundleCallback;

import java.util.ArrayList;

import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class TweetListAdapter extends RecyclerView.Adapter<TweetListAdapter.TweetViewHolder> {

    /**
     * Filled only in the constructor, in response order; getTweet reverses it for display.
     */
    private final ArrayList<Tweet> tweets;

    private final BundleCallback listener;

    private final BookReader bookSettings = ReaderSettings.getInstance().getEngineSettingsOwner();

    public TweetListAdapter(String response, BundleCallback callback) {
        TweetListResponse res = new TweetListResponse();
        res.parseResponse(response);

        tweets = new ArrayList<>();
        // On a failed parse no tweets are added, so getItemCount returns 0 and no rows appear.
        if (res.isSuccess()) {
            final int count = res.getTweetCount();
            for (int i = 0; i < count; i ++) {
                tweets.add(res.getTweet(i));
            }
        }
        listener = callback;
    }

    @Override
    public void onBindViewHolder(TweetViewHolder holder, int position) {
        // The holder maps the position to a tweet through getTweet.
        holder.bind(position);
    }

    // inflate viewHolder layout by view
    @Override
    public TweetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutResourceIds.tweetListItem, parent, false);
        return new TweetViewHolder(view);
    }

    @Override
    public void onViewRecycled(TweetViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    // TweetListから引いた番目のtweet情報をとってくる
    private Tweet getTweet(int position) {
        // Reads from the end of the list. With 5 tweets, position 0 shows index 4 and position 4
        // shows index 0.
        return tweets.get(getItemCount() - (position +1));
    }


    public class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatar;
        private TextView nameText;
        private TextView screenText;
        private TextView timeText;
        private TextView bodyText;
        private ImageButton  shareButton;
        /**
         * The avatar load currently running for this row, kept so the next bind can cancel it.
         */
        private AsyncTask avatarTask;

        public TweetViewHolder(View view) {
            super(view);
            // The whole row is the tap target; onClick finds its tweet through the tag set in
            // bind.
            view.setOnClickListener(this);

            this.avatar = (ImageView) view.findViewById(ViewResourceIds.avatar);
            this.nameText = (TextView) view.findViewById(ViewResourceIds.nameText);
            this.screenText = (TextView) view.findViewById(ViewResourceIds.screenText);
            this.timeText = (TextView) view.findViewById(ViewResourceIds.timeText);
            this.bodyText = (TextView) view.findViewById(ViewResourceIds.bodyText);
            this.shareButton = (ImageButton) view.findViewById(ViewResourceIds.shareButton);
        }

        private void share(Tweet entry, View view) {
            Bundle args = new Bundle();
            args.putInt("action", 202);
            args.putString("screenName", entry.getScreenName());
            // The listener is called without a null check, so taps need the adapter to have a
            // non-null callback.
            listener.onResult(args);
        }

        // called from onBindViewHolder
        public void bind(int position){
            Tweet entry = getTweet(position);
            // The tag carries the tweet to onClick, which has only the view.
            itemView.setTag(entry);

            if (avatarTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so an older download cannot put the
                // previous tweet's avatar into this reused row.
                avatarTask.cancel(true);
            }
            // A null callback makes ImageLoadTask skip its completion report.
            AsyncTask task = new ImageLoadTask(avatar, null);
            avatarTask = task;
            // A new load starts on every bind; the row's previous load is cancelled first.
            NetUtils.executeParallel(task, entry.getIconUrl());

            // The screen name goes in nameText and screenText, the message in bodyText and the
            // date in timeText.
            nameText.setText(String.format("@%s",entry.getScreenName()));
            screenText.setText(String.format("@%s",entry.getScreenName()));
            bodyText.setText(entry.getMessage());
            // formatDate returns the raw timestamp when it cannot parse it, so the field is never
            // left empty for non-empty input.
            timeText.setText(TweetApi.formatDate(screenText.getContext(), entry.getCreatedAt()));

            // The listener is replaced on each bind, so the lambda always captures the tweet
            // currently shown.
            shareButton.setOnClickListener((view) -> {
                share(entry, view);
            });
        }

        @Override
        public void onClick(View view) {
            // The tag was set in bind, so it always holds this row's current tweet.
            Tweet entry = (Tweet) view.getTag();

            Bundle args = new Bundle();
            args.putInt("action", 201);
            args.putString("tweetId", entry.getTweetId());
            args.putString("pageId", entry.getPageNo());
            listener.onResult(args);
        }
    }
}
