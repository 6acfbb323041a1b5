package app.store;

import android.database.Cursor;

/**
 * ブックマーク用データアクセスオブジェクト
 */
public interface BookmarkDao {

	/**
	 * コンテンツIDに該当する全データを削除
	 * @param contentId コンテンツID
	 * @return 削除した行数
	 */
	int deleteByContentId(String contentId);

	/**
	 * 全データを削除
	 * @return 削除した行数
	 */
	int deleteAll();

	/**
	 * コンテンツIDに該当する種別1の全データを取得
	 * @param contentId コンテンツID
	 * @return 取得結果
	 */
	Cursor queryByContentId(String contentId);

	/**
	 * コンテンツIDに対応する目次IDを取得
	 * @param contentId コンテンツID
	 * @return 目次ID
	 */
	String findAssetId(String contentId);

	/**
	 * データを挿入
	 * @param param 挿入するデータ
	 * @return 挿入したたデータの_idが返る。失敗した場合は-1。
	 */
	long insert(Bookmark param);

	/**
	 * コンテンツID, ページIDに対応する種別1のデータを取得
	 * @param contentId コンテンツID
	 * @param pageId ページID
	 * @return 取得結果
	 */
	Cursor queryByContentAndPage(String contentId, String pageId);

	/**
	 * データを更新
	 * @param param 更新データ
	 * @return 更新した行数
	 */
	long update(Bookmark param);

	/**
	 * コンテンツIDとTypeに対応するデータを削除
	 * @param contentId コンテンツID
	 * @param type Type
	 * @return 削除した行数
	 */
	int deleteByContentAndType(String contentId, int type);

	/**
	 * 指定したコンテンツIDの最新のページIDを取得
	 * @param contentId コンテンツID
	 * @return ページID
	 */
	String findLatestPageId(String contentId);

}
