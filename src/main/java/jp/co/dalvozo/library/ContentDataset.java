package jp.co.dalvozo.library;

import java.io.Serializable;

/**
 * The issue a viewer opens: its id, where its files come from (a base URL or a file:// zip),
 * its book home on this device, title, language and encryption type.
 */
public class ContentDataset implements Serializable {
    final String contentId;
    final String url;
    final String bookDir;
    final String title;
    final String language;
    int encryptType;
    String fileList = "filelist.json";
    String descriptor = "issue.xml";
    String strings = "strings.xml";
    String cover = "";
    final boolean trial;

    public ContentDataset(String contentId, String url, String bookDir, String title, String language, boolean trial) {
        this.contentId = contentId;
        this.url = url;
        this.bookDir = bookDir;
        this.title = title;
        this.language = language;
        this.trial = trial;
    }
}
