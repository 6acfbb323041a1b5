/*
 * Keeps process-wide font state for the reader: the MrswFontComponents being downloaded for the
 * current book and a plain list of downloadable fonts. initialize restarts the MeCL engine with a
 * default font picked from page direction and book language. It then reads a UTF-16 tab-separated
 * font table, builds a component for each row except the default font, and posts each download to
 * the calling thread. Retry, restart and delete calls work on that shared list and on per-font
 * folders under mrsw_data named by the MD5 of the font name. DownloadListener receives each
 * component's progress and finish.
 */
package jp.co.dalvozo.mecl.font;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.bitmap.BitmapLoader2;
import app.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.dalvozo.library.FontResources;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class MrswFontManager {
    /**
     * Filled by initialize after clearing it; the other static methods here iterate it, so they
     * act on the last initialized book.
     */
    private static final ArrayList<MrswFontComponents> fontComponents = new ArrayList<>();
    /**
     * readFileListFont appends to it; getFontNo and getListFont read it.
     */
    static final ArrayList<MrswMeCLSupporter.DownloadFontComponents> downloadFontComponentList = new ArrayList<>();

    // フォントコンポーネントの作成
    private static MrswMeCLSupporter.DefaultFontComponents createDefaultFont(
            int pageDirection, String bookLanguage)
    {
        // Page direction 3 picks a font by book language, and any other direction uses リュウミン L.
        // With direction 3, a null bookLanguage throws NullPointerException from the String
        // switch. Fonts for ko, zh-Hans, zh-Hant, th and vi pass 0 where the Japanese fonts pass
        // tmh and tmv resources.
        if (pageDirection == 3) {
            switch (bookLanguage) {
                case "ko":
                    return new MrswMeCLSupporter.DefaultFontComponents("UD新ゴハングル L", 1, 0,
                            new int[]{FontResources.hangulDat}, 0, 0, FontResources.hangulPit);
                case "zh-Hans":
                    return new MrswMeCLSupporter.DefaultFontComponents("UD新ゴ 簡体字 R", 1, 0,
                            new int[]{FontResources.simplifiedChineseDat}, 0, 0, FontResources.simplifiedChinesePit);
                case "zh-Hant":
                    return new MrswMeCLSupporter.DefaultFontComponents("AR UD Shuyuanhei M", 1, 0,
                            new int[]{FontResources.traditionalChineseDat}, 0, 0, FontResources.traditionalChinesePit);
                case "th":
                    return new MrswMeCLSupporter.DefaultFontComponents("AR Hebe Sans Th", 1, 0,
                            new int[]{FontResources.thaiDat}, 0, 0, FontResources.thaiPit);
                case "vi":
                    return new MrswMeCLSupporter.DefaultFontComponents("Clarimo UD PE Light", 1, 0,
                            new int[]{FontResources.vietnameseDat}, 0, 0, FontResources.vietnamesePit);

                case "ja": // fall through
                case "en": // fall through
                case "pt-BR": // fall through
                case "es": // fall through
                case "id": // fall through
                default:
                    return new MrswMeCLSupporter.DefaultFontComponents("UD黎ミン L", 1, 0,
                            new int[]{FontResources.reiminDat}, FontResources.reiminTmh, FontResources.reiminTmv, FontResources.reiminPit);
            }
        } else {
            return new MrswMeCLSupporter.DefaultFontComponents("リュウミン L", 1, 0,
                    new int[]{FontResources.ryuminDat}, FontResources.ryuminTmh, FontResources.ryuminTmv, FontResources.ryuminPit);
        }
    }

    // フォント名の取得
    private static String getDefaultFontName(int pageDirection, String bookLanguage) {
        // Must give the same name createDefaultFont uses for the same inputs, because initialize
        // skips the table row with this name.
        if (pageDirection == 3) {
            switch (bookLanguage) {
                case "ko":
                    return "UD新ゴハングル L";
                case "zh-Hans":
                    return "UD新ゴ 簡体字 R";
                case "zh-Hant":
                    return "AR UD Shuyuanhei M";
                case "th":
                    return "AR Hebe Sans Th";
                case "vi":
                    return "Clarimo UD PE Light";

                case "ja": // fall through
                case "en": // fall through
                case "pt-BR": // fall through
                case "es": // fall through
                case "id": // fall through
                default:
                    return "UD黎ミン L";
            }
        } else {
            return "リュウミン L";
        }
    }

    // データディレクトリの取得
    private static String getDataDirectory(final Context context) {
        return FileUtils.getExternalFilesPath(context, "mrsw_data");
    }

    // ダウンロードした全てのフォントデータの削除
    public static void deleteAllDownloadFontData(Context context, boolean forceFinished) {
        String dataDirectory = getDataDirectory(context);
        if (!TextUtils.isEmpty(dataDirectory)) {
            FileUtils.deleteRecursively(new File(dataDirectory));
        }

        // Files are deleted either way; only with forceFinished are components reset and the
        // engine restarted through initializeMeCLEngine, which adds back only the default font.
        if (forceFinished) {
            for (MrswFontComponents fontComponents : fontComponents) {
                fontComponents.refresh();
            }

            initializeMeCLEngine(context);
        }
    }

    // @param fontHashName フォント名の MD5
    public static void deleteDownloadFontData(Context context, String fontHashName) {
        // Removes one font's folder under mrsw_data, named by the hash, and leaves component state
        // alone.
        String downloadFilePath = getDownloadFilePath(context, fontHashName);
        if (!TextUtils.isEmpty(downloadFilePath)) {
            FileUtils.deleteRecursively(new File(downloadFilePath));
        }
    }

    // ダウンロードしたフォントデータのファイルパス
    private static String getDownloadFilePath(Context context, String fontHashName) {
        return FileUtils.joinPath(getDataDirectory(context), fontHashName);
    }

    // MECL 初期化 (デフォルトフォントの追加)
    private static void initializeMeCLEngine(Context context) {
        MrswMeCLSupporter.getInstance().finalizeMeCL();

        String bookLanguage = ReaderSettings.getInstance().getBookLanguage();
        int pageDirection = ReaderSettings.getInstance().getPageDirection();
        int loadObject = ReaderSettings.getInstance().getDisplayMode();

        // Uses the same book language that initializeMeCL gets.
        MrswMeCLSupporter.DefaultFontComponents defaultFontComponents = createDefaultFont(
                pageDirection, bookLanguage);

        final int displayDpi = context.getResources().getDisplayMetrics().densityDpi;

        // Direction 3 reaches the engine as 1, but only after createDefaultFont has seen 3; moving
        // this step up would always pick リュウミン L.
        if (pageDirection == 3) {
            pageDirection = 1;
        }

        MeCLTables meclTables = ReaderSettings.getInstance().getEngineSettingsOwner().getTablesA();
        MrswMeCLSupporter.getInstance().initializeMeCL(
                bookLanguage, displayDpi, pageDirection, loadObject, meclTables
        );

        // Downloaded fonts are added later, each by its own component through addDownloadFont once
        // verified.
        MrswMeCLSupporter.getInstance().addDefaultFont(context.getResources(), defaultFontComponents);
    }

    private static void startDownload(MrswFontComponents fontComponents) {
        fontComponents.executeDownload();
    }

    // フォント番号の取得
    public static int getFontNo(String fontName) {
        // Takes the first exact name match; returns 0 when none matches or the list is empty.
        int fontNo = 0;
        for (MrswMeCLSupporter.DownloadFontComponents components : downloadFontComponentList) {
            if (components.getName().equals(fontName)) {
                fontNo = components.getNumber();
                break;
            }
        }
        return fontNo;
    }

    // フォント一覧の取得
    public static ArrayList<MrswMeCLSupporter.DownloadFontComponents> getListFont() {
        // Returns the shared list itself, not a copy, so changes made by callers affect getFontNo.
        return downloadFontComponentList;
    }

    // MECL 初期化
    public static void initialize(Context context, int orientation, int srcIndex, String bookLanguage, String filePath, DownloadListener downloadListener) {
        initializeMeCLEngine(context);
        fontComponents.clear();

        // Chosen from the arguments, while the engine's default comes from ReaderSettings; the two
        // must agree for the default row to be skipped.
        String defaultFontName = getDefaultFontName(orientation, bookLanguage);

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = BitmapLoader2.openStream(filePath, srcIndex);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, "UTF-16");
                bufferedReader = new BufferedReader(inputStreamReader);

                // Built without a Looper argument, it binds to the calling thread, so this method
                // must run on a thread that has one.
                Handler handler = new Handler();

                int lineCount = 0;
                lineLoop:
                for (String line; (line = bufferedReader.readLine()) != null; ++lineCount) {
                    // Made for every line, headers too; only data rows other than the default font
                    // are kept.
                    MrswFontComponents fc = new MrswFontComponents(downloadListener);

                    if (lineCount >= 2) {
                        String[] tokens = line.split("\t");
                        for (int t = 0; t < tokens.length; ++t) {
                            switch (t) {
                                case 0:
                                    String fontName = tokens[t];
                                    if (fontName.equals("AR UD Jingxihei DB")) {
                                        fontName = "UD新ゴ 簡体字 R";
                                    }
                                    // Renames run before the default check, so with orientation 3
                                    // and zh-Hans an AR UD Jingxihei DB row becomes UD新ゴ 簡体字 R and
                                    // is skipped.
                                    if (fontName.equals("AR Newhei U")) {
                                        fontName = "UD新ゴ 簡体字 DB";
                                    }

                                    // continue lineLoop drops the whole row, and the for update
                                    // still advances lineCount.
                                    if (fontName.equals(defaultFontName)) {
                                        // デフォルトフォントはダウンロード不要のため処理をスルー
                                        continue lineLoop;
                                    } else {
                                        fc.setName(fontName);
                                        // Order matters: setName sets hashName, which names the
                                        // folder, and the folder must be set before setFileNameChk
                                        // joins against it.
                                        fc.setDownloadFontPath(getDownloadFilePath(context, fc.getHashName()));
                                        fc.setFileNameChk(fc.getHashName() + ".chk");
                                    }
                                    break;
                                case 1:
                                    // A blank or missing marker leaves this file's name and path
                                    // unset.
                                    if (!TextUtils.isEmpty(tokens[t])) {
                                        fc.setFileNameDat(fc.getHashName() + ".dat");
                                    }
                                    break;
                                case 2:
                                    if (!TextUtils.isEmpty(tokens[t])) {
                                        fc.setFileNameTmh(fc.getHashName() + ".tmh");
                                    }
                                    break;
                                case 3:
                                    if (!TextUtils.isEmpty(tokens[t])) {
                                        fc.setFileNameTmv(fc.getHashName() + ".tmv");
                                    }
                                    break;
                                case 4:
                                    if (!TextUtils.isEmpty(tokens[t])) {
                                        fc.setFileNamePit(fc.getHashName() + ".pit");
                                    }
                                    break;
                                case 5:
                                    fc.setType(Integer.parseInt(tokens[t]));
                                    break;
                                case 6:
                                    fc.setNumber(Integer.parseInt(tokens[t]));
                                    break;
                            }
                        }

                        fontComponents.add(fc);

                        // Posted, not run inline, so the whole table is read and listed before any
                        // download starts; each lambda holds its own fc.
                        handler.postDelayed(() -> startDownload(fc), ReaderSettings.getInstance().shortAnimDuration);
                    }
                }
            }
        } catch (IOException e) {
            // do nothing.
        } finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(bufferedReader);
        }
    }

    // フォントのダウンロードがすべて完了しているかどうか
    public static boolean isAllDownloaded() {
        // True for an empty list, e.g. when only the default font was listed or initialize has not
        // run.
        for (MrswFontComponents fontComponents : fontComponents) {
            if (!fontComponents.isAllDownloaded()) {
                return false;
            }
        }
        return true;
    }

    // フォント一覧の取得
    public static void readFileListFont(int srcIndex, String filePath) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = BitmapLoader2.openStream(filePath, srcIndex);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, "UTF-16");
                bufferedReader = new BufferedReader(inputStreamReader);

                int lineCount = 0;
                for (String line; (line = bufferedReader.readLine()) != null; ++lineCount) {
                    MrswMeCLSupporter.DownloadFontComponents dfc = new MrswMeCLSupporter.DownloadFontComponents();
                    if (lineCount >= 2) {
                        String[] tokenArr = line.split("\t");
                        for (int i = 0; i < tokenArr.length; ++i) {
                            switch (i) {
                                case 0:
                                    dfc.setName(tokenArr[i]);
                                    break;
                                case 5:
                                    dfc.setType(Integer.parseInt(tokenArr[i]));
                                    break;
                                case 6:
                                    dfc.setNumber(Integer.parseInt(tokenArr[i]));
                                    break;
                            }
                        }
                        downloadFontComponentList.add(dfc);
                    }
                }
            }
        } catch (IOException e) {
            // do nothing.
        } finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(bufferedReader);
        }
    }

    // ダウンロードの再実行
    public static void retryExecuteDownload(final Context context, final MrswFontComponents fontComponents) {
        // The folder is deleted before the retry check, so files are removed even when no retries
        // remain; a retry then resets count and status so counting restarts at 0.
        deleteDownloadFontData(context, fontComponents.getHashName());
        if (fontComponents.shouldRetry()) {
            fontComponents.decreaseRetryCount();
            fontComponents.refresh();
            fontComponents.executeDownload();
        }
    }

    public static void tryExecuteDownload() {
        for (MrswFontComponents fontComponents : fontComponents) {
            // Components at status 1 or 2 are left alone; others restart without refresh, so their
            // downloadedCount continues from its last value.
            if (fontComponents.isProcessing()) {
                continue;
            }
            fontComponents.executeDownload();
        }
    }

    /**
     * Interfaces
     */
    public interface DownloadListener {
        void onFinish(MrswFontComponents fontComponents, int status);
        void onProgressUpdate(MrswFontComponents fontComponents, int itemCount);
    }
}
