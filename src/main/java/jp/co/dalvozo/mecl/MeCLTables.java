/*
 * Holds the file names of six MeCL tables, each a string with its own getter and setter, and can
 * be cloned so one set of names is changed without touching another.
 */
package jp.co.dalvozo.mecl;

import java.io.Serializable;

/**
 * The six MeCL table files an issue names in its descriptor (`<tables>`): viewer, form and
 * composition settings, paragraph and character styles, and fonts.
 */
public class MeCLTables implements Cloneable, Serializable {
    /**
     * Each name starts as the empty string rather than null, so a table left unset reads back as
     * empty.
     */
    private String viewerSetting = "";
    private String formSetting = "";
    private String compSetting = "";
    private String paragStyle = "";
    private String charStyle = "";
    private String font = "";

    public String getViewerSetting() {
        return viewerSetting;
    }

    public void setViewerSetting(String viewerSetting) {
        this.viewerSetting = viewerSetting;
    }

    public String getFormSetting() {
        return formSetting;
    }

    public void setFormSetting(String formSetting) {
        this.formSetting = formSetting;
    }

    public String getCompSetting() {
        return compSetting;
    }

    public void setCompSetting(String compSetting) {
        this.compSetting = compSetting;
    }

    public String getParagStyle() {
        return paragStyle;
    }

    public void setParagStyle(String paragStyle) {
        this.paragStyle = paragStyle;
    }

    public String getCharStyle() {
        return charStyle;
    }

    public void setCharStyle(String charStyle) {
        this.charStyle = charStyle;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    @Override
    public MeCLTables clone() {
        try {
            // super.clone copies each String reference; Strings cannot change, so a setter on the
            // copy leaves the original alone.
            return (MeCLTables) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable and Object.clone only throws for
            // classes that do not.
            throw new AssertionError(e);
        }
    }
}
