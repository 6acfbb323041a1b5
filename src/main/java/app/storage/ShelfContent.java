/*
 * Carries one shelf row for an issue: book and issue ids, date strings, purchase type and a
 * favorite flag. Every String getter turns null into an empty string, which ShelfContentDaoImpl
 * needs because it binds each of them with bindString. isFavorite reads the int flag as a boolean.
 */
package app.storage;

import android.provider.BaseColumns;

import app.common.StringUtils;

import java.io.Serializable;

class ShelfContent implements Serializable, BaseColumns {
	private String bookId = null;
	private String issueId = null;
	private String releaseDate = null;
	private String lastReadDate = null;
	private String lastAccessDate = null;
	/**
	 * Stays 0 until set; queryContentsByPurchaseType selects rows by this value.
	 */
	private int purchaseType = 0;
	private int favoriteFlag = 0;
	private String cacheDate = null;
	
	public String getBookId() {
		return StringUtils.nullToEmpty(bookId);
	}
	public String getCacheDate() {
		return StringUtils.nullToEmpty(cacheDate);
	}
	public int getFavoriteFlag() {
		return favoriteFlag;
	}
	public String getIssueId() {
		return StringUtils.nullToEmpty(issueId);
	}
	public String getLastAccessDate() {
		return StringUtils.nullToEmpty(lastAccessDate);
	}
	public String getLastReadDate() {
		return StringUtils.nullToEmpty(lastReadDate);
	}
	public int getPurchaseType() {
		return purchaseType;
	}
	public String getReleaseDate() {
		return StringUtils.nullToEmpty(releaseDate);
	}
	/**
	 * Only the value 1 counts as favorite; 0, 2 or any other flag reads as false.
	 */
	public boolean isFavorite() {
		return (favoriteFlag == 1);
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public void setCacheDate(String cacheDate) {
		this.cacheDate = cacheDate;
	}
	public void setFavoriteFlag(int favoriteFlag) {
		this.favoriteFlag = favoriteFlag;
	}
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}
	public void setLastAccessDate(String lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}
	public void setLastReadDate(String lastReadDate) {
		this.lastReadDate = lastReadDate;
	}
	public void setPurchaseType(int purchaseType) {
		this.purchaseType = purchaseType;
	}
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	/**
	 * Built from the getters, so unset strings show as empty and the flag shows as true or false.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("bookId=").append(getBookId());
		sb.append(", issueId=").append(getIssueId());
		sb.append(", releaseDate=").append(getReleaseDate());
		sb.append(", lastReadDate=").append(getLastReadDate());
		sb.append(", lastAccessDate=").append(getLastAccessDate());
		sb.append(", purchaseType=").append(getPurchaseType());
		sb.append(", isFavorite=").append(isFavorite());
		sb.append(", cacheDate=").append(getCacheDate());
		sb.append(" }");
		return sb.toString();
	}
}
