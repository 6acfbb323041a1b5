/*
 * Holds a comic's catalogue data: language settings, a cover source, titles, volume and number,
 * publisher, genres, rating, a description, ids, and three per-language maps. Scalar strings are
 * null until set and are returned through StringUtils.nullToEmpty, while object fields start as
 * empty instances that callers fill in place. The per-language put methods merge into any existing
 * entry for the key rather than replacing it. The nested types are inner classes, so each one
 * belongs to an enclosing ComicMetadata, and clone copies only references.
 */
package app.book;

import app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ComicMetadata extends BaseMetadata implements Cloneable {
    private String primaryLanguage;
    private String languages;
    private CoverSource cover;
    private LocalizedName coverDate;
    private LocalizedName title;
    private String volume;
    private String number;

    private LocalizedName publisher;
    private LocalizedName author2;
    private String keyword;
    private String publicationName;
    private String genre1;
    private String genre2;
    private String rating;
    private String titleCover;

    private Description description;
    private String userId;
    private String trialPageId;

    private boolean mccomicNewsstand;
    /**
     * Language key to name-and-ruby pair; entries are created on the first putLocalizedName or
     * putLocalizedRuby for a key.
     */
    private Map<String, LocalizedName> localizedNames;
    /**
     * Language key to display name; putLanguageName simply overwrites any earlier value for the
     * key.
     */
    private Map<String, String> languageNames;
    /**
     * Language key to notice-and-details pair; entries are created on the first
     * putDescriptionDetails or putDescriptionNotice for a key.
     */
    private Map<String, Description> localizedDescriptions;

    /**
     * Because no setters replace the object fields, getCover, getPublisher and getDescription
     * return the instances made here, never null, and callers edit them in place.
     */
    public ComicMetadata() {
        super();
        primaryLanguage = null;
        languages = null;
        cover = new CoverSource();
        coverDate = new LocalizedName();
        title = new LocalizedName();
        volume = null;
        number = null;
        publisher = new LocalizedName();
        author2 = new LocalizedName();
        keyword = null;
        publicationName = null;
        genre1 = null;
        genre2 = null;
        rating = null;
        titleCover = null;
        description = new Description();
        userId = null;
        trialPageId = null;
        mccomicNewsstand = false;
        localizedNames = new HashMap<String, LocalizedName>();
        languageNames = new HashMap<String, String>();
        localizedDescriptions = new HashMap<String, Description>();
    }

    public void setCoverDate(String t) {
        this.titleCover = t;
    }

    /**
     * Read-modify-write: it fetches the stored Description for the key, or a new empty one, sets
     * only the details, then stores it back, so a notice set earlier for the same key survives.
     * For example, putDescriptionNotice("en", "n") followed by putDescriptionDetails("en", "d")
     * leaves a single entry that holds both.
     */
    public void putDescriptionDetails(String key, String details) {
        Description desc = getDescriptionByLanguage(key);
        desc.setDetails(details);
        localizedDescriptions.put(key, desc);
    }

    /**
     * Mirror of putDescriptionDetails for the notice field; details set earlier for the key are
     * kept.
     */
    public void putDescriptionNotice(String key, String notice) {
        Description desc = getDescriptionByLanguage(key);
        desc.setNotice(notice);
        localizedDescriptions.put(key, desc);
    }

    public void setGenre1(String g) {
        this.genre1 = g;
    }

    public void setGenre2(String g) {
        this.genre2 = g;
    }

    public void setKeyword(String k) {
        this.keyword = k;
    }

    public void putLanguageName(String key, String name) {
        languageNames.put(key, name);
    }

    public void setLanguages(String l) {
        this.languages = l;
    }

    public void setMccomicNewsstand(boolean u) {
        this.mccomicNewsstand = u;
    }

    public void setNumber(String n) {
        this.number = n;
    }

    public void setPrimaryLanguage(String p) {
        this.primaryLanguage = p;
    }

    public void setPublicationName(String p) {
        this.publicationName = p;
    }

    public void setRating(String r) {
        this.rating = r;
    }

    /**
     * Uses the same merge as the description puts: the ruby of an existing entry is kept and only
     * its name changes.
     */
    public void putLocalizedName(String key, String name) {
        LocalizedName localizedName = getLocalizedName(key);
        localizedName.setName(name);
        localizedNames.put(key, localizedName);
    }

    public void putLocalizedRuby(String key, String ruby) {
        LocalizedName localizedName = getLocalizedName(key);
        localizedName.setRuby(ruby);
        localizedNames.put(key, localizedName);
    }

    public void setTrialPageId(String t) {
        this.trialPageId = t;
    }

    public void setUserId(String u) {
        this.userId = u;
    }

    public void setVolume(String v) {
        this.volume = v;
    }

    /**
     * The copy shares the cover, the name and description objects and all three maps, so
     * putLocalizedName or putLanguageName on either instance changes both.
     */
    @Override
    public ComicMetadata clone() {
        try {
            // note Cloneable/.clone() is unable to deep copy
            return (ComicMetadata) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public LocalizedName getAuthor() {
        return author2;
    }

    public CoverSource getCover() {
        return cover;
    }

    public String getCoverDate() {
        return StringUtils.nullToEmpty(titleCover);
    }

    public LocalizedName getTitle() {
        return coverDate;
    }

    public LocalizedName getTitle2() {
        return title;
    }

    public String getVolume() {
        return StringUtils.nullToEmpty(volume);
    }

    public String getNumber() {
        return StringUtils.nullToEmpty(number);
    }

    public LocalizedName getPublisher() {
        return publisher;
    }

    public String getKeyword() {
        return StringUtils.nullToEmpty(keyword);
    }

    public String getPublicationName() {
        return StringUtils.nullToEmpty(publicationName);
    }

    public String getGenre1() {
        return StringUtils.nullToEmpty(genre1);
    }

    public String getGenre2() {
        return StringUtils.nullToEmpty(genre2);
    }

    public String getRating() {
        return StringUtils.nullToEmpty(rating);
    }

    public String getLanguages() {
        return StringUtils.nullToEmpty(languages);
    }

    public String getPrimaryLanguage() {
        return StringUtils.nullToEmpty(primaryLanguage);
    }

    public String getTrialPageId() {
        return StringUtils.nullToEmpty(trialPageId);
    }

    public String getUserId() {
        return StringUtils.nullToEmpty(userId);
    }

    public boolean isMccomicNewsstand() {
        return mccomicNewsstand;
    }

    /**
     * Returns the stored object when the key is present, so setting fields on it edits the map
     * entry. For an absent key it returns a new LocalizedName that is not stored anywhere, so
     * changes to it never reach the map.
     */
    public LocalizedName getLocalizedName(String key) {
        return (localizedNames.containsKey(key) ? localizedNames.get(key) : new LocalizedName());
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Same contract as getLocalizedName, applied to the descriptions map.
     */
    public Description getDescriptionByLanguage(String key) {
        return (localizedDescriptions.containsKey(key) ? localizedDescriptions.get(key) : new Description());
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString; none of the three per-language maps
        // appear in the output.
        return "{ "
                + "primaryLanguage=" + getPrimaryLanguage()
                + ", languages=" + getLanguages()
                + ", cover=" + getCover()
                + ", title=" + getTitle()
                + ", title2=" + getTitle2()
                + ", volume=" + getVolume()
                + ", number=" + getNumber()
                + ", publisher=" + getPublisher()
                + ", author=" + getAuthor()
                + ", keyword=" + getKeyword()
                + ", publicationName=" + getPublicationName()
                + ", genre1=" + getGenre1()
                + ", genre2=" + getGenre2()
                + ", rating=" + getRating()
                + ", coverDate=" + getCoverDate()
                + ", description=" + getDescription()
                + ", userId=" + getUserId()
                + ", trialPageId=" + getTrialPageId()
                + ", mccomicNewsstand=" + isMccomicNewsstand()
                + " }";
    }

    /**
     * Inner, non-static class, so each CoverSource holds its enclosing ComicMetadata and can only
     * be created through one; type starts as "unknown" and src as null.
     */
    public class CoverSource {
        private String src;
        private String type;

        public CoverSource() {
            src = null;
            type = "unknown";
        }

        public String getSrc() {
            return StringUtils.nullToEmpty(src);
        }

        public String getType() {
            return StringUtils.nullToEmpty(type);
        }

        public void setSrc(String s) {
            src = s;
        }

        public void setType(String t) {
            type = t;
        }

        @Override
        public String toString() {
            return "{ "
                    + "src=" + getSrc()
                    + ", type=" + getType()
                    + " }";
        }
    }

    /**
     * Name and ruby strings, both null until set, with getters routed through nullToEmpty; it is
     * used both for single fields and as the value type of the per-language name map.
     */
    public class LocalizedName {
        private String name;
        private String ruby;

        public LocalizedName() {
            name = null;
            ruby = null;
        }

        public String getName() {
            return StringUtils.nullToEmpty(name);
        }

        public String getRuby() {
            return StringUtils.nullToEmpty(ruby);
        }

        public void setName(String n) {
            name = n;
        }

        public void setRuby(String r) {
            ruby = r;
        }

        @Override
        public String toString() {
            return "{ "
                    + "name=" + getName()
                    + ", ruby=" + getRuby()
                    + " }";
        }
    }

    /**
     * Notice and details pair, used both for the default description and for the per-language
     * entries that the put methods merge into.
     */
    public class Description {
        private String notice;
        private String details;

        public Description() {
            notice = null;
            details = null;
        }

        public String getDetails() {
            return StringUtils.nullToEmpty(details);
        }

        public String getNotice() {
            return StringUtils.nullToEmpty(notice);
        }

        public void setDetails(String d) {
            details = d;
        }

        public void setNotice(String n) {
            notice = n;
        }

        @Override
        public String toString() {
            return "{ "
                    + "notice=" + getNotice()
                    + ", details=" + getDetails()
                    + " }";
        }
    }
}
