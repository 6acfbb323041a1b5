package app.store;

import android.database.Cursor;

/**
 * ログ用データアクセスオブジェクト
 */
public interface LogDao {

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
	 * コンテンツIDに該当するデータをすべて取得<br>
	 * ソート順はinsertしたと順（古い順）
	 * @param contentId コンテンツID
	 * @return 取得結果
	 */
	Cursor queryByContentId(String contentId);

	/**
	 * 挿入
	 * @param param 挿入するデータ
	 * @return 挿入したたデータの_idが返る。失敗した場合は-1。
	 */
	long insert(LogEntry param);

}
