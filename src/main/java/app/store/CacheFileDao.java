package app.store;

import android.database.Cursor;

/**
 * キャッシュファイル用データアクセスオブジェクト
 */
public interface CacheFileDao {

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
	 * コンテンツIDとファイルパスに対応するデータを新しい順に取得
	 * @param contentId コンテンツID
	 * @param filePath ファイルパス
	 * @return 取得結果
	 */
	Cursor queryByContentAndFilePath(String contentId, String filePath);

	/**
	 * コンテンツID、ファイルパス、ハッシュ値を挿入
	 * @param contentId コンテンツID
	 * @param filePath ファイルパス
	 * @param hash ハッシュ値
	 * @return 挿入したたデータの_idが返る。失敗した場合は-1。
	 */
	long insert(String contentId, String filePath, String hash);
}
