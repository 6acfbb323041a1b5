/*
 * Tracks one downloadable font made of five files, a .chk size list plus .dat, .tmh, .tmv and .pit
 * data, and drives their download. The setters put each file's full path under downloadFontPath
 * into the shared DownloadFontComponents. executeDownload then either starts a download or reports
 * at once for every file, and each result lands in onPathDownloaded. That method counts files,
 * checks sizes against the .chk list once all five have reported, registers the font with
 * MrswMeCLSupporter and informs the listener. refresh resets the count and status but not
 * retryCount.
 */
package jp.co.dalvozo.mecl.font;

import app.tasks.DownloadRequest;

import android.text.TextUtils;

import app.bitmap.BitmapLoader;
import app.tasks.FileDownloadTask;
import app.tasks.NetUtils;
import app.ui.TextCallback;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class MrswFontComponents {
    /**
     * Filled by the setters and registered as-is with MrswMeCLSupporter once all files check out.
     */
    private final MrswMeCLSupporter.DownloadFontComponents downloadFontComponents;
    private final MrswFontManager.DownloadListener downloadListener;

    private String fileNameChk;
    private String fileNameDat;
    private String fileNameTmh;
    private String fileNameTmv;
    private String fileNamePit;
    /**
     * Directory the setFileName setters join against, so it must be set before them.
     */
    private String downloadFontPath;
    private String hashName;

    private int downloadedCount;
    /**
     * 0 after refresh, 1 once any download has started; isProcessing treats 1 and 2 as running.
     */
    private int status;
    /**
     * Starts at 1 and drops by one per retry; shouldRetry passes at 1 and at 0, so two retries run
     * before it reaches -1.
     */
    private int retryCount;

    // コンストラクタ
    public MrswFontComponents(MrswFontManager.DownloadListener listener) {
        refresh();
        initRetryCount();

        downloadFontComponents = new MrswMeCLSupporter.DownloadFontComponents();
        downloadListener = listener;
    }

    // ダウンロード済み数をインクリメント
    private void incrementDownloadedCount() {
        ++downloadedCount;
    }

    // パスダウンロード終了
    private void onPathDownloaded(int status, String path) {
        // A file that exists counts as done, and so does -10000, which executeDownload sends for
        // an empty path.
        if (FileUtils.pathExists(path) ||
                status == -10000) {
            incrementDownloadedCount();

            // Completion needs FONT_FILE_COUNT (5) callbacks, one per component, including skipped
            // ones; a path that does not exist and is not -10000 never counts and is reported to
            // the listener as a failed finish.
            if (isAllDownloaded()) {
                // Sizes are checked only when the fifth file has been counted, and onFinish then
                // carries that last callback's status, which is 0 if the file was already present.
                if (verifyDownloadedFiles()) {
                    MrswMeCLSupporter.getInstance().addDownloadFont(getDownloadFontComponents());
                    downloadListener.onFinish(this, status);
                } else {
                    downloadListener.onFinish(this, -20999);
                }
            } else {
                downloadListener.onProgressUpdate(this, getDownloadedCount());
            }
        } else {
            // Status 0 with no file would read as success, so it becomes -20999; other failure
            // statuses pass through unchanged.
            downloadListener.onFinish(this, status != 0 ? status : -20999);
        }
    }

    // ダウンロード数の初期化
    private void resetDownloadedCount() {
        downloadedCount = 0;
    }

    // リトライ数の初期化
    private void initRetryCount() {
        retryCount = 1;
    }

    // ダウンロードファイルの検証
    private boolean verifyDownloadedFiles() {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = BitmapLoader.getInstance().openStream(downloadFontComponents.getPathChk());
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);

                int lineCount = 0;
                // da and size return to null after each row, so a short row cannot reuse the
                // previous row's values.
                for (String line, da = null, size = null; (line = bufferedReader.readLine()) != null; da = null, size = null, ++lineCount) {
                    // 先頭行はヘッダのため読み飛ばす
                    if (lineCount < 1) {
                        continue;
                    }

                    String[] tokenArr = line.split("\t");
                    for (int i = 0; i < tokenArr.length; i += 1) {
                        switch (i) {
                            case 0:
                                da = tokenArr[i];
                                break;
                            case 1:
                                size = tokenArr[i];
                                break;
                        }
                    }

                    if (da != null && size != null) {
                        String path = null;
                        // A row matches when the constant ends with its first column, so "dat" or
                        // ".dat" both select the .dat path; the .chk file itself is never
                        // size-checked.
                        if (MrswFontConstants.FONT_FILE_EXTENSION_1.endsWith(da)) {
                            path = getDownloadFontComponents().getPathDat();
                        } else if (MrswFontConstants.FONT_FILE_EXTENSION_2.endsWith(da)) {
                            path = getDownloadFontComponents().getPathTmh();
                        }
                        // Not chained with else, so a later match replaces a path set above.
                        if (MrswFontConstants.FONT_FILE_EXTENSION_3.endsWith(da)) {
                            path = getDownloadFontComponents().getPathTmv();
                        }
                        if (MrswFontConstants.FONT_FILE_EXTENSION_4.endsWith(da)) {
                            path = getDownloadFontComponents().getPathPit();
                        }
                        if (!TextUtils.isEmpty(path)) {
                            String fileSize = FileUtils.getPathSizeString(path);
                            // Sizes are compared as text, ignoring case; an empty size from
                            // FileUtils lets the row pass.
                            if (!TextUtils.isEmpty(fileSize) && !fileSize.equalsIgnoreCase(size)) {
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(bufferedReader);
        }

        return true;
    }

    // リトライ数のデクリメント
    public void decreaseRetryCount() {
        --retryCount;
    }

    // ダウンロードコンポーネントの実行
    public void executeDownload() {
        boolean isEnabledDownload = ReaderSettings.getInstance().getPreferences().isFontDownloadSettingsEnabled();

        DownloadRequest param = new DownloadRequest(ReaderSettings.getInstance().getPreferences()
                .getServerUrl("Font", MrswFontConstants.baseUrl), -1, "", "");

        TextCallback callback = this::onPathDownloaded;

        // Unlike the four data paths, the .chk path has no empty check and never reports -10000.
        String path = downloadFontComponents.getPathChk();
        if (isEnabledDownload && !FileUtils.pathExists(path)) {
            // Marks the component as running, so tryExecuteDownload will not start it again
            // meanwhile.
            setStatus(1);
            NetUtils.executeParallel(new FileDownloadTask(param, downloadFontPath, callback), fileNameChk);
        } else {
            callback.onTextLoaded(0, path);
        }

        path = downloadFontComponents.getPathDat();
        if (TextUtils.isEmpty(path)) {
            callback.onTextLoaded(-10000, path);
        } else if (isEnabledDownload && !FileUtils.pathExists(path)) {
            setStatus(1);
            NetUtils.executeParallel(new FileDownloadTask(param, downloadFontPath, callback), fileNameDat);
        } else {
            callback.onTextLoaded(0, path);
        }

        path = downloadFontComponents.getPathTmh();
        if (TextUtils.isEmpty(path)) {
            callback.onTextLoaded(-10000, path);
        } else if (isEnabledDownload && !FileUtils.pathExists(path)) {
            setStatus(1);
            NetUtils.executeParallel(new FileDownloadTask(param, downloadFontPath, callback), fileNameTmh);
        } else {
            callback.onTextLoaded(0, path);
        }

        path = downloadFontComponents.getPathTmv();
        if (TextUtils.isEmpty(path)) {
            callback.onTextLoaded(-10000, path);
        } else if (isEnabledDownload && !FileUtils.pathExists(path)) {
            setStatus(1);
            NetUtils.executeParallel(new FileDownloadTask(param, downloadFontPath, callback), fileNameTmv);
        } else {
            callback.onTextLoaded(0, path);
        }

        path = downloadFontComponents.getPathPit();
        if (TextUtils.isEmpty(path)) {
            callback.onTextLoaded(-10000, path);
        } else if (isEnabledDownload && !FileUtils.pathExists(path)) {
            setStatus(1);
            NetUtils.executeParallel(new FileDownloadTask(param, downloadFontPath, callback), fileNamePit);
        } else {
            callback.onTextLoaded(0, path);
        }
    }

    /**
     * Getters
     */
    public MrswMeCLSupporter.DownloadFontComponents getDownloadFontComponents() {
        return downloadFontComponents;
    }

    public String getDownloadFontPath() {
        return downloadFontPath;
    }

    public int getDownloadedCount() {
        return downloadedCount;
    }

    public String getHashName() {
        return hashName;
    }

    public String getName() {
        return downloadFontComponents.getName();
    }

    // 全てのダウンロードが完了したかどうか
    public boolean isAllDownloaded() {
        return (downloadedCount >= MrswFontConstants.FONT_FILE_COUNT);
    }

    // フォントのダウンロード処理が実行中かどうか
    public boolean isProcessing() {
        return (status == 1 ||
                status == 2);
    }

    // ダウンロードコンポーネントの初期化
    public void refresh() {
        resetDownloadedCount();
        setStatus(0);
    }

    /**
     * Setters
     */
    public void setDownloadFontPath(String downloadFontPath) {
        this.downloadFontPath = downloadFontPath;
    }

    public void setFileNameChk(String fileNameChk) {
        this.fileNameChk = fileNameChk;
        this.downloadFontComponents.setPathChk(FileUtils.joinPath(downloadFontPath, this.fileNameChk));
    }

    public void setFileNameDat(String fileNameDat) {
        this.fileNameDat = fileNameDat;
        this.downloadFontComponents.setPathDat(FileUtils.joinPath(downloadFontPath, this.fileNameDat));
    }

    public void setFileNamePit(String fileNamePit) {
        this.fileNamePit = fileNamePit;
        this.downloadFontComponents.setPathPit(FileUtils.joinPath(downloadFontPath, this.fileNamePit));
    }

    public void setFileNameTmh(String fileNameTmh) {
        this.fileNameTmh = fileNameTmh;
        this.downloadFontComponents.setPathTmh(FileUtils.joinPath(downloadFontPath, this.fileNameTmh));
    }

    public void setFileNameTmv(String fileNameTmv) {
        this.fileNameTmv = fileNameTmv;
        this.downloadFontComponents.setPathTmv(FileUtils.joinPath(downloadFontPath, this.fileNameTmv));
    }

    /**
     * hashName, the MD5 of the name, is set here, and initialize uses it for the folder and for
     * every file name, so setName must come first.
     */
    public void setName(String name) {
        downloadFontComponents.setName(name);
        hashName = StringUtils.md5(name);
    }

    public void setNumber(int number) {
        downloadFontComponents.setNumber(number);
    }

    public void setStatus(@MrswFontConstants.status int status) {
        this.status = status;
    }

    public void setType(int type) {
        downloadFontComponents.setType(type);
    }

    // リトライ可能かどうか
    public boolean shouldRetry() {
        return (retryCount >= 0);
    }
}
