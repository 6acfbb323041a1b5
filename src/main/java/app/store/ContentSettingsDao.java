package app.store;

import android.database.Cursor;

/**
 * コンテンツ情報用Dataアクセスオブジェクト
 */
public interface ContentSettingsDao {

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
	 * コンテンツIDに該当するデータを新しい順に取得
	 * @param contentId コンテンツID
	 * @return 取得結果（全カラム）
	 */
	Cursor queryByContentId(String contentId);

	/**
	 * 全データを取得
	 * @return 取得結果（全カラム）
	 */
	Cursor queryAll();

	/**
	 * コンテンツIDとContentFormatTypeに該当するデータを新しい順に取得
	 * @param contentId コンテンツID
	 * @param contentFormatType contentFormatType
	 * @return 取得結果（全カラム）
	 */
	Cursor queryByContentAndFormat(String contentId, int contentFormatType);

	/**
	 * 挿入
	 * @param param 挿入するデータ
	 * @return 挿入したたデータの_idが返る。失敗した場合は-1。
	 */
	long insert(ContentSettings param);

}
