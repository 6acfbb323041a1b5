/*
 * Collects full-text search hits as SearchHit records of page, region and text, in an
 * insertion-ordered map keyed by caller-chosen strings. addEntry fills the map and getEntries
 * hands out the live map. getEntryCount and hasEntries read its size.
 */
package app.book;

import app.util.StringUtils;

import java.util.LinkedHashMap;

/**
 * <p>電子書籍内の全文検索結果。</p>
 */
public class SearchResults extends BaseMetadata implements Cloneable {
    /**
     * 指定された全文検索ヒット情報。
     */
    public static class SearchHit implements Cloneable {
        /**
         * All three fields start null. Each getter passes its value through
         * StringUtils.nullToEmpty.
         */
        private String page = null;
        private String region = null;
        private String text = null;

        /**
         * オブジェクトのコピーを作成する。
         * @return 作成されたオブジェクト。
         */
        public SearchHit clone() {
            try {
                // Every field is a String, so the copy can be changed through its setters without
                // affecting the original.
                return (SearchHit) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * ページを取得する。
         * @return ページ。
         */
        public String getPage() {
            return StringUtils.nullToEmpty(page);
        }

        /**
         * 領域を取得する。
         * @return 領域。
         */
        public String getRegion() {
            return StringUtils.nullToEmpty(region);
        }

        /**
         * テキストを取得する。
         * @return テキスト。
         */
        public String getText() {
            return StringUtils.nullToEmpty(text);
        }

        /**
         * ページを設定する。
         * @param page ページ。
         */
        public void setPage(String page) {
            this.page = page;
        }

        /**
         * 領域を設定する。
         * @param region 領域。
         */
        public void setRegion(String region) {
            this.region = region;
        }

        /**
         * テキストを設定する。
         * @param text テキスト。
         */
        public void setText(String text) {
            this.text = text;
        }

        /**
         * 文字列表現を取得する。
         * @return 文字列表現。
         */
        public String toString() {
            return "{ page=" + this.getPage() + ", region=" + this.getRegion() +
                   ", text=" + this.getText() + " }";
        }
    }

    /**
     * A repeated key in addEntry replaces the hit but keeps its first position in iteration order.
     */
    private LinkedHashMap<String, SearchHit> entries = new LinkedHashMap<String, SearchHit>();

    /**
     * オブジェクトのコピーを作成する。
     * @return 作成されたオブジェクト。
     */
    public SearchResults clone() {
        SearchResults clone = null;

        try {
            // Object.clone copies the entries reference, so the clone and the original share one
            // map; hits added to either appear in both.
            clone = (SearchResults) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }

        return clone;
    }

    /**
     * 全文検索ヒット項目のハッシュマップを取得する。
     * @return 全文検索ヒット項目のハッシュマップ。
     */
    public LinkedHashMap<String, SearchHit> getEntries() {
        return entries;
    }

    /**
     * 全文検索ヒット項目の件数を取得する。
     * @return 全文検索ヒット項目の件数。
     */
    public int getEntryCount() {
        return entries.size();
    }

    /**
     * 全文検索ヒット項目を保持しているかどうか調べる。
     * @return 全文検索ヒット項目を保持しているならtrue。
     */
    public boolean hasEntries() {
        // True once at least one hit has been added, and false on a new object.
        return (!entries.isEmpty()) ? true : false;
    }

    /**
     * 全文検索ヒット項目を追加する。
     * @param key キー。
     * @param entry 全文検索ヒット項目。
     */
    public void addEntry(String key, SearchHit entry) {
        entries.put(key, entry);
    }

    /**
     * 文字列表現を取得する。
     * @return 文字列表現。
     */
    public String toString() {
        // Prints only the hit count, not the hits.
        return "{ stringMap.size=" + this.getEntryCount() + " }";
    }
}
