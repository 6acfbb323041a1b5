/*
 * Holds one page of parsed tweets: the paging values as strings and a list of Tweet objects filled
 * by addTweet in the order of the JSON array. TweetListResponse creates it and does the bounds
 * checks before calling getTweet.
 */
package app.bookpage;

import java.util.ArrayList;

import org.json.JSONObject;

class TweetPage {

	/**
	 * Kept as strings from optString; "" when the key is absent.
	 */
	protected String totalCount;
	protected String page;
	protected String limit;

	protected ArrayList<Tweet> tweetList = new ArrayList<Tweet>();

	/**
	 * The position must be within 0 to size minus 1; ArrayList.get throws otherwise.
	 */
	public Tweet getTweet(int position) {
		return tweetList != null ? tweetList.get(position) : null;
	}
	
	public int getTweetCount() {
		return tweetList != null ? tweetList.size() : 0;
	}

	/**
	 * Every field falls back to "" when its key is missing, so a tweet is always added, even from
	 * an empty object. The id comes from "t_tweet_id".
	 */
	public void addTweet(JSONObject jsonObject) {
		Tweet tweet = new Tweet();
		tweet.tweetId = jsonObject.optString("t_tweet_id", "");
		tweet.bookCode = jsonObject.optString("book_code", "");
		tweet.pageNo = jsonObject.optString("page_no", "");
		tweet.area = jsonObject.optString("area", "");
		tweet.areaX = jsonObject.optString("area_x", "");
		tweet.areaY = jsonObject.optString("area_y", "");
		tweet.screenName = jsonObject.optString("screen_name", "");
		tweet.message = jsonObject.optString("message", "");
		tweet.iconUrl = jsonObject.optString("icon_url", "");
		tweet.accountType = jsonObject.optString("account_type", "");
		tweet.createdAt = jsonObject.optString("created_at", "");
		tweetList.add(tweet);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(" totalCount=").append(totalCount);
		sb.append(", page=").append(page);
		sb.append(", limit=").append(limit);
		sb.append(", tweetList.size=").append(getTweetCount());
		sb.append(" }");
		return sb.toString();
	}

}
