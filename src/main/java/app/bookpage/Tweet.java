package app.bookpage;

import app.tweets.TweetApi;

public class Tweet {

	protected String tweetId;			// ツイートID.
	protected String bookCode;		// 書籍コード.
	protected String pageNo;			// 紙面ID.
	protected String area;				// 範囲.
	protected String areaX;			// 始点 x .
	protected String areaY;			// 始点 y .
	protected String screenName;		// アカウント名.
	protected String message;			// コメント.
	protected String iconUrl;			// アイコンURL.
	protected String accountType;	// アカウント種別.
	protected String createdAt;
	
	/**
	 * 0 marks "not yet looked up", so a lookup that yields 0 is repeated on every call.
	 */
	private int userIdCache = 0;

	/**
	 * @return the areaX
	 */
	public String getAreaX() {
		return areaX;
	}

	/**
	 * @return the areaY
	 */
	public String getAreaY() {
		return areaY;
	}

	/**
	 * @return the createdAt
	 */
	public String getCreatedAt() {
		return createdAt;
	}
	
	/**
	 * ユーザーIDを取得します.
	 */
	public int getUserId() {
		// Not synchronized; concurrent callers may each run the lookup.
		if (userIdCache == 0) {
			// Keyed on screenName, so changing screenName afterwards does not refresh the cached
			// value.
			userIdCache = TweetApi.getEndPage(screenName);
		}
		return userIdCache;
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
	 * @return the pageNo
	 */
	public String getPageNo() {
		return pageNo;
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
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(" tweetId=").append(tweetId);
		sb.append(", bookCode=").append(bookCode);
		sb.append(", pageNo=").append(pageNo);
		sb.append(", area=").append(area);
		sb.append(", areaX=").append(areaX);
		sb.append(", areaY=").append(areaY);
		sb.append(", screenName=").append(screenName);
		sb.append(", message=").append(message);
		sb.append(", iconUrl=").append(iconUrl);
		sb.append(", accountType=").append(accountType);
		sb.append(", createdAt=").append(createdAt);
		sb.append(" }");
		return sb.toString();
	}


}
