/*
 * Holds a document's MeCL data: a DocumentStyle with a type and six table strings, plus link
 * groups kept by key in insertion order. Each LinkGroup holds an ordered list of Link entries.
 * Each Link stores a URI, an int type, its own six table strings and a list of MetaEntry ranges.
 * The table strings move in and out through MeCLTables objects: getTables builds a new one on
 * every call and setTables copies values out of one, so no MeCLTables instance is kept. The maps
 * and lists are returned live and filled by callers.
 */
package app.book;

import app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.co.dalvozo.mecl.MeCLTables;

/**
 * <p>MeCLデータを表す。</p>
 */
public class MeclDocument implements Serializable {
    /**
     * 目次などのリンクグループ情報。
     */
    public static class LinkGroup implements Serializable, Cloneable {
        /**
         * 目次などのリンク情報。
         */
        public static class Link implements Serializable, Cloneable {
            /**
             * uri starts null while the six table strings start empty, so getTables on a new link
             * passes empty strings to every table setter.
             */
            private String               uri      = null;
            private int                  type     = 0;
            private String               viewerSetting = "";
            private String               formSetting = "";
            private String               compSetting = "";
            private String               paragStyle = "";
            private String               charStyle = "";
            private String               font = "";
            /**
             * Regions the link points to, in the order added; getRanges returns this live list.
             */
            private ArrayList<MetaEntry> ranges   = new ArrayList<MetaEntry>();

            /**
             * リンク先のリージョン情報を追加する。
             * @param range リンク先のリージョン情報。
             */
            public void addRange(MetaEntry range) {
                // Appends without checking, so duplicates are kept.
                ranges.add(range);
            }

            /**
             * オブジェクトのコピーを作成する。
             * @return 作成されたオブジェクト。
             */
            public Link clone() {
                Link clone = null;

                try {
                    // Object.clone copies the ranges reference, so the clone shares the range list
                    // with the original; a range added through either shows in both.
                    clone = (Link) super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }

                return clone;
            }

            /**
             * リンク先ごとの各テーブルを取得します。
             * @return 各種テーブル。
             */
            public MeCLTables getTables() {
                // Builds a new MeCLTables from the six stored strings on every call. Edits to the
                // returned object do not reach this link until it is passed back to setTables.
                MeCLTables tables = new MeCLTables();
                tables.setViewerSetting(viewerSetting);
                tables.setFormSetting(formSetting);
                tables.setCompSetting(compSetting);
                tables.setParagStyle(paragStyle);
                tables.setCharStyle(charStyle);
                tables.setFont(font);

                return tables;
            }

            /**
             * リンク先のリージョン情報を取得する。
             * @return リンク先のリージョン情報。
             */
            public ArrayList<MetaEntry> getRanges() {
                return ranges;
            }

            /**
             * リンクで参照しているURIを取得する。
             * @return リンクで参照しているURI。
             */
            public String getUri() {
                return StringUtils.nullToEmpty(uri);
            }

            /**
             * リンクの参照先の種類を取得する。
             * @return リンクの参照先の種類。
             */
            public int getType() {
                return type;
            }

            /**
             * リンクが'mailto:'スキームによる参照かどうか調べる。
             * @return リンクが'mailto:'スキームによる参照ならtrue。
             */
            public boolean isMailto() {
                // Case-sensitive prefix test on the value getUri returns, so "MAILTO:a" gives
                // false.
                return getUri().startsWith("mailto:");
            }

            /**
             * リンクが'tel:'スキームによる参照かどうか調べる。
             * @return リンクが'tel:'スキームによる参照ならtrue。
             */
            public boolean isTel() {
                // Same case-sensitive prefix test as isMailto, for the "tel:" scheme.
                return getUri().startsWith("tel:");
            }

            /**
             * リンク先ごとの各テーブルを設定する。
             * @param tables 各種テーブル。
             */
            public void setTables(MeCLTables tables) {
                // Copies all six values out and keeps no reference to the argument. A null
                // argument throws NullPointerException at the first call.
                viewerSetting = tables.getViewerSetting();
                formSetting = tables.getFormSetting();
                compSetting = tables.getCompSetting();
                paragStyle = tables.getParagStyle();
                charStyle = tables.getCharStyle();
                font = tables.getFont();
            }

            /**
             * リンクで参照しているURIを設定する。
             * @param uri リンクで参照しているURI。
             */
            public void setUri(String uri) {
                this.uri = uri;
            }

            /**
             * リンクの参照先の種類を設定する。
             * @param type リンクの参照先の種類。
             */
            public void setType(int type) {
                this.type = type;
            }

            /**
             * 文字列表現を取得する。
             * @return 文字列表現。
             */
            public String toString() {
                // Prints the URI under the label id and reports only the number of ranges.
                return "{ id=" + this.getUri() + ", type=" + this.getType() +
                       ", rangeList.size=" + this.getRanges().size() + " }";
            }
        }

        private String           id    = null;
        /**
         * Links in insertion order. getLinks returns this list live, and getLinksOfType and
         * hasSpecialLink scan it in order.
         */
        private ArrayList<Link>  links = new ArrayList<Link>();

        /**
         * 目次などのリンク情報を追加する。
         * @param link 目次などのリンク情報。
         */
        public void addLink(Link link) {
            links.add(link);
        }

        /**
         * オブジェクトのコピーを作成する。
         * @return 作成されたオブジェクト。
         */
        public LinkGroup clone() {
            LinkGroup clone = null;

            try {
                // Object.clone copies the links reference, so the clone and the original share one
                // list and the same Link objects.
                clone = (LinkGroup) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }

            return clone;
        }

        /**
         * 識別子を取得する。
         * @return 識別子。
         */
        public String getId() {
            return StringUtils.nullToEmpty(id);
        }

        /**
         * 目次などのリンク情報を取得する。
         * @return 目次などのリンク情報。
         */
        public ArrayList<Link> getLinks() {
            return links;
        }

        /**
         * 指定の種類の目次などのリンク情報を取得する。
         * @param type 目次などの種類。
         * @return 目次などのリンク情報。
         */
        public ArrayList<Link> getLinksOfType(int type) {
            // The local list shadows the field, which is why the loop reads this.links. A new list
            // is built on each call, so callers may change it freely, but it holds the same Link
            // objects.
            ArrayList<Link> links = new ArrayList<Link>();

            int l = this.links.size();
            for (int i = 0; i < l; i++) {
                Link link = this.links.get(i);
                // Keeps matching links in their stored order. Example: with types 1, 2, 1 and type
                // 1, the result holds the first and third links. With no match it is empty.
                if (link.getType() != type) {
                    continue;
                }

                links.add(link);
            }

            return links;
        }

        /**
         * 種類が1282のリンクを含んでいるかどうか調べる。
         * @return 含んでいるならtrue。
         */
        public boolean hasSpecialLink() {
            boolean specialLink = false;

            Iterator<Link> i = links.iterator();
            while (i.hasNext()) {
                Link link = i.next();
                // Stops at the first link whose type equals 1282. An empty group gives false.
                if (link.getType() == 1282) {
                    specialLink = true;
                    break;
                }
            }

            return specialLink;
        }

        /**
         * 識別子を設定する。
         * @param id 識別子。
         */
        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * 文書のスタイル情報。
     */
    public static class DocumentStyle implements Serializable, Cloneable {
        /**
         * type starts as "unknown" and the table strings start empty; each setter stores its
         * argument as given.
         */
        private String type  = "unknown";
        private String viewerSetting = "";
        private String formSetting = "";
        private String compSetting = "";
        private String paragStyle = "";
        private String charStyle = "";
        private String font = "";

        /**
         * オブジェクトのコピーを作成する。
         * @return 作成されたオブジェクト。
         */
        public DocumentStyle clone() {
            try {
                return (DocumentStyle) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * MeCLテーブル群を取得する。
         * @return MeCLテーブル群。
         */
        public MeCLTables getTables() {
            // New object on every call, filled from all six strings including the font.
            MeCLTables tables = new MeCLTables();
            tables.setViewerSetting(viewerSetting);
            tables.setFormSetting(formSetting);
            tables.setCompSetting(compSetting);
            tables.setParagStyle(paragStyle);
            tables.setCharStyle(charStyle);
            tables.setFont(font);

            return tables;
        }

        /**
         * MeCLテーブル群を取得する。(フォントテーブルを含まない)
         * @return MeCLテーブル群。
         */
        public MeCLTables getTablesWithoutFont() {
            // Same as getTables except that setFont is never called, so the result carries
            // whatever font value a new MeCLTables holds, not this style's font.
            MeCLTables tables = new MeCLTables();
            tables.setViewerSetting(viewerSetting);
            tables.setFormSetting(formSetting);
            tables.setCompSetting(compSetting);
            tables.setParagStyle(paragStyle);
            tables.setCharStyle(charStyle);

            return tables;
        }

        /**
         * 種類を取得する。
         * @return 種類。
         */
        public String getType() {
            return StringUtils.nullToEmpty(type);
        }

        /**
         * 文字スタイルテーブルを設定します。
         * @param buff 文字スタイルテーブル
         */
        public void setCharStyle(String buff) {
            this.charStyle = buff;
        }

        /**
         * コンポーネント設定ファイルを設定します。
         * @param buff コンポーネント設定ファイル
         */
        public void setCompSetting(String buff) {
            this.compSetting = buff;
        }

        /**
         * フォントテーブルを設定します。
         * @param buff フォントテーブル
         */
        public void setFont(String buff) {
            this.font = buff;
        }

        /**
         * フォーム設定ファイルを設定します。
         * @param buff フォーム設定ファイル
         */
        public void setFormSetting(String buff) {
            this.formSetting = buff;
        }

        /**
         * 段落スタイルテーブルを設定します。
         * @param buff 段落スタイルテーブル
         */
        public void setParagStyle(String buff) {
            this.paragStyle = buff;
        }

        /**
         * 種類を設定する。
         * @param type 種類。
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * ビューア設定ファイルを設定します。
         * @param buff ビューア設定ファイル
         */
        public void setViewerSetting(String buff) {
            this.viewerSetting = buff;
        }

        /**
         * 文字列表現を取得する。
         * @return 文字列表現。
         */
        public String toString() {
            // Goes through getTables, so the printed tables include the font.
            return "{ type=" + this.getType() +
                   ", meclTables=" + this.getTables()+ " }";
        }
    }

    /**
     * リージョン情報。
     */
    public static class MetaEntry implements Serializable, Cloneable {
        /**
         * id, value and valueEnd start null and type starts as "unknown". value and valueEnd are
         * stored separately, with no check on their order or format.
         */
        private String id       = null;
        private String type     = "unknown";
        private String value    = null;
        private String valueEnd = null;

        /**
         * オブジェクトのコピーを作成する。
         * @return 作成されたオブジェクト。
         */
        public MetaEntry clone() {
            try {
                // Every field is a String, so the copy is independent of the original.
                return (MetaEntry) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * 識別子を取得する。
         * @return 識別子。
         */
        public String getId() {
            return StringUtils.nullToEmpty(id);
        }

        /**
         * 種類を取得する。
         * @return 種類。
         */
        public String getType() {
            return StringUtils.nullToEmpty(type);
        }

        /**
         * 値を取得する。
         * @return 値。
         */
        public String getValue() {
            return StringUtils.nullToEmpty(value);
        }

        /**
         * 終了値を取得する。
         * @return 終了値。
         */
        public String getValueEnd() {
            return StringUtils.nullToEmpty(valueEnd);
        }

        /**
         * 識別子を設定する。
         * @param id 識別子。
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * 種類を設定する。
         * @param type 種類。
         */
        public void setType(String type) {
            this.type = type;
        }

        /**
         * 値を設定する。
         * @param value 値。
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * 終了値を設定する。
         * @param valueEnd 終了値。
         */
        public void setValueEnd(String valueEnd) {
            this.valueEnd = valueEnd;
        }

        /**
         * 文字列表現を取得する。
         * @return 文字列表現。
         */
        public String toString() {
            return "{ id=" + this.getId() + ", type=" + this.getType() +
                   ", value=" + this.getValue() + ", valueEnd=" + this.getValueEnd() + " }";
        }
    }

    /**
     * style starts as a new DocumentStyle and is replaced whole by setStyle. groups has no put
     * method here and is filled through the live map getGroups returns.
     */
    private DocumentStyle style = new DocumentStyle();
    private LinkedHashMap<String, LinkGroup> groups = new LinkedHashMap<String, LinkGroup>();

    /**
     * リンクグループのハッシュマップを取得する。
     * @return リンクグループのハッシュマップ。
     */
    public LinkedHashMap<String, LinkGroup> getGroups() {
        return groups;
    }

    /**
     * 文書のスタイル情報を取得する。
     * @return 文書のスタイル情報。
     */
    public DocumentStyle getStyle() {
        return style;
    }

    /**
     * 文書のスタイル情報を設定する。
     * @param style 文書のスタイル情報。
     */
    public void setStyle(DocumentStyle style) {
        // Stores the reference as given, including null, after which getStyle returns null.
        this.style = style;
    }
}
