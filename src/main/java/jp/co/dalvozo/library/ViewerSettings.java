package jp.co.dalvozo.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * Class for easily editing preferences and settings.
 * This class provides all communication with preferences and settings files. If
 * there are new settings to be saved, they may be added here.
 */
public class ViewerSettings {
    /**
     * Preference file name passed to getSharedPreferences; every key below is read from and
     * written to this one file.
     */
    private static final String prefsName = null;
    private static final String defaultTweetMortweetId = null;
    private static final String defaultTweetScreenName = null;
    private static final String defaultTweetAvatarUrl = null;
    /**
     * Static, but filled only by the constructor from the resource, so restoreDefaults relies on
     * the instance having been built first.
     */
    private static int defaultCharSize;
    private static ViewerSettings instance = null;

    // Preferences
    private SharedPreferences prefs;
    /**
     * One editor is shared by every setter. A commit writes all puts pending on it, including puts
     * from other setters that were not committed yet.
     */
    private SharedPreferences.Editor editor;

    // Tutorial settings
    private boolean tutorialStartUp;
    private boolean tutorialEdit;
    private boolean tutorialTweet;

    // General tab settings
    private int textMode;
    private int charSize;
    private boolean fontDownloadSettingsEnabled;

    // Composition settings
    private boolean compositionSettingsEnabled;
    private int compositionDirection;
    private int compositionRuby;
    private int compositionLineSpacing;
    private int compositionCharSpacing;
    private int compositionColorType;
    private int compositionCharColor;
    private int compositionBackColor;
    private int floatAlpha;
    private int floatPosition;
    private boolean turningPageOnTapEnabled;
    private boolean displayTapArea;
    private boolean verticalScrollEnabled = false;

    // Speech settings
    private float speechPlaybackRate;
    private int speechSpeaker;

    private boolean speechHighlightEnabled;

    // Audio Tracks settings
    private boolean audioIsLooping;
    private int audioReplaySec; // replay seconds
    private float audioPlaybackRate;

    // Tweet settings
    private boolean tweetEnabled;
    private String tweetMortweetId;
    private String tweetScreenName;
    private String tweetAvatarUrl;

    // QuickView settings
    private boolean quickViewEnabled;
    private boolean speechViewerAutoPlayEnabled;
    private boolean fontSettingsEnabled;

    /**
     * Singleton constructor
     * @param context Caller's context
     */
    private ViewerSettings(Context context){
        // Grab preferences and load them into storage
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Load tutorials
        tutorialStartUp = prefs.getBoolean("TutorialStartUp".toUpperCase(), false);
        tutorialEdit = prefs.getBoolean("TutorialEdit".toUpperCase(), false);
        tutorialTweet = prefs.getBoolean("TutorialTweet".toUpperCase(), false);

        // Load general tab settings
        textMode = prefs.getInt("TextMode".toUpperCase(), 1);
        // Sets the shared static default before it is used as the fallback for charSize and later
        // by restoreDefaults.
        defaultCharSize = context.getResources().getInteger(IntegerResources.defaultCharSize);
        charSize = prefs.getInt("CharSize".toUpperCase(), defaultCharSize);
        // The stored key keeps its "m" prefix, giving "MFONTDOWNLOADSETTINGSENABLED". It must
        // match the one used in setFontDownloadSettingsEnabled.
        fontDownloadSettingsEnabled = prefs.getBoolean("mFontDownloadSettingsEnabled".toUpperCase(), true);

        // Load composition settings
        compositionSettingsEnabled = prefs.getBoolean("CompositionSettingsEnabled".toUpperCase(), false);
        compositionDirection = prefs.getInt("CompositionDirection".toUpperCase(), 0);
        compositionRuby = prefs.getInt("CompositionRuby".toUpperCase(), 1);
        compositionLineSpacing = prefs.getInt("CompositionLineSpacing".toUpperCase(), 0);
        compositionCharSpacing = prefs.getInt("CompositionCharSpacing".toUpperCase(), 0);
        compositionColorType = prefs.getInt("CompositionColorType".toUpperCase(), 0);
        // Defaults are opaque black text on an opaque white background.
        compositionCharColor = prefs.getInt("CompositionCharColor".toUpperCase(), Color.argb(255, 0, 0, 0));
        compositionBackColor = prefs.getInt("CompositionBackColor".toUpperCase(), Color.argb(255, 255, 255, 255));
        // Percentage from 0 to 100, not a 0-255 alpha. getFloatColor scales it.
        floatAlpha = prefs.getInt("FloatAlpha".toUpperCase(), 95);
        floatPosition = prefs.getInt("FloatPosition".toUpperCase(), 0);
        turningPageOnTapEnabled = prefs.getBoolean("TurningPageOnTapEnabled".toUpperCase(), false);
        displayTapArea = prefs.getBoolean("DisplayTapArea".toUpperCase(), true);

        // Load Speech Viewer settings
        speechPlaybackRate = prefs.getFloat("SpeechPlaybackRate".toUpperCase(), 0.0f);
        speechSpeaker = prefs.getInt("SpeechSpeaker".toUpperCase(), -1);
        speechHighlightEnabled = prefs.getBoolean("SpeechHighlightEnabled".toUpperCase(), false);

        // Load Audio Tracks settings
        audioIsLooping = prefs.getBoolean("AudioIsLooping".toUpperCase(), false);
        audioReplaySec = prefs.getInt("AudioReplaySec".toUpperCase(), 3);
        audioPlaybackRate = prefs.getFloat("AudioPlaybackRate".toUpperCase(), 1.0f);

        // Load Tweet settings
        tweetEnabled = prefs.getBoolean("TweetEnabled".toUpperCase(), true);
        // Tweet and QuickView keys are used as written, without upper-casing. Their setters and
        // resetTweet use the same mixed-case keys.
        tweetMortweetId = prefs.getString("TweetMortweetId", defaultTweetMortweetId);
        tweetScreenName = prefs.getString("TweetScreenName", defaultTweetScreenName);
        tweetAvatarUrl = prefs.getString("TweetAvatarUrl", defaultTweetAvatarUrl);

        // Load QuickView settings
        quickViewEnabled = prefs.getBoolean("QuickViewEnabled", true);
        speechViewerAutoPlayEnabled = prefs.getBoolean("SpeechViewerAutoPlayEnabled", true);
        fontSettingsEnabled = prefs.getBoolean("FontSettingsEnabled", false);
        verticalScrollEnabled = prefs.getBoolean("VerticalScrollEnabled".toUpperCase(), false);
    }

    /**
     * Return the ViewerSettings instance. If a settings instance does not already exist, an object will be created.
     * This class maintains a singleton pattern and will ensure that there can only be one instance of ViewerSettings at
     * any given time.
     *
     * @param context The caller's context
     * @return The ViewerSettings instance
     */
    public static synchronized ViewerSettings getInstance(Context context){
        if (instance == null){
            instance = new ViewerSettings(context);
        }
        return instance;
    }

    /**
     * Set whether or not to display furigana.
     * @param compositionRuby 1 if displaying furigana, otherwise 0
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    private void setCompositionRuby(int compositionRuby, boolean saveAtOnce) {
        this.compositionRuby = compositionRuby;
        if(saveAtOnce) {
            editor.putInt("CompositionRuby".toUpperCase(), this.compositionRuby);
            // commit writes synchronously and also flushes any puts left pending on the shared
            // editor.
            editor.commit();
        }
    }

    /**
     * Return value for the default shade ratio.
     * @return The default shade ratio
     */
    public static float getDefaultShadeRatio() {
        return 0.4f;
    }

    /**
     * Return value for the minimum ratio.
     * @return The minimum ratio
     */
    public static float getMinimumRatio() {
        return 0.0f;
    }

    /**
     * Return value for the maximum ratio.
     * @return The maximum ratio
     */
    public static float getMaximumRatio() {
        return 0.9f;
    }

    /**
     * Return value for the middle ratio.
     * @return The middle ratio
     */
    public static float getMiddleRatio() {
        return 0.5f;
    }

    /**
     * Return the line spacing composure.
     * @return The line spacing composure
     */
    public int getCompositionLineSpacing() {
        return compositionLineSpacing;
    }

    /**
     * Set the location of the floating box.
     * @param floatPosition (0 -7)
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setFloatPosition(int floatPosition, boolean saveAtOnce) {
        this.floatPosition = floatPosition;
        if(saveAtOnce) {
            editor.putInt("FloatPosition".toUpperCase(), this.floatPosition);
            editor.commit();
        }
    }

    /**
     * Return whether or not to display furigana.
     * @return 1 if enabled, else 0
     */
    public int getCompositionRuby() {
        return compositionRuby;
    }

    /**
     * Save the default-in-content font setting.
     *
     * @param iconIsOn 1 if true, 0 if false
     */
    public void setFontDefaultInContent(int iconIsOn) {
        editor.putInt("KEY_FONT_DEFAULT_IN_CONTENT", iconIsOn);
        editor.commit();
    }

    /**
     * Return the adjusted character spacing.
     * @return The adjusted character spacing
     */
    public int getAdjustedCharSpacing() {
        // Offsets the stored spacing by 10, e.g. 0 gives 10 and -3 gives 7.
        return getCompositionCharSpacing() + 0 + 10;
    }

    /**
     * Set a new font identifier.
     *
     * @param fontPath The new font indentifier
     */
    public void setFontSelected(String fontPath) {
        // Written at once with no in-memory copy. getFontSelected returns "" when nothing has been
        // stored.
        editor.putString("KEY_FONT_SELECTED", fontPath);
        editor.commit();
    }

    /**
     * Get the value of the float box opacity.
     * Value is percentage of opacity (0-100).
     * @return The float box opacity
     */
    public int getFloatAlpha() {
        return floatAlpha;
    }

    /**
     * Set the playback rate of speech playback.
     * @param speechPlaybackRate The playback rate
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setSpeechPlaybackRate(float speechPlaybackRate, boolean saveAtOnce) {
        this.speechPlaybackRate = speechPlaybackRate;
        if(saveAtOnce) {
            editor.putFloat("SpeechPlaybackRate".toUpperCase(), this.speechPlaybackRate);
            editor.commit();
        }
    }

    /**
     * Get the float box color (white with the float box opacity).
     * @return The float box color
     */
    public int getFloatColor() {
        // Scales the 0-100 percentage to 0-255 with integer division, e.g. 95 * 255 / 100 = 242.
        // The colour is white.
        return Color.argb(getFloatAlpha() * (255) / 100, 255, 255, 255);
    }

    /**
     * Set speech speaker setting.
     * @param speechSpeaker The speech speaker setting
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setSpeechSpeaker(int speechSpeaker, boolean saveAtOnce) {
        this.speechSpeaker = speechSpeaker;
        if(saveAtOnce) {
            editor.putInt("SpeechSpeaker".toUpperCase(), this.speechSpeaker);
            editor.commit();
        }
    }

    /**
     * Return the location to display the floating box.
     * @return The float box location
     */
    public int getFloatPosition() {
        return floatPosition;
    }

    /**
     * Set the user's preferred text mode.
     * @param textMode The text mode
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setTextMode(int textMode, boolean saveAtOnce) {
        this.textMode = textMode;
        if (saveAtOnce) {
            editor.putInt("TextMode".toUpperCase(), this.textMode);
            editor.commit();
        }
    }

    /**
     * Return the location to display the floating box for the specified position.
     * The position name is only used when the stored float position is 0.
     * @param position The position
     * @return The float box location
     */
    public int getFloatPositionFor(String position) {
        int floatPosition = this.getFloatPosition();
        // A stored 0 means no fixed position, so the name decides. An unlisted name leaves the
        // result at 0. A null name throws NullPointerException here, because switch on a String
        // dereferences it.
        if (this.floatPosition == 0) {
            switch (position) {
                case "popup":
                    floatPosition = 1;
                    break;
                case "inline":
                    floatPosition = 2;
                    break;
                case "center":
                    floatPosition = 3;
                    break;
                case "upper":
                // "upper"/"top" and "lower"/"bottom" are synonyms for the same slot.
                case "top":
                    floatPosition = 4;
                    break;
                case "lower":
                case "bottom":
                    floatPosition = 5;
                    break;
                case "left":
                    floatPosition = 6;
                    break;
                case "right":
                    floatPosition = 7;
                    break;
            }
        }
        return floatPosition;
    }

    /**
     * Sets Tutorial Preference
     * @param tutorialEdit Whether or not to enable tutorial
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setTutorialEdit(boolean tutorialEdit, boolean saveAtOnce) {
        this.tutorialEdit = tutorialEdit;
        if(saveAtOnce) {
            editor.putBoolean("TutorialEdit".toUpperCase(), tutorialEdit);
            editor.commit();
        }
    }

    /**
     * Return the composition background color.
     * @return The composition background color
     */
    public int getCompositionBackgroundColor() {
        // Type 1 is black and type 2 is custom. Any other value, including 0, falls to white. Each
        // case takes its alpha from the float opacity, not from a stored colour.
        switch (this.getCompositionColorType()) {
            default:
                return Color.argb(this.getFloatAlpha() * (255) / 100, 255, 255, 255);
            case 1:
                return Color.argb(this.getFloatAlpha() * (255) / 100, 0, 0, 0);
            case 2:
                // Keeps only the RGB bytes of the custom colour and drops its own alpha, e.g.
                // 0xFF336699 at 95% gives argb(242, 0x33, 0x66, 0x99).
                return Color.argb(this.getFloatAlpha() * (255) / 100, (this.getCompositionBackColor() >> 16) & 0xff, (this.getCompositionBackColor() >> 8) & 0xff, this.getCompositionBackColor() & 0xff);
        }
    }

    /**
     * Sets whether or not to start up tutorial
     * @param tutorialStartUp Whether or not to enable StartUp tutorial
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setTutorialStartUp(boolean tutorialStartUp, boolean saveAtOnce) {
        this.tutorialStartUp = tutorialStartUp;
        if(saveAtOnce) {
            editor.putBoolean("TutorialStartUp".toUpperCase(), tutorialStartUp);
            editor.commit();
        }
    }

    /**
     * Whether the font icon is on or off.
     *
     * @return 1 if on, 0 if off
     */
    public int getFontDefaultInContent() {
        // Reads preferences directly, so a value written by setFontDefaultInContent is seen at
        // once.
        return prefs.getInt("KEY_FONT_DEFAULT_IN_CONTENT", 0);
    }

    /**
     * Sets whether or not to enable Tweet tutorial
     * @param tutorialTweet Whether or not to enable Tweet tutorial
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setTutorialTweet(boolean tutorialTweet, boolean saveAtOnce) {
        this.tutorialTweet = tutorialTweet;
        if(saveAtOnce) {
            editor.putBoolean("TutorialTweet".toUpperCase(), tutorialTweet);
            editor.commit();
        }
    }

    /**
     * Set user's avatar URL.
     * @param tweetAvatarUrl The user's avatar URL
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setTweetAvatarUrl(String tweetAvatarUrl, boolean saveAtOnce) {
        this.tweetAvatarUrl = tweetAvatarUrl;
        if(saveAtOnce) {
            // Per SharedPreferences, putting a null string removes the key, so a later load falls
            // back to the null default.
            editor.putString("TweetAvatarUrl", tweetAvatarUrl);
            editor.commit();
        }
    }

    /**
     * Return the selected font identifier.
     *
     * @return The font identifier, or an empty string if none is stored
     */
    public String getFontSelected() {
        // Empty string means no font has been stored.
        return prefs.getString("KEY_FONT_SELECTED", "");
    }

    /**
     * Return the reserved option field.
     * @return False
     */
    public boolean isOptionReserved() {
        return false;
    }

    /**
     * Set the user's mortweet id.
     * @param tweetMortweetId The mortweet id
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setTweetMortweetId(String tweetMortweetId, boolean saveAtOnce) {
        this.tweetMortweetId = tweetMortweetId;
        if(saveAtOnce) {
            editor.putString("TweetMortweetId", tweetMortweetId);
            editor.commit();
        }
    }

    /**
     * Return the playback rate of Speech Viewer.
     */
    public float getSpeechPlaybackRate() {
        return speechPlaybackRate;
    }

    /**
     * Set user's Tweet screen name.
     * @param tweetScreenName The user's Tweet screen name
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setTweetScreenName(String tweetScreenName, boolean saveAtOnce) {
        this.tweetScreenName = tweetScreenName;
        if(saveAtOnce) {
            editor.putString("TweetScreenName", tweetScreenName);
            editor.commit();
        }
    }

    /**
     * Return the user's currently selected speaker.
     */
    public int getSpeechSpeaker() {
        return speechSpeaker;
    }

    /**
     * Reset all stored composition settings back to default settings.
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void resetComposition(boolean saveAtOnce) {
        // Only direction, ruby, line spacing and char spacing are reset. Colour type, colours,
        // float alpha and position are left as they are.
        compositionDirection = 0;
        compositionRuby = 1;
        compositionLineSpacing = 0;
        compositionCharSpacing = 0;
        // With saveAtOnce false, the stored values stay unchanged until some later commit on the
        // shared editor.
        if(saveAtOnce) {
            editor.putInt("CompositionDirection".toUpperCase(), compositionDirection);
            editor.putInt("CompositionRuby".toUpperCase(), compositionRuby);
            editor.putInt("CompositionLineSpacing".toUpperCase(), compositionLineSpacing);
            editor.putInt("CompositionCharSpacing".toUpperCase(), compositionCharSpacing);
            editor.commit();
        }
    }

    /**
     * Return the user's Tweet mortweet id.
     */
    public String getTweetMortweetId() {
        return tweetMortweetId;
    }

    /**
     * Reset all stored Tweet settings back to default settings.
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void resetTweet(boolean saveAtOnce) {
        // The defaults are null, so hasTweetScreenName returns false after this.
        tweetMortweetId = defaultTweetMortweetId;
        tweetScreenName = defaultTweetScreenName;
        tweetAvatarUrl = defaultTweetAvatarUrl;
        if(saveAtOnce) {
            // Writing null for each key removes it from the file, so the next load yields the null
            // defaults.
            editor.putString("TweetMortweetId", tweetMortweetId);
            editor.putString("TweetScreenName", tweetScreenName);
            editor.putString("TweetAvatarUrl", tweetAvatarUrl);
            editor.commit();
        }
    }

    /**
     * Return the user's Tweet screen name.
     * @return The user's Tweet screen name
     */
    public String getTweetScreenName() {
        return tweetScreenName;
    }

    /**
     * Return whether or not the user has their composition color type set to custom color.
     * @return True if user's composition color type is set to custom color, otherwise false
     */
    public boolean isCompositionColorTypeCustom() {
        return this.getCompositionColorType() == 2;
    }

    /**
     * Return whether or not the user's composition direction is horizontal.
     * @return True if user's composition direction is horizontal, otherwise false
     */
    public boolean isCompositionDirectionHorizontal() {
        return this.getCompositionDirection() == 0;
    }

    /**
     * Return whether or not to display tap area.
     * @return True if displaying tap area, otherwise false
     */
    public boolean isDisplayTapArea() {
        return displayTapArea;
    }

    /**
     * True if checked in ON/OFF settings quickview
     * @return True if font settings are enabled, otherwise false
     */
    public boolean isFontSettingsEnabled() {
        return this.fontSettingsEnabled;
    }

    /**
     * Return whether or not the user has any associated screen name.
     * @return True if user has associated screen name, otherwise false
     */
    public boolean hasTweetScreenName() {
        // Both null and "" count as having no screen name.
        return !TextUtils.isEmpty(tweetScreenName);
    }

    /**
     * Return whether or not audio tracks are looping.
     * @return True if audio tracks are looping, otherwise false
     */
    public boolean isAudioLooping() {
        return audioIsLooping;
    }

    /**
     * Return whether or not the user has their composition color type set to black and white.
     * @return True if user's composition color type is set to black and white, otherwise false
     */
    public boolean isCompositionColorTypeBlack() {
        return this.getCompositionColorType() == 1;
    }

    /**
     * Return whether or not the user's text mode is set to first option.
     * @return True if user's text mode is set to first option, otherwise false
     */
    public boolean isTextModeFirst() {
        // textMode loads with a default of 1, so isTextModeSecond is true when nothing is stored.
        return textMode == 0;
    }

    /**
     * Return whether or not the user's text mode is set to second option.
     * @return True if user's text mode is set to second option, otherwise false
     */
    public boolean isTextModeSecond() {
        return textMode == 1;
    }

    /**
     * Return whether or not the user's text mode is set to third option.
     * @return True if user's text mode is set to third option, otherwise false
     */
    public boolean isTextModeThird() {
        return textMode == 2;
    }

    /**
     * Return whether or not ruby (furigana) is enabled.
     * @return True if ruby is enabled, otherwise false
     */
    public boolean isCompositionRubyEnabled() {
        return this.getCompositionRuby() == 1;
    }

    /**
     * Return whether or not composure is available.
     * @return True if composure settings are available, otherwise false
     */
    public boolean isCompositionAvailable() {

        // An empty or null language code is treated as Japanese. Composition needs both Japanese
        // and the enabled flag.
        String languageCode = ReaderSettings.getInstance().getLanguageCode();
        boolean isJapanese = TextUtils.isEmpty(languageCode) || languageCode.equals("ja");

        return isJapanese && this.compositionSettingsEnabled;
    }

    /**
     * Return whether or not the tutorial is enabled.
     * @return True if tutorial is enabled, otherwise false
     */
    public boolean isTutorialEdit() {
        return tutorialEdit;
    }

    /**
     * Return whether or not the font download settings is available.
     * @return True if font download settings are available, otherwise false
     */
    public boolean isFontDownloadSettingsEnabled() {
        return fontDownloadSettingsEnabled;
    }

    /**
     * Return whether or not the startup tutorial is enabled.
     * @return True if startup tutorial is enabled, otherwise false
     */
    public boolean isTutorialStartUp() {
        return tutorialStartUp;
    }

    /**
     * Return whether or not Quick View is enabled.
     * @return True if Quick View is enabled, otherwise false
     */
    /**
     * Where voice data ("Voice") or fonts ("Font") are downloaded from: the given server unless a
     * setting names another.
     */
    public String getServerUrl(String data, String defaultUrl) {
        return prefs.getString((data + "ServerUrl").toUpperCase(), defaultUrl);
    }

    public boolean isQuickViewEnabled() {
        return quickViewEnabled;
    }

    /**
     * Return whether or not the Tweet tutorial is enabled.
     * @return True if Tweet tutorial is enabled, otherwise false
     */
    public boolean isTutorialTweet() {
        return tutorialTweet;
    }

    /**
     * Return whether or not the Speech Viewer highlight is enabled.
     * @return True if the Speech Viewer highlight is enabled, otherwise false
     */
    public boolean isSpeechHighlightEnabled() {
        return speechHighlightEnabled;
    }

    /**
     * Set all stored values to default settings.
     */
    public void restoreDefaults() {
        tutorialStartUp = false;
        tutorialEdit = false;
        tutorialTweet = false;
        textMode = 1;
        // Uses the static default that the constructor loaded from resources.
        charSize = defaultCharSize;
        fontDownloadSettingsEnabled = true;
        compositionSettingsEnabled = false;
        fontSettingsEnabled = false;
        // Passing false keeps this reset in memory, matching the rest of this method.
        this.resetComposition(false);
        compositionColorType = 0;
        compositionCharColor = Color.argb(255, 0, 0, 0);
        compositionBackColor = Color.argb(255, 255, 255, 255);
        floatAlpha = 95;
        floatPosition = 0;
        turningPageOnTapEnabled = false;
        displayTapArea = true;
        verticalScrollEnabled = false;
        speechPlaybackRate = 0.0f;
        speechSpeaker = -1;
        speechHighlightEnabled = false;
        audioIsLooping = false;
        audioReplaySec = 3;
        audioPlaybackRate = 1.0f;
        tweetEnabled = true;
        // Passing false means the tweet keys stay in preferences.
        this.resetTweet(false);
        quickViewEnabled = true;
        speechViewerAutoPlayEnabled = true;
    }

    /**
     * Check if Speech Viewer auto play is enabled.
     * @return True if Speech Viewer auto play is enabled, otherwise false
     */
    public boolean isSpeechViewerAutoPlayEnabled() {
        return speechViewerAutoPlayEnabled;
    }

    /**
     * Set whether or not the AudioViewer is in looping mode.
     * @param audioIsLooping True if enabled in looping mode, otherwise false
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setAudioIsLooping(boolean audioIsLooping, boolean saveAtOnce) {
        this.audioIsLooping = audioIsLooping;
        if(saveAtOnce) {
            editor.putBoolean("AudioIsLooping".toUpperCase(), this.audioIsLooping);
            editor.commit();
        }
    }

    /**
     * Return whether or not page turning on tap is enabled.
     * @return True if turning pages on tap is enabled, otherwise false
     */
    public boolean isTurningPageOnTapEnabled() {
        return turningPageOnTapEnabled;
    }

    /**
     * Sets the audioviewer playback rate
     * @param audioPlaybackRate Set the playback rate of AudioViewer
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setAudioPlaybackRate(float audioPlaybackRate, boolean saveAtOnce) {
        this.audioPlaybackRate = audioPlaybackRate;

        if(saveAtOnce) {
            editor.putFloat("AudioPlaybackRate".toUpperCase(), this.audioPlaybackRate);
            editor.commit();
        }
    }

    /**
     * Return whether or not tweet functionality is enabled.
     * @return True if tweet functionality is enabled, otherwise false
     */
    public boolean isTweetEnabled() {
        return tweetEnabled;
    }

    /**
     * Set the font size for characters.
     * @param charSize The new font size value
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setCharSize(int charSize, boolean saveAtOnce) {
        this.charSize = charSize;
        if (saveAtOnce) {
            editor.putInt("CharSize".toUpperCase(), this.charSize);
            editor.commit();
        }
    }

    /**
     * Set background color of composure settings.
     * @param compositionBackColor New background color
     * @param saveAtOnce if true, value will be saved immediately otherwise value will only be saved to memory.
     */
    public void setCompositionBackColor(int compositionBackColor, boolean saveAtOnce) {
        this.compositionBackColor = compositionBackColor;
        if(saveAtOnce) {
            editor.putInt("CompositionBackColor".toUpperCase(), this.compositionBackColor);
            editor.commit();
        }
    }

    /**
     * Return audio playback rate option (AudioViewer)
     */
    public float getAudioPlaybackRate() {
        return audioPlaybackRate;
    }

    /**
     * Set composure main color.
     * @param color The new character color
     * @param saveAtOnce True is saved to storage, false is stored into memory
     */
    public void setCompositionCharColor(int color, boolean saveAtOnce) {
        this.compositionCharColor = color;
        if(saveAtOnce) {
            editor.putInt("CompositionCharColor".toUpperCase(), this.compositionCharColor);
            editor.commit();
        }
    }

    /**
     * Return the replay seconds of AudioViewer.
     * @return The replay seconds
     */
    public int getAudioReplaySec() {
        return audioReplaySec;
    }

    /**
     * Set composure's character spacing value.
     * @param charSpacing New value
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setCompositionCharSpacing(int charSpacing, boolean saveAtOnce) {
        this.compositionCharSpacing = charSpacing;
        if(saveAtOnce) {
            editor.putInt("CompositionCharSpacing".toUpperCase(), this.compositionCharSpacing);
            editor.commit();
        }
    }

    /**
     * Return the font size for characters.
     * @return The font size value
     */
    public int getCharSize() {
        return charSize;
    }

    /**
     * Set composure's color type.
     * @param compositionColorType The new color type
     * @param saveAtOnce True is saved to storage, false if stored into memory
     */
    public void setCompositionColorType(int compositionColorType, boolean saveAtOnce) {
        this.compositionColorType = compositionColorType;
        if(saveAtOnce) {
            editor.putInt("CompositionColorType".toUpperCase(), this.compositionColorType);
            editor.commit();
        }
    }

    /**
     * Return background color of composure settings.
     */
    public int getCompositionBackColor() {
        return compositionBackColor;
    }

    /**
     * Sets the composure's font orientation.
     * @param compositionDirection Vertical or horizontal
     * @param saveAtOnce if true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setCompositionDirection(int compositionDirection, boolean saveAtOnce) {
        this.compositionDirection = compositionDirection;
        if(saveAtOnce) {
            editor.putInt("CompositionDirection".toUpperCase(), this.compositionDirection);
            editor.commit();
        }
    }

    /**
     * Return main color of composure settings.
     * @return Main Color
     */
    public int getCompositionCharColor() {
        return compositionCharColor;
    }

    /**
     * Set composure's line spacing value.
     * @param compositionLineSpacing The composure's line spacing value
     * @param saveAtOnce True is saved to storage, otherwise false for memory
     */
    public void setCompositionLineSpacing(int compositionLineSpacing, boolean saveAtOnce) {
        this.compositionLineSpacing = compositionLineSpacing;
        if(saveAtOnce) {
            editor.putInt("CompositionLineSpacing".toUpperCase(), this.compositionLineSpacing);
            editor.commit();
        }
    }

    /**
     * Return the composure's character spacing ratio (spacing value / 10).
     * @return The character spacing ratio
     */
    public float getCompositionCharSpacingRatio() {
        // Ratio is spacing / 10, e.g. 0 gives 0.0 and 5 gives 0.5.
        return (getCompositionCharSpacing() + 0) / 10.0f;
    }

    /**
     * Set whether or not ruby is enabled.
     * @param compositionRubyEnabled True if ruby is enabled, otherwise false
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be savd in memory
     */
    public void setCompositionRubyEnabled(boolean compositionRubyEnabled, boolean saveAtOnce) {
        // Ruby is stored as an int: 1 when enabled, 0 otherwise. isCompositionRubyEnabled compares
        // against 1.
        int compositionRuby = compositionRubyEnabled ? 1 : 0;
        this.setCompositionRuby(compositionRuby, saveAtOnce);
    }

    /**
     * Set whether or not to display and enable tap area.
     * @param displayTapArea True if enabled, otherwise false
     * @param saveAtOnce if true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setDisplayTapArea(boolean displayTapArea, boolean saveAtOnce) {
        this.displayTapArea = displayTapArea;
        if(saveAtOnce) {
            editor.putBoolean("DisplayTapArea".toUpperCase(), this.displayTapArea);
            editor.commit();
        }
    }

    /**
     * Return character spacing option value.
     * @return Character spacing option
     */
    public int getCompositionCharSpacing() {
        return compositionCharSpacing;
    }

    /**
     * Set visibility of composition settings tab.
     * @param compositionSettingsEnabled Visible state
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory
     */
    public void setCompositionSettingsEnabled(boolean compositionSettingsEnabled, boolean saveAtOnce) {
        this.compositionSettingsEnabled = compositionSettingsEnabled;
        if(saveAtOnce) {
            editor.putBoolean("CompositionSettingsEnabled".toUpperCase(), this.compositionSettingsEnabled);
            editor.commit();
        }
    }

    /**
     * Return color setting option of composure settings.
     * @return The color type
     */
    public int getCompositionColorType() {
        return compositionColorType;
    }

    /**
     * Set the state for the font download settings.
     * @param fontDownloadSettingsEnabled State for the font download settings
     * @param saveAtOnce Whether immediately save field state or not
     */
    public void setFontDownloadSettingsEnabled(boolean fontDownloadSettingsEnabled, boolean saveAtOnce) {
        this.fontDownloadSettingsEnabled = fontDownloadSettingsEnabled;
        if(saveAtOnce) {
            editor.putBoolean("mFontDownloadSettingsEnabled".toUpperCase(), this.fontDownloadSettingsEnabled);
            editor.commit();
        }
    }

    /**
     * Return color setting type string.
     * @param context Caller's context
     * @return The color type name
     */
    public String getCompositionColorTypeName(Context context) {
        int stringId;
        switch (this.getCompositionColorType()) {
            // Any type other than 1 or 2, including 0, shows the default name. This matches the
            // fallback in getCompositionBackgroundColor.
            default:
                stringId = StringResources.compositionColorDefault;
                break;
            case 1:
                stringId = StringResources.compositionColorBlack;
                break;
            case 2:
                stringId = StringResources.compositionColorCustom;
                break;
        }
        return context.getString(stringId);
    }

    /**
     * Always saves immediately, with no saveAtOnce flag. The key is not upper-cased, matching the
     * constructor.
     */
    public void setFontSettingsEnabled(boolean isOption) {
        editor.putBoolean("FontSettingsEnabled", isOption);
        editor.commit();
        // Memory is updated only after the commit, so the field follows whatever was last written.
        this.fontSettingsEnabled = isOption;
    }

    /**
     * Return direction type of composure settings.
     * @return The direction type
     */
    public int getCompositionDirection() {
        return compositionDirection;
    }

    /**
     * Set whether or not to display the Quick View.
     * @param quickViewEnabled True if enabling the Quick View, otherwise false
     * @param saveAtOnce If true, settings will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setQuickViewEnabled(boolean quickViewEnabled, boolean saveAtOnce) {
        this.quickViewEnabled = quickViewEnabled;
        if(saveAtOnce) {
            editor.putBoolean("QuickViewEnabled", quickViewEnabled);
            editor.commit();
        }
    }

    /**
     * Return direction type string.
     * @param context Caller's context
     * @return The direction type name
     */
    public String getCompositionDirectionName(Context context) {
        int stringId;
        switch (this.getCompositionDirection()) {
            // Direction 0 and any unknown value read as horizontal. 1 is vertical right and 2 is
            // vertical left.
            default:
                stringId = StringResources.compositionDirectionHorizontal;
                break;
            case 1:
                stringId = StringResources.compositionDirectionVerticalRight;
                break;
            case 2:
                stringId = StringResources.compositionDirectionVerticalLeft;
                break;
        }
        return context.getString(stringId);
    }

    /**
     * Set on or off to show the Speech Viewer highlights.
     * True hilights are displayed, otherwise none.
     * @param speechHighlightEnabled Value for state of hilight.
     * @param saveAtOnce if true, save it instantly otherwise only store in memory.
     */
    public void setSpeechHighlightEnabled(boolean speechHighlightEnabled, boolean saveAtOnce) {
        this.speechHighlightEnabled = speechHighlightEnabled;
        if(saveAtOnce) {
            editor.putBoolean("SpeechHighlightEnabled".toUpperCase(), this.speechHighlightEnabled);
            editor.commit();
        }
    }

    /**
     * Return direction type index of composure settings.
     * @return The direction type minus one
     */
    public int getCompositionDirectionIndex() {
        // Direction 1 maps to 0 and 2 maps to 1. The horizontal value 0 yields -1.
        return this.getCompositionDirection() - 1;
    }

    /**
     * Set whether or not Speech Viewer auto play is enabled.
     * @param speechViewerAutoPlayEnabled True if enabling Speech Viewer auto play, otherwise false
     * @param saveAtOnce If true, settings will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setSpeechViewerAutoPlayEnabled(boolean speechViewerAutoPlayEnabled, boolean saveAtOnce) {
        this.speechViewerAutoPlayEnabled = speechViewerAutoPlayEnabled;
        if(saveAtOnce) {
            editor.putBoolean("SpeechViewerAutoPlayEnabled", speechViewerAutoPlayEnabled);
            editor.commit();
        }
    }

    /**
     * Return the adjusted line spacing.
     * @return The adjusted line spacing
     */
    public int getAdjustedLineSpacing() {
        // Offsets the stored spacing by 15, e.g. 0 gives 15 and 3 gives 18.
        return getCompositionLineSpacing() + 5 + 10;
    }

    /**
     * Set whether or not to enable turning pages on tap.
     * @param turningPageOnTapEnabled True if enabling turning pages on tap
     * @param saveAtOnce If true, value will be saved immedaitely, otherwise value will only be saved in memory
     */
    public void setTurningPageOnTapEnabled(boolean turningPageOnTapEnabled, boolean saveAtOnce) {
        this.turningPageOnTapEnabled = turningPageOnTapEnabled;
        if(saveAtOnce) {
            editor.putBoolean("TurningPageOnTapEnabled".toUpperCase(), this.turningPageOnTapEnabled);
            editor.commit();
        }
    }

    /**
     * Return the line spacing ratio ((line spacing + 5) / 10).
     * @return The line spacing ratio
     */
    public float getLineSpacingRatio() {
        // Ratio is (spacing + 5) / 10, e.g. 0 gives 0.5 and 5 gives 1.0.
        return (getCompositionLineSpacing() + 5) / 10.0f;
    }

    /**
     * Set whether or not to enable tweet functionality.
     * @param tweetEnabled True if enabling tweet functionality, otherwise false
     * @param saveAtOnce True if changes will be applied immediately, otherwise changes will only be stored in memory
     */
    public void setTweetEnabled(boolean tweetEnabled, boolean saveAtOnce) {
        this.tweetEnabled = tweetEnabled;
        if(saveAtOnce) {
            editor.putBoolean("TweetEnabled".toUpperCase(), this.tweetEnabled);
            editor.commit();
        }
    }

    /**
     * Sets whether or not to allow vertical scrolling.
     * @param verticalScrollEnabled Whether or not to use vertical scrolling
     * @param saveAtOnce If true, changes will be saved immediately, otherwise changes will only be stored in memory.
     */
    public boolean isVerticalScrollEnabled() {
        return verticalScrollEnabled;
    }

    public void setVerticalScrollEnabled(boolean verticalScrollEnabled, boolean saveAtOnce) {
        this.verticalScrollEnabled = verticalScrollEnabled;
        if(saveAtOnce) {
            // This key is written here, but the constructor does not load it, so the field starts
            // as false on each new instance.
            editor.putBoolean("VerticalScrollEnabled".toUpperCase(), this.verticalScrollEnabled);
            editor.commit();
        }
    }

    /**
     * Set the opacity of the float box.
     * Value is percentage of opacity (0-100).
     * @param floatAlpha The opacity of the float box
     * @param saveAtOnce If true, value will be saved immediately, otherwise value will only be saved in memory.
     */
    public void setFloatAlpha(int floatAlpha, boolean saveAtOnce) {
        // The value is stored as given. getFloatColor and getCompositionBackgroundColor assume
        // 0-100.
        this.floatAlpha = floatAlpha;
        if(saveAtOnce) {
            editor.putInt("FloatAlpha".toUpperCase(), this.floatAlpha);
            editor.commit();
        }
    }
}
