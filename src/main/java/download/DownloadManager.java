/*
 * Manages one shared speech engine that reads text aloud, together with the voice data it needs.
 * init picks the engine by language, SystemTtsEngine for the languages in SEPARATE_VOICE_LANGUAGES
 * and VoiceTextEngine for the rest, then applies pitch, volume, pause, rate and speaker settings;
 * the playback controls forward to that engine and do nothing while none exists. startDownload
 * fetches the engine's voice files into a Temporary folder under the app's files directory, and
 * onDownloadResult initializes the engine from them and reports the outcome. All state is static,
 * and init must run before any call that reads the engine's file lists.
 */
package download;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;

import androidx.core.util.Pair;
import app.tasks.DownloadRequest;
import app.book.BookMetadata;
import app.tasks.FileDownloadTask;
import app.tasks.NetUtils;
import app.ui.PlaybackListener;
import app.ui.TextCallback;
import app.util.FileUtils;

public class DownloadManager {

    /**
     * Languages init accepts, compared case-insensitively; any other tag leaves the current engine
     * and language untouched.
     */
    private static final String[] SUPPORTED_LANGUAGES = {
        "ja",
        "en",
        "ko",
        "zh-Hans",
        "zh-Hant",
        "th",
        "pt-BR",
        "es",
        "id",
        "vi"
    };

    /**
     * A subset of SUPPORTED_LANGUAGES that use SystemTtsEngine and need no downloaded voice data.
     */
    private static final String[] SEPARATE_VOICE_LANGUAGES = {
        "th",
        "pt-BR",
        "es",
        "id",
        "vi"
    };

    //
    // member variables
    //
    private static ReaderSettings library = ReaderSettings.getInstance();
    /**
     * Null until init creates an engine; isInitialized only checks this field.
     */
    private static SpeechPlayer engine = null;
    private static String language = null;
    /**
     * When true, resume is ignored, while pause, reset and the setters still reach the engine.
     */
    private static boolean suppressed = false;
    /**
     * The task started by startDownload, cleared by onDownloadResult, so cancelDownload only
     * cancels a task that is still running.
     */
    private static FileDownloadTask downloadTask;

    //
    // functions
    //
    public static void pause() {
        if (isInitialized()) {
            engine.pause();
        }
    }

    public static void resume(Context ctxt, int offset, int count) {
        if (isInitialized() && !suppressed) {
            engine.start(ctxt, offset, count, false);
        }
    }

    /**
     * Releases the engine and clears the field, so later calls fall back to their not-initialized
     * defaults until init runs again.
     */
    public static void close() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    public static void setSuppressed(boolean flag) {
        suppressed = flag;
    }

    public static void setListener(TtsListener listener) {
        if (isInitialized()) {
            engine.setListener(listener);
        }
    }

    public static void setQuality(int quality) {
        if (isInitialized()) {
            engine.setSpeakerIndex(quality);
        }
    }

    public static void setScale(double speed) {
        if (isInitialized()) {
            engine.setSpeechRate(speed);
        }
    }

    public static void reset() {
        if (isInitialized()) {
            engine.stop();
        }
    }

    /**
     * An empty or null lang becomes "ja"; e.g. "th" creates a SystemTtsEngine, while "ja" creates
     * a VoiceTextEngine with the localized user dictionary when one is configured. Any exception
     * while creating or configuring is swallowed, so the result only tells whether some engine
     * exists, possibly one left partly configured.
     */
    public static boolean init(Context context, String lang, BookMetadata.TtsSettings ttsSettings, SpeechEngine listener) {
        lang = TextUtils.isEmpty(lang) ? "ja" : lang;
        if (isSupportedLanguage(lang)) {
            language = lang;

            // The temp directory is created before VoiceTextEngine receives its path.
            File dir = new File(getTempDir(context));
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try {
                String userDict = null;

                // The previous engine is released before the new one replaces it.
                close();
                if (isSeparateLanguage()) {
                    engine = new SystemTtsEngine(language, listener);
                    engine.updateSeparator(context);
                } else {
                    // User dictionaries are used only for Japanese; other VoiceText languages get
                    // null.
                    if (!TextUtils.isEmpty(ttsSettings.getUserDictionary())) {
                        if (language.equals("ja")) {
                            userDict = library.getLocalizedText(ttsSettings.getUserDictionary());
                        }
                    }

                    engine = new VoiceTextEngine(
                            context,
                            getTempDir(context),
                            userDict,
                            language,
                            listener);
                }
                // Settings arrive as strings and are parsed here; a non-numeric value throws and
                // skips the remaining settings.
                engine.setPitch(Double.parseDouble(ttsSettings.getPitch()));
                engine.setVolume(Double.parseDouble(ttsSettings.getVolume()));
                engine.setPauseLength(Integer.parseInt(ttsSettings.getCommaPause()));
                engine.setChunkLength(Integer.parseInt(ttsSettings.getEndPause()));

                // A stored rate of zero or less keeps the engine's own default rate.
                if (library.getPreferences().getSpeechPlaybackRate() > 0.0f) {
                    setScale(library.getPreferences().getSpeechPlaybackRate());
                }
                int speakerIndex;
                int preferedSpeakerIndex = library.getPreferences().getSpeechSpeaker();
                // A preferred speaker of -1 means none is stored; it is also ignored when the
                // settings do not allow changing the speaker, and then the default speaker is
                // parsed instead.
                if (ttsSettings.isChangeableSpeaker() && preferedSpeakerIndex != -1) {
                    speakerIndex = preferedSpeakerIndex;
                } else {
                    speakerIndex = Integer.parseInt(ttsSettings.getDefaultSpeaker());
                }
                setQuality(speakerIndex);
            } catch (Exception e) {
            }
        }
        return isInitialized();
    }

    /**
     * Deletes downloaded files matching the engine's language codes after cancelling, so partial
     * data is removed; an engine must exist because the file list comes from it.
     */
    public static void cancelDownload(Context context) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        ArrayList<String> files = getDataFiles(context);
        for (String file : files) {
            FileUtils.deleteFile(new File(file));
        }
    }

    public static void startDownload(Context ctxt, PlaybackListener listener) {
        final String[] res = getPrimaryFiles();
        final String[] files = getSecondaryFiles();

        // The callback captures the language-code names so onDownloadResult can delete files with
        // those suffixes after a successful download.
        TextCallback callback = (p1, p2) ->
                onDownloadResult(listener, ctxt, files, p1, p2);

        DownloadRequest request = new DownloadRequest(library.getPreferences().getServerUrl("Voice", VoiceTextEngine.BASE_URL), -1, "YOUR_USERNAME", "YOUR_PASSWORD");
        // Each entry pairs a voice name with the path formed by joining it with the language code
        // at the same index, so both arrays from the engine must have the same length.
        Object[] entries = new Object[res.length];
        for (int i = 0; i < res.length; i++) {
            String fullPath = FileUtils.joinPath(res[i], files[i]);
            entries[i] = new Pair<String, String>(res[i], fullPath);
        }
        downloadTask = new FileDownloadTask(request, getTempDir(ctxt), callback);
        NetUtils.executeParallel(downloadTask, entries);
    }

    /**
     * Separate-voice languages never report downloaded data since they rely on system TTS.
     */
    public static boolean hasData(Context context) {
        if (isSeparateLanguage()) return false;

        return hasFiles(context, getPrimaryFiles(), getSecondaryFiles());
    }

    public static String getLanguageName(Context context) {
        if (!TextUtils.isEmpty(language)) {
            // Both Chinese variants share one label; an unrecognized language yields an empty
            // string, as does no language at all.
            int strId = ResourceIdTable.strIdLanguageJapanese;
            if (language.equalsIgnoreCase("ja")) {
                strId = ResourceIdTable.strIdLanguageJapanese;
            } else if (language.equalsIgnoreCase("en")) {
                strId = ResourceIdTable.strIdLanguageEnglish;
            } else if (language.equalsIgnoreCase("ko")) {
                strId = ResourceIdTable.strIdLanguageKorean;
            } else if (language.equalsIgnoreCase("zh-Hans") ||
                        language.equalsIgnoreCase("zh-Hant")) {
                strId = ResourceIdTable.strIdLanguageChinese;
            } else if (language.equalsIgnoreCase("th")) {
                strId = ResourceIdTable.strIdLanguageThai;
            } else if (language.equalsIgnoreCase("pt-BR")) {
                strId = ResourceIdTable.strIdLanguagePortuguese;
            } else if (language.equalsIgnoreCase("es")) {
                strId = ResourceIdTable.strIdLanguageSpanish;
            } else if (language.equalsIgnoreCase("id")) {
                strId = ResourceIdTable.strIdLanguageIndonesian;
            } else if (language.equalsIgnoreCase("vi")) {
                strId = ResourceIdTable.strIdLanguageVietnamese;
            } else {
                return "";
            }
            return context.getString(strId);
        }
        return "";
    }

    public static int getSpeakerId() {
        int id = library.getPreferences().getSpeechSpeaker();
        // -1 means no stored preference, so the default speaker from the current engine settings
        // is parsed instead.
        if (id == -1) {
            BookMetadata.TtsSettings merged = library.getEngineSettingsOwner().getStatus();
            id = Integer.parseInt(merged.getDefaultSpeaker());
        }
        return id;
    }

    public static ArrayList<String> getDataFiles(Context ctxt) {
        return listFiles(ctxt, getSecondaryFiles());
    }

    public static ArrayList<String> getStatusMessages(Context ctxt) {
        if (isInitialized()) {
            ArrayList<String> list = new ArrayList<>();
            // One label per female or male speaker, in the engine's order, skipping speakers that
            // are neither; returns null when no engine exists or it reports no speakers.
            VoiceInfo.Speaker[] voices = engine.getSpeakers();
            if (voices != null) {
                for (VoiceInfo.Speaker voice : voices) {
                    int resourceId;
                    if (voice.isFemale()) {
                        resourceId = ResourceIdTable.strIdSpeakerFemale;
                    } else if (voice.isMale()) {
                        resourceId = ResourceIdTable.strIdSpeakerMale;
                    } else {
                        continue;
                    }
                    String msg = ctxt.getString(resourceId);
                    list.add(msg);
                }
                return list;
            }
        }

        return null;
    }

    public static double getSpeechRate() {
        // Without an engine the rate reads 0.0 and both bounds read 1.0.
        return isInitialized() ? engine.getSpeechRate() : 0.0;
    }

    public static double getMaxRate() {
        return isInitialized() ? engine.getMaxRate() : 1.0;
    }

    public static double getMinRate() {
        return isInitialized() ? engine.getMinRate() : 1.0;
    }

    public static boolean isAvailable() {
        // True only when the library is paginated and the third text mode preference is on.
        boolean ret = library.isPaginated();
        ret = ret && library.getPreferences().isTextModeThird();
        return ret;
    }

    public static boolean isInitialized() {
        return engine != null;
    }

    public static boolean isPaused() {
        return isInitialized() ? engine.isPaused() : false;
    }

    public static boolean isBusy() {
        return isInitialized() ? engine.isAvailable() : false;
    }

    public static boolean isPlaying() {
        return isInitialized() ? engine.isActive() : false;
    }

    /**
     * Files are deleted only when an engine exists, since their names come from it; the callback
     * and the removed-data toast run either way, and the result is always false.
     */
    public static boolean removeData(Context ctxt, Callback callback) {
        if (isInitialized()) {
            ArrayList<String> files = getDataFiles(ctxt);
            for (String file : files) {
                FileUtils.deleteFile(new File(file));
            }
        }

        if (callback != null) {
            callback.onComplete();
        }
                            
        Toast.makeText(ctxt,
                    ResourceIdTable.strIdDataRemoved,
                    Toast.LENGTH_SHORT).show();

        return false;
    }

    private static boolean isSupportedLanguage(String target) {
        for (String lang : SUPPORTED_LANGUAGES) {
            if (target.equalsIgnoreCase(lang)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSeparateLanguage() {
        for (String lang : SEPARATE_VOICE_LANGUAGES) {
            // Reads the static language, so it expects init to have set it.
            if (language.equalsIgnoreCase(lang)) {
                return true;
            }
        }
        return false;
    }

    private static String getTempDir(Context ctxt) {
        return FileUtils.joinPath(ctxt.getFilesDir().getAbsolutePath(), "Temporary");
    }

    private static String[] getPrimaryFiles() {
        return engine.getVoiceNames();
    }

    private static String[] getSecondaryFiles() {
        return engine.getLanguageCodes();
    }

    /**
     * Every voice name joined with its matching data name must exist under the temp dir; a null
     * name array counts as having all files.
     */
    private static boolean hasFiles(Context context, String[] res, String[] data) {
        if (res != null) {
            for (int i = 0; i < res.length; i++) {
                String fullPath = FileUtils.joinPath(res[i], data[i]);
                File file = new File(getTempDir(context), fullPath);
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gathers the absolute paths that FileUtils.findFilesBySuffix returns from the temp dir for
     * each name, in the order of the names.
     */
    private static ArrayList<String> listFiles(Context ctxt, String[] files) {
        ArrayList<String> list = new ArrayList<>();
        for (String name : files) {
            File[] fileLists = FileUtils.findFilesBySuffix(getTempDir(ctxt), name);
            for (File file: fileLists) {
                list.add(file.getAbsolutePath());
            }
        }
        return list;
    }

    private static void onDownloadResult(
            PlaybackListener listener, Context ctxt, String[] secondaryRes, int status, String path) {
        // The listener receives the raw status first, whatever the outcome.
        listener.onPositionChanged(status);
        int resourceId = 0;
        // -10000: download canceled, 0: download succeeded
        if (status == -10000) {
            resourceId = ResourceIdTable.strIdDownloadCanceled;
            Toast.makeText(ctxt, resourceId, Toast.LENGTH_SHORT).show();

        } else if (status == 0) {
            // On success the engine loads the downloaded voices; e.g. status 0 with initEngine
            // true deletes files matching the language codes and signals onPrepared, while
            // initEngine false still signals onPrepared if the voice files exist and otherwise
            // shows the failure toast.
            boolean done = engine.initEngine(ctxt);
            if (done) {
                ArrayList<String> files = listFiles(ctxt, secondaryRes);
                if (!files.isEmpty()) {
                    for (String name : files) {
                        FileUtils.deleteFile(new File(name));
                    }
                }
                listener.onPrepared();

            } else if (!hasData(ctxt)) {
                resourceId = ResourceIdTable.strIdDownloadFailed;
                Toast.makeText(ctxt, resourceId, Toast.LENGTH_SHORT).show();
            } else {
                listener.onPrepared();
            }

        } else {
            resourceId = ResourceIdTable.strIdDownloadFailed;
            Toast.makeText(ctxt, resourceId, Toast.LENGTH_SHORT).show();
        }

        // Cleared on every outcome so a later cancelDownload does not cancel a finished task.
        downloadTask = null;
    }

    public interface Callback {
        void onComplete();
    }
}
