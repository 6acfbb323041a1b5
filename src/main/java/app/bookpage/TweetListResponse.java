/*
 * Parses a list of tweets from JSON into a TweetPage and serves per-position lookups on it.
 * parseResponse always replaces the page first, so the lookups reflect only the latest call. Each
 * getter returns null, or Integer.MAX_VALUE for the user id, when nothing is parsed or the
 * position is at or past the count. Positions must be non-negative.
 */
package app.bookpage;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetListResponse extends BaseResponse {

	private TweetPage tweets = null;

	public String getAreaX(int position) {
		return tweets == null
				|| getTweetCount() <= position
				? null : tweets.getTweet(position).areaX;
	}
	
	public String getAreaY(int position) {
		return tweets == null
				|| getTweetCount() <= position
				? null : tweets.getTweet(position).areaY;
	}
	
	/**
	 * Delegates to Tweet.getUserId, which caches the result per tweet.
	 */
	public int getUserId(int position) {
		return tweets == null
						|| getTweetCount() <= position
				? Integer.MAX_VALUE : tweets.getTweet(position).getUserId();
	}

	public String getIconUrl(int position) {
		return tweets == null
						|| getTweetCount() <= position
				? null : tweets.getTweet(position).iconUrl;
	}

	public String getPageNo(int position) {
		return tweets == null
				|| getTweetCount() <= position
				? null : tweets.getTweet(position).pageNo;
	}
	
	public Tweet getTweet(int position) {
		return tweets == null
						|| getTweetCount() <= position
				? null : tweets.getTweet(position);
	}

	/**
	 * Linear scan that returns the first tweet whose id equals tweetId. tweetId must be non-null
	 * because equals is called on it. Returns null when there is no match or no page.
	 */
	public Tweet findTweet(String tweetId) {
		
		if (tweets != null) {
			int count = tweets.getTweetCount();
			for (int i = 0; i < count; i++) {
				if (tweetId.equals(getTweetId(i))) {
					return getTweet(i);
				}
			}
		}
		
		return null;

	}
	
	public int getTweetCount() {
		return tweets == null ? 0 : tweets.getTweetCount();
	}
	
	public String getTweetId(int position) {
		return tweets == null
						|| getTweetCount() <= position
				? null : tweets.getTweet(position).tweetId;
	}

	/**
	 * A new empty page is set before anything else, so empty input or a failure leaves zero tweets
	 * rather than the previous list.
	 */
	public void parseResponse(String jsonStr) {
		
		tweets = new TweetPage();
		if (TextUtils.isEmpty(jsonStr)) {
			reset();
			return;
		}

		// parsing.
		try {
			
			JSONObject root = new JSONObject(jsonStr);
			parseError(root.getJSONObject("error"));
			if (getErrorCode() == 0) {
				JSONObject data = root.getJSONObject("data");
				tweets.totalCount = data.optString("total_count", "");
				tweets.page = data.optString("page", "");
				tweets.limit = data.optString("limit", "");
				// Tweets added before a JSONException are discarded, and success is set to
				// false.
				JSONArray ja = data.getJSONArray("tweets");
				int length = ja.length();
				if (length > 0) {
					for (int i = 0; i < length; i++) {
						tweets.addTweet(ja.getJSONObject(i));
					}
				}
				// Success needs both error code 0 and a true "result"; a missing result throws and
				// sets success to false.
				super.setSuccess(root.getBoolean("result"));
			}
		} catch (JSONException e) {
			tweets = new TweetPage();
			super.setSuccess(false);
		}
	}

}
