/*
 * One item to place on a page area: either a tweet, with its text fields, or a clickable entry
 * that only has bounds and a listener. The constructor used fixes the view type, which getViewType
 * reports so callers can tell the two apart.
 */
package app.bookpage;

import android.graphics.Rect;
import android.view.View;

public class TweetItem {

	protected String tweetId = "";

	private final Rect bounds;
	/**
	 * 1 for a tweet item, 2 for a click-listener item; set once by the constructor.
	 */
	private final int viewType; 
	private String screenName = "";
	private String message = "";
	private String createdAt = "";
	/**
	 * Stays null for a click-listener item, while the other strings keep "".
	 */
	private String iconUrl;
	private View.OnClickListener clickListener = null;

	/**
	 * コンストラクター.
	 */
	public TweetItem(Rect bounds,
						String tweetId,
						String screenName,
						String message,
						String createdAt,
						String iconUrl) {
		// A tweet item has no click listener; clickListener stays null.
		this.viewType = 1;
		this.bounds = bounds;
		this.tweetId = tweetId;
		this.screenName = screenName;
		this.message = message;
		this.createdAt = createdAt;
		this.iconUrl = iconUrl;
	}

	/**
	 * コンストラクター.
	 */
	public TweetItem(Rect bounds, View.OnClickListener clickListener) {
		// A click-listener item keeps the "" defaults for its text fields.
		this.viewType = 2;
		this.bounds = bounds;
		this.clickListener = clickListener;
	}

	/**
	 * @return the bounds
	 */
	public Rect getBounds() {
		// Returns the stored Rect itself, so a caller that changes it changes this item's bounds.
		return bounds;
	}

	/**
	 * @return the clickListener
	 */
	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	/**
	 * @return the createdAt
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the screenName
	 */
	public String getScreenName() {
		return screenName;
	}
	
	/**
	 * @return the tweetId
	 */
	public String getTweetId() {
		return tweetId;
	}
	
	/**
	 * アイテムビュータイプを取得します.
	 */
	public int getViewType() {
		return viewType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(" tweetId=").append(tweetId);
		sb.append(", screenName=").append(screenName);
		sb.append(", message=").append(message);
		sb.append(", createdAt=").append(createdAt);
		sb.append(", iconUrl=").append(iconUrl);
		sb.append(" }");
		return sb.toString();
	}

}
