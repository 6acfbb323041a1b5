package app.store;

import android.provider.BaseColumns;

import app.analytics.ActionDispatcher;

import java.io.Serializable;

/**
 * ログスキーマ
 */
public class LogEntry implements Serializable, BaseColumns {

	/**
	 * コンテンツID
	 */
	private String contentId = null;

	/**
	 * トライアル
	 */
	private int isTrial = ActionDispatcher.boolToInt(false);

	/**
	 * 日付
	 */
	private String date = null;

	/**
	 * 行動コード
	 */
	private int actionCode = 0;

	/**
	 * タイプコード
	 */
	private int typeCode = 0;

	/**
	 * ページ範囲
	 */
	private String pageRange = null;

	/**
	 * パラメタ文字列
	 */
	private String info = null;

	/**
	 * 言語
	 */
	private String lang = null;

	/**
	 * デフォルトコンストラクタ
	 */
	public LogEntry() {

	}

	/**
	 * 行動コードを取得
	 * @return 行動コード
	 */
	public int getActionCode() {
		return actionCode;
	}

	/**
	 * コンテンツIDを取得
	 * @return コンテンツID
	 */
	public String getContentId() {
		// Unlike Bookmark, getters here return null as stored; SqliteLogDao.insert passes them to
		// bindString, which rejects null, so contentId, date, pageRange, info and lang must be set
		// before inserting.
		return contentId;
	}

	/**
	 * 日付を取得
	 * @return 日付
	 */
	public String getDate() {
		return date;
	}

	/**
	 * パラメタ文字列を取得
	 * @return パラメタ文字列
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * トライアルを取得
	 * @return トライアル
	 */
	public int getIsTrial() {
		return isTrial;
	}

	/**
	 * 言語を取得
	 * @return 言語
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * ページ範囲を取得
	 * @return ページ範囲
	 */
	public String getPageRange() {
		return pageRange;
	}

	/**
	 * タイプコードを取得
	 * @return タイプコード
	 */
	public int getTypeCode() {
		return typeCode;
	}

	/**
	 * 行動コードを設定
	 * @param value 行動コード
	 */
	public void setActionCode(int value) {
		actionCode = value;
	}

	/**
	 * コンテンツIDを設定
	 * @param value コンテンツID
	 */
	public void setContentId(String value) {
		contentId = value;
	}

	/**
	 * 日付を設定
	 * @param value 日付
	 */
	public void setDate(String value) {
		date = value;
	}

	/**
	 * パラメタ文字列を設定
	 * @param value パラメタ文字列
	 */
	public void setInfo(String value) {
		info = value;
	}

	/**
	 * トライアルを設定
	 * @param value トライアル
	 */
	public void setIsTrial(int value) {
		isTrial = value;
	}

	/**
	 * 言語を設定
	 * @param value 言語
	 */
	public void setLang(String value) {
		lang = value;
	}

	/**
	 * ページ範囲を設定
	 * @param value ページ範囲
	 */
	public void setPageRange(String value) {
		pageRange = value;
	}

	/**
	 * タイプコードを設定
	 * @param value タイプコード
	 */
	public void setTypeCode(int value) {
		typeCode = value;
	}
}
