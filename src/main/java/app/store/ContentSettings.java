package app.store;

import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * コンテンツ情報
 */
public class ContentSettings implements Serializable, BaseColumns {

	/**
	 * 文字列のハッシュ値取得
	 * @param value 文字列
	 * @return ハッシュ値（文字列がNULL, 空文字の場合、「0」がセットされる）
	 */
	public static int safeHash(String value) {
		// Null and "" both give 0, so a hash of 0 cannot tell an empty value from a string whose
		// hashCode is 0.
		if (!TextUtils.isEmpty(value)) {
			return value.hashCode();
		} else {
			return 0;
		}
	}

	/**
	 * コンテンツID
	 */
	private String contentId;

	/**
	 * 配信URL
	 */
	private String url = null;

	/**
	 * ファイルサイズ
	 */
	private Long fileSize = null;

	/**
	 * Issueに含まれるファイル数
	 */
	private Integer fileCountMax = null;

	/**
	 * キャッシュファイル数
	 */
	private Integer fileCountProgress = null;

	/**
	 * Issueのハッシュ値
	 */
	private String issueHash = null;

	/**
	 * ロード形式
	 */
	private Integer loadingType = null;

	/**
	 * コンテンツフォーマット
	 */
	private Integer contentFormatType = 0;

	/**
	 * コンストラクタ
	 * @param contentId コンテンツID
	 */
	public ContentSettings(String contentId) {
		this.contentId = contentId;
	}

	/**
	 * コンテンツフォーマットを取得
	 * @return コンテンツフォーマット
	 */
	public Integer getContentFormatType() {
		return contentFormatType;
	}

	/**
	 * コンテンツIDを取得
	 * @return コンテンツID
	 */
	public String getContentId() {
		return contentId;
	}

	/**
	 * 最大ダウンロードファイル数を取得
	 * @return 最大ダウンロードファイル数
	 */
	public Integer getFileCountMax() {
		return fileCountMax;
	}

	/**
	 * 進捗ファイル数を取得
	 * @return 進捗ファイル数
	 */
	public Integer getFileCountProgress() {
		return fileCountProgress;
	}

	/**
	 * ファイルサイズを取得
	 * @return ファイルサイズ
	 */
	public Long getFileSize() {
		return fileSize;
	}

	/**
	 * issueHashを取得
	 * @return issueHash
	 */
	public String getIssueHash() {
		return issueHash;
	}

	/**
	 * ロード形式を取得
	 * @return ロード形式
	 */
	public Integer getLoadingType() {
		return loadingType;
	}

	/**
	 * 配信URLを取得
	 * @return 配信URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * コンテンツフォーマットを設定.
	 * @param contentFormatType コンテンツフォーマット
	 */
	public void setContentFormatType(Integer contentFormatType) {
		this.contentFormatType = contentFormatType;
	}

	/**
	 * 最大ダウンロードファイル数を設定
	 * @param fileCountMax 最大ダウンロードファイル数
	 */
	public void setFileCountMax(Integer fileCountMax) {
		this.fileCountMax = fileCountMax;
	}

	/**
	 * 進捗ファイル数を設定
	 * @param fileCountProgress 進捗ファイル数
	 */
	public void setFileCountProgress(Integer fileCountProgress) {
		this.fileCountProgress = fileCountProgress;
	}

	/**
	 * ファイルサイズを設定
	 * @param fileSize ファイルサイズ
	 */
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * issueHashを設定
	 * @param issueHash issueHash値
	 */
	public void setIssueHash(String issueHash) {
		this.issueHash = issueHash;
	}

	/**
	 * ロード形式を設定
	 * @param loadingType ロード形式
	 */
	public void setLoadingType(Integer loadingType) {
		this.loadingType = loadingType;
	}

	/**
	 * 配信URLを設定
	 * @param url 配信URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("contentId=").append(getContentId());
		sb.append(", url=").append(getUrl());
		sb.append(", fileSize=").append(getFileSize());
		sb.append(", fileCountMax=").append(getFileCountMax());
		sb.append(", fileCountProgress=").append(getFileCountProgress());
		sb.append(", issueHash=").append(getIssueHash());
		sb.append(", loadingType=").append(getLoadingType());
		sb.append(", contentFormatType=").append(getContentFormatType());
		sb.append(" }");
		return sb.toString();
	}

}
