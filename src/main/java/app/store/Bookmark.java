package app.store;

import android.provider.BaseColumns;

import app.util.StringUtils;

import java.io.Serializable;

/**
 * ブックマーク
 */
public class Bookmark implements Serializable, BaseColumns {

	/**
	 * コンテンツID
	 */
	private String contentId = null;

	/**
	 * ページ名
	 */
	private String pageId = null;

	/**
	 * ページ番号
	 */
	private Integer pageNumber = null;

	/**
	 * ページ画像名
	 */
	private String pageImage = null;

	/**
	 * 目次IDもしくは個別表示領域
	 */
	private String assetId = null;

	/**
	 * ブックマーク種別（全体を通した利用なら0）
	 */
	private Integer type = null;

	/**
	 * ブックマーク名
	 */
	private String label = null;

	/**
	 * メモ
	 */
	private String comment = null;

	/**
	 * デバイス種別
	 */
	private String deviceType = null;

	/**
	 * 有効/無効
	 */
	private Integer enabled = null;

	/**
	 * 更新日
	 */
	private String updateDate = null;

	/**
	 * 登録日
	 */
	private String registrationDate = null;

	/**
	 * デフォルトコンストラクタ
	 */
	public Bookmark() {

	}

	/**
	 * コンテンツIDを取得
	 * @return コンテンツID
	 */
	public String getContentId() {
		// Never returns null: a null field comes back as the empty string, so callers and the
		// insert binding need no null check here.
		return StringUtils.nullToEmpty(contentId);
	}

	/**
	 * ページ名を取得
	 * @return ページ名
	 */
	public String getPageId() {
		return StringUtils.nullToEmpty(pageId);
	}

	/**
	 * ページ番号を取得
	 * 
	 * @return ページ番号
	 */
	public Integer getPageNumber() {
		// Unlike the string getters this may return null; SqliteBookmarkDao.insert unboxes it for
		// bindLong, so it must be set before inserting.
		return pageNumber;
	}

	/**
	 * ページ画像名を取得
	 * @return ページ画像名
	 */
	public String getPageImage() {
		return StringUtils.nullToEmpty(pageImage);
	}

	/**
	 * 目次IDもしくは個別表示領域を取得
	 * @return 目次IDもしくは個別表示領域
	 */
	public String getAssetId() {
		return StringUtils.nullToEmpty(assetId);
	}

	/**
	 * ブックマーク種別（全体を通した利用なら0）を取得
	 * @return ブックマーク種別（全体を通した利用なら0）
	 */
	public Integer getType() {
		// May be null. SqliteBookmarkDao.update compares it with 0 by unboxing, so a null type
		// throws there rather than choosing a branch.
		return type;
	}

	/**
	 * ブックマーク名を取得
	 * @return ブックマーク名
	 */
	public String getLabel() {
		return StringUtils.nullToEmpty(label);
	}

	/**
	 * メモを取得
	 * @return メモ
	 */
	public String getComment() {
		return StringUtils.nullToEmpty(comment);
	}

	/**
	 * デバイス種別を取得
	 * @return デバイス種別
	 */
	public String getDeviceType() {
		return StringUtils.nullToEmpty(deviceType);
	}

	/**
	 * 有効/無効を取得
	 * @return 有効/無効
	 */
	public Integer getEnabled() {
		// May be null; insert unboxes it with bindLong, so an unset value fails the insert.
		return enabled;
	}

	/**
	 * 更新日を取得
	 * @return 更新日
	 */
	public String getUpdateDate() {
		return StringUtils.nullToEmpty(updateDate);
	}

	/**
	 * 登録日を取得
	 * @return 登録日
	 */
	public String getRegistrationDate() {
		return StringUtils.nullToEmpty(registrationDate);
	}

	/**
	 * コンテンツIDを設定
	 * @param value コンテンツID
	 */
	public void setContentId(String value) {
		contentId = value;
	}

	/**
	 * ページ名を設定
	 * @param value ページ名
	 */
	public void setPageId(String value) {
		pageId = value;
	}

	/**
	 * ページ番号を設定
	 * 
	 * @param value ページ番号
	 */
	public void setPageNumber(Integer value) {
		pageNumber = value;
	}

	/**
	 * ページ画像名を設定
	 * @param value ページ画像名
	 */
	public void setPageImage(String value) {
		pageImage = value;
	}

	/**
	 * 目次IDもしくは個別表示領域を設定
	 * @param value 目次IDもしくは個別表示領域
	 */
	public void setAssetId(String value) {
		assetId = value;
	}

	/**
	 * ブックマーク種別（全体を通した利用なら0）を設定
	 * @param value ブックマーク種別（全体を通した利用なら0）
	 */
	public void setType(Integer value) {
		type = value;
	}

	/**
	 * ブックマーク名を設定
	 * @param value ブックマーク名
	 */
	public void setLabel(String value) {
		label = value;
	}

	/**
	 * メモを設定
	 * @param value メモ
	 */
	public void setComment(String value) {
		comment = value;
	}

	/**
	 * デバイス種別を設定
	 * @param value デバイス種別
	 */
	public void setDeviceType(String value) {
		deviceType = value;
	}

	/**
	 * 有効/無効を設定
	 * @param value 有効/無効
	 */
	public void setEnabled(Integer value) {
		enabled = value;
	}

	/**
	 * 更新日を設定
	 * @param value 更新日
	 */
	public void setUpdateDate(String value) {
		updateDate = value;
	}

	/**
	 * 登録日を設定
	 * @param value 登録日
	 */
	public void setRegistrationDate(String value) {
		registrationDate = value;
	}

	/**
	 * The label "mType" prints getType(); assetId is not included in this text.
	 */
	@Override
	public String toString() {

		return "{ contentId=" + getContentId() + ", pageId=" + getPageId() + ", pageNumber=" + getPageNumber() + ", pageImage=" + getPageImage() + ", mType=" + getType() + ", label=" + getLabel() + ", comment="
				+ getComment() + ", deviceType=" + getDeviceType() + ", enabled=" + getEnabled() + ", updateDate=" + getUpdateDate() + ", registrationDate=" + getRegistrationDate() + " }";
	}

}
