package download;

/**
 * Told when the speech engine cannot speak the language.
 */
public interface SpeechEngine {
    void onLanguageUnavailable();
}
