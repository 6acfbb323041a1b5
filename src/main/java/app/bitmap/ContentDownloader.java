/*
 * Downloads a book's listed files into a local folder under userPath, over HTTP through
 * FileDownloadTask or out of an archive through ZipLoadTask, chosen by the URL type found at
 * construction. startLoading parses the issuelist (JSON or tab-separated) into allItems,
 * pendingItems and indexMap, then initWorkers starts up to ten worker slots. Each slot takes the
 * next pending item, or else any listed item not yet marked ignored; after a successful load it
 * records the file's hash in PageStore and pulls another item. A bitmask of halted slots shows
 * when all ten are idle, at which point progress is written to PageStore. loadFile, loadBitmap and
 * requestItem fetch single files, and requestItem can restart idle workers.
 */
package app.bitmap;

import app.tasks.DownloadRequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.tasks.FileDownloadTask;
import app.tasks.NetUtils;
import app.tasks.ZipLoadTask;
import app.util.FileUtils;
import app.util.StringUtils;
import app.util.NetworkUtils;
import app.store.ContentSettings;
import app.book.BookMetadata;
import app.ui.BitmapCallback;
import app.ui.IntCallback;
import app.ui.PageCallback;
import app.ui.TextCallback;
import app.ui.TrackListener;

import cache.PageStore;

import jp.co.dalvozo.library.ReaderSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a method: loadFile(),
 * which is used to load various types of ebook contents to local cache.
 */
public class ContentDownloader {
    /**
     * Must equal the length of WORKER_HALTED and fit the 1023 all-halted mask (ten bits set);
     * changing one without the others breaks the completion checks.
     */
    protected static final int NUM_OF_WORKERS = 10;
    /**
     * Per-slot buffer of 32 × 1024 = 32768 bytes, allocated lazily in startWorkerTask and dropped
     * by clearBuffer when the slot halts.
     */
    protected static final int WORKER_BUFFER_SIZE = 32 * 1024;
    /**
     * requestItem inserts a new item before the first queued item with a larger priority, so lower
     * values are taken first.
     */
    protected static final int DEFAULT_PRIORITY = 70000;

    /**
     * startWorkerTask goes on only in STATE_DOWNLOAD or STATE_ISSUELIST_COMPLETE; skipIfCached
     * halts a slot started in STATE_NONE or STATE_ERROR.
     */
    protected static final int STATE_NONE = 0;
    protected static final int STATE_DOWNLOAD = 1;
    protected static final int STATE_ERROR = 2;
    protected static final int STATE_ISSUELIST_COMPLETE = 16;

    /**
     * Values returned by FileUtils.getUrlType for the request URL; every load path branches on
     * them, and STORAGE_NONE leads to code -20223 or to no transfer at all.
     */
    protected static final int STORAGE_NONE = 0;
    protected static final int STORAGE_URL = 1;
    protected static final int STORAGE_ZIP = 2;

    /**
     * Static, so shared by every ContentDownloader. g_stop is set by cancel() and blocks the
     * count-only update in saveProgress; g_retry lets one -20222 failure pass unchanged, is
     * cleared by it, and is set again by any worker success or allowRetry.
     */
    private static Boolean g_stop = false;
    private static Boolean g_retry = true;

    /**
     * Slot i owns bit 1 << i; ORing all ten gives 1 + 2 + … + 512 = 1023, the value compared
     * against to detect that every slot has halted.
     */
    private static final int[] WORKER_HALTED = {
            0b00000000000000000000000000000001,
            0b00000000000000000000000000000010,
            0b00000000000000000000000000000100,
            0b00000000000000000000000000001000,
            0b00000000000000000000000000010000,
            0b00000000000000000000000000100000,
            0b00000000000000000000000001000000,
            0b00000000000000000000000010000000,
            0b00000000000000000000000100000000,
            0b00000000000000000000001000000000
    };
    /**
     * Both are resolved under userPath; the issuelist is never stored in PageStore by storeHash,
     * and its modification time is saved with the progress.
     */
    protected static final String MIMETYPE_FILENAME = "mimetype";
    protected static final String ISSUELIST_FILENAME = "issuelist";

    /** Storage type derived from the content URL */
    private int storageType = STORAGE_NONE;
    /** List mode stored with the progress: 0 none, 1 standard, 2 trial */
    private int listMode = 0;
    /**
     * Every kept issuelist entry in list order; an entry's order is its index here, and its
     * ignored flag marks it as already present locally, so workers stop fetching it.
     */
    private ArrayList<ListItem> allItems = null;
    /** Pairs of <filename, index> */
    private java.util.HashMap<String, Integer> indexMap = null;
    /**
     * trackEnd is the number of kept issuelist entries; trackChange counts entries marked ignored.
     * When all slots halt with the two equal, the listener gets onTrackStart(0).
     */
    private int trackEnd = 0;
    private int trackChange = 0;
    /**
     * Items waiting for a slot; it also serves as the lock for queue changes and for building the
     * workers list.
     */
    private ArrayList<ListItem> pendingItems = null;
    private int state = STATE_NONE;
    /**
     * Slots are created in order 0..n-1, so slot i sits at index i, which startWorkerTask relies
     * on when it calls workers.get(index).
     */
    private ArrayList<WorkerTask> workers = null;
    private byte[][] workerBuffers = new byte[NUM_OF_WORKERS][];
    private int workerHalted = 0;
    private TrackListener listener = null;
    private JSONObject properties = null;
    /**
     * Worker starts are posted here, so startWorkerTask runs on the main looper after
     * assignNextItem has left its pendingItems lock.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String moonlightId;
    private final String userPath;
    private final DownloadRequest key;

    public ContentDownloader(Context context, String moonlightId, String userPath, DownloadRequest key) {
        this.context = context;
        this.moonlightId = moonlightId;
        this.userPath = userPath;
        this.key = key;
        // With a null key the storage type stays STORAGE_NONE.
        if (null != key) {
            this.storageType = FileUtils.getUrlType(key.getUrl());
        }
    }

    public ContentDownloader(
            Context context,
            String moonlightId,
            String userPath,
            DownloadRequest key,
            boolean isTrial) {
        this.context = context;
        this.moonlightId = moonlightId;
        this.userPath = userPath;
        this.key = key;
        if (null != key) {
            this.storageType = FileUtils.getUrlType(key.getUrl());
        }
        // listMode is 2 for a trial list and 1 otherwise; the other constructor leaves it 0. It is
        // saved by writeState.
        this.listMode = isTrial ? 2 : 1;
    }

    /**
     * A file to fetch with its expected hash; order is its index in allItems, or -1 for items that
     * are not issuelist entries, whose success then leaves allItems untouched.
     */
    private class ListItem {
        private String fileName;
        private String hash;
        private int order;
        private int priority = DEFAULT_PRIORITY;
        /**
         * Only read on allItems entries; set once the file is found with a matching stored hash or
         * has loaded successfully.
         */
        private boolean ignored = false;
        private PageCallback callback;

        public ListItem (
                String filename,
                String hash,
                int order,
                int priority,
                PageCallback callback
        ) {
            this.fileName = filename;
            this.hash = hash;
            this.order = order;
            this.priority = priority;
            this.callback = callback;
        }

        /**
         * Issuelist entries use this form: DEFAULT_PRIORITY and no callback.
         */
        public ListItem(String filename, String hash, int order) {
            this.fileName = filename;
            this.hash = hash;
            this.order = order;
        }

        public ListItem(String filename, String hash, int priority, PageCallback callback) {
            this.fileName = filename;
            this.hash = hash;
            this.order = -1;
            this.priority = priority;
            this.callback = callback;
        }

        /**
         * Items without a hash in properties get this fixed hash; hashMatches compares it like any
         * other.
         */
        public ListItem(String filename, int priority, PageCallback callback) {
            this.fileName = filename;
            this.hash = "0000000000";
            this.order = -1;
            this.priority = priority;
            this.callback = callback;
        }

        /**
         * Only the tab-separated parser calls this, skipping entries with these four extensions;
         * JSON lists are not filtered by it.
         */
        public boolean isAsset() {
            return this.fileName.endsWith(".dat")
                || this.fileName.endsWith(".tmh")
                || this.fileName.endsWith(".tmv")
                || this.fileName.endsWith(".pit");
        }
    }

    /**
     * One slot: its index i (0..9) and the item it last took; item keeps its old value after a
     * slot halts.
     */
    private class WorkerTask {
        private int i;
        private ListItem item;

        public WorkerTask(int i) {
            this.i = i;
        }
    }

    /**
     * Both posted entry points run startWorkerTask for the slot's index.
     */
    private void startWorker(WorkerTask request) {
        startWorkerTask(request.i);
    }

    private void startWorkerAfterCheck(WorkerTask request) {
        startWorkerTask(request.i);
    }

    /**
     * Stream callback invoked upon completing mime-type resolution.
     */
    private static void finishMimeType(
            IntCallback callback,
            int code,
            String target
    ) {
        // A local mimetype file decides the result whatever the transfer reported; a read of -1
        // turns into code -20103. With no file, codes 0 and -20221 (the code loadItemList also
        // uses for FileNotFoundException) give (0, 0), and any other code is passed on with -1,
        // e.g. -20222 gives (-20222, -1).
        if (FileUtils.pathExists(target)) {
            final int mimeType = BitmapLoader2.readEncryptionType(target);
            if (mimeType != -1) {
                callback.onValueChanged(0, mimeType);
                return;
            }
            code = -20103;
        }

        // A missing mimetype file is not treated as an error
        else if (
                code == -20221 ||
                code == 0
        ) {
            callback.onValueChanged(0, 0);
            return;
        }

        callback.onValueChanged(code, -1);
    }

    /**
     * Result handler for loadFile on listed entries: success stores the hash and marks the entry
     * ignored; the caller's callback runs for every code, but the listener is not told.
     */
    private void onFileLoaded(
            ListItem item,
            TextCallback callback,
            int code,
            String path
    ) {
        if (code == 0) {
            storeHash(item.fileName, item.hash);
            // Marking only entries not yet ignored keeps trackChange from counting one file twice.
            if (
                item.order != -1 &&
                !allItems.get(item.order).ignored
            ) {
                allItems.get(item.order).ignored = true;
                trackChange++;
            }
        }
        callback.onTextLoaded(code, path);
    }

    /**
     * Result handler for worker slots: success pulls the next item and records this one; failure
     * halts the slot for good, and the last halt saves progress.
     */
    private void onWorkerFileLoaded(
            ListItem item,
            WorkerTask task,
            int code,
            String path
    ) {
        if (code == 0) {
            // The next item is chosen before this one's hash is stored; its start is posted to the
            // main handler rather than run here.
            assignNextItem(task);

            g_retry = true;
            storeHash(item.fileName, item.hash);
            if (
                item.order != -1 &&
                !allItems.get(item.order).ignored
            ) {
                allItems.get(item.order).ignored = true;
                trackChange++;
            }
        }
        else {
            // Example: after a success, a first -20222 is reported as -20222 and clears g_retry;
            // another -20222 before any success is reported as -20223.
            if (code == -20222) {
                if (g_retry) {
                    g_retry = false;
                }
                else {
                    code = -20223;
                }
            }

            // Once all ten bits are set, state becomes STATE_NONE, so skipIfCached halts any slot
            // started afterwards.
            clearBuffer(task.i);
            this.workerHalted |= WORKER_HALTED[task.i];
            if (this.workerHalted == 1023) {
                this.state = STATE_NONE;
                saveState(code);
            }
        }

        // The item's own callback and the listener hear both successes and failures.
        if (item.callback != null) {
            item.callback.onEvent(item.fileName, item.priority, code);
        }
        if (this.listener != null) {
            this.listener.onTrackChange(this.trackChange);
        }
    }

    /**
     * Stream callback invoked upon completing binary stream download.
     */
    private static void onBitmapDecoded(
            int sampleSize,
            int width,
            int height,
            BitmapCallback callback,
            int code,
            String filename
    ) {
        // An existing file decides the result: a decoded bitmap gives code 0 even if the transfer
        // reported an error, and a failed decode gives -20223. Without the file the transfer code
        // is passed on with a null bitmap.
        if (FileUtils.pathExists(filename)) {
            Bitmap bm = BitmapLoader2.loadSampledBitmap(
                filename,
                sampleSize,
                width,
                height
            );
            if (bm != null) {
                callback.onBitmapLoaded(0, bm);
            }
            else {
                callback.onBitmapLoaded(
                    -20223,
                    null
                );
            }
        }
        else {
            callback.onBitmapLoaded(code, null);
        }
    }

    /**
     * Stream callback invoked upon completing binary stream download.
     */
    private static void loadBitmapAsset(
            int sampleSize,
            BitmapCallback callback,
            int code,
            String filename
    ) {
        Bitmap result = null;

        if (FileUtils.pathExists(filename)) {
            // An existing file that decodes counts as success whatever the transfer reported.
            result = BitmapLoader2.loadBitmap(filename, sampleSize);
            code = result != null ? 0 : -20223;
        }
        // Without a local file the transfer code is passed on unchanged with a null bitmap.
        callback.onBitmapLoaded(code, result);
    }

    /**
     * Stream callback invoked upon completing mime-type resolution.
     */
    private void fallbackBitmap(
            BitmapCallback callback,
            String pathname,
            int code,
            int sampleSize
    ) {
        // Receives (code, value) from readMimeType; on success the file is loaded and decoded by
        // loadBitmapAsset, which takes no target width or height.
        if (code == 0) {
            loadFile(pathname, (
                innerCode,
                filename
            ) -> loadBitmapAsset(sampleSize, callback, innerCode, filename));
        }
        else {
            callback.onBitmapLoaded(code, null);
        }
    }

    /**
     * Dropping the reference lets the buffer be collected; startWorkerTask allocates a fresh one
     * if the slot starts again.
     */
    private void clearBuffer(int index) {
        if (this.workerBuffers[index] != null) {
            this.workerBuffers[index] = null;
        }
    }

    /**
     * Starts min(n, 10) slots for n pending items and marks the rest halted at once. Example: 3
     * pending → slots 0, 1, 2 start and bits 3..9 are set (mask 1016), reaching 1023 when those
     * three halt.
     */
    private void initWorkers() {
        this.workerHalted = 0;
        synchronized (this.pendingItems) {
            int n = this.pendingItems.size();
            // With nothing pending no slot is created, the state is left as is and the mask
            // becomes 1023 without saveState being called.
            if (n > 0) this.state = STATE_DOWNLOAD;

            // Each call replaces the list, so slot indexes start from 0 again.
            this.workers = new ArrayList<>();
            for (int i = 0; i < NUM_OF_WORKERS; i++) {
                if (i < n) {
                    synchronized (this.workers) {
                        WorkerTask request = new WorkerTask(i);
                        this.workers.add(request);
                        assignNextItem(request);
                    }
                }
                else {
                    this.workerHalted |= WORKER_HALTED[i];
                }
            }
        }
    }

    /**
     * First pass takes the first pending item that no other slot holds, removes it from the queue
     * and posts its start. Otherwise a listed entry not yet ignored and not held by another slot
     * is fetched again, without removing anything. If neither exists the slot halts; when all ten
     * have halted, progress is saved with STATE_ISSUELIST_COMPLETE.
     */
    private void assignNextItem(WorkerTask request) {
        boolean found = false;
        boolean filesReady = false;

        synchronized (this.pendingItems) {
            string:
            for (ListItem pending : this.pendingItems) {
                boolean overlapping = false;
                file:
                for (WorkerTask worker : workers) {
                    // Only other slots count as overlap; the requesting slot's previous item is
                    // skipped through the index check.
                    if (worker.item != null) {
                        if (
                            worker.i == request.i ||
                            !TextUtils.equals(
                                pending.fileName,
                                worker.item.fileName
                            )
                        ) {
                            continue file;
                        }
                        overlapping = true;
                        break file;
                    }
                }

                // This item is currently downloading -> ignore it
                if (overlapping) {
                    continue string;
                }

                found = true;
                request.item = pending;
                // The loop breaks right after this removal, so the iterator never advances over
                // the changed list.
                this.pendingItems.remove(request.item);
                handler.post(() -> startWorker(request));
                break string;
            }
        }
        if (!found) {
            string:
            for (ListItem file : this.allItems) {
                if (!file.ignored) {
                    boolean overlapping = false;
                    worker:
                    for (WorkerTask worker : workers) {
                        if (
                            worker.i != request.i &&
                            TextUtils.equals(file.fileName, worker.item.fileName)
                        ) {
                            overlapping = true;
                            break worker;
                        }
                    }
                    if (!overlapping) {
                        filesReady = true;
                        // The copy keeps the entry's order, so its success marks the original
                        // entry ignored; it has no callback and default priority.
                        request.item = new ListItem(file.fileName, file.hash, file.order);
                        handler.post(() -> startWorkerAfterCheck(request));
                        break string;
                    }
                }
            }
        }
        // Reached only when neither the queue nor the list offered a file free of other slots.
        if (!found && !filesReady) {
            clearBuffer(request.i);
            this.workerHalted |= WORKER_HALTED[request.i];

            // 1023 means all ten slot bits are set.
            if (this.workerHalted == 1023) {
                this.state = STATE_ISSUELIST_COMPLETE;
                this.saveState(0);

                // No file to download and all issuelist items are processed
                if (this.trackEnd == this.trackChange) {
                    // Fired only when every kept entry has been counted through trackChange.
                    if (this.listener != null) {
                        this.listener.onTrackStart(0);
                    }
                }
            }
        }
    }

    /**
     * True only when PageStore's recorded hash for this file equals the expected one; a file with
     * no recorded hash counts as stale.
     */
    private synchronized boolean hashMatches(String file, String hash) {
        return hash.equals(
            PageStore.getHash(
                this.context,
                this.moonlightId,
                file
            )
        );
    }

    /**
     * Called when all slots fail and halt, when all have finished, and from pause; zip storage
     * also has its archive closed.
     */
    private void saveState(int code) {

        this.saveProgress();

        if (this.storageType == STORAGE_ZIP) ZipLoadTask.closeZip();
    }

    private String resolvePath(String pathname) {
        return FileUtils.joinPath(userPath, pathname);
    }

    /**
     * File.lastModified gives 0 for a missing file, so the value is then "0".
     */
    private String issueListTimestamp() {
        return String.valueOf(
            new File(resolvePath(ISSUELIST_FILENAME)).lastModified()
        );
    }

    /**
     * Order: halt check, local cache check, font-archive redirect, then a transfer chosen by
     * storage type.
     */
    private void startWorkerTask(int index) {
        WorkerTask request = workers.get(index);
        ListItem pending = request.item;

        // Despite the name, this halts the slot when loading was stopped or failed.
        if (skipIfCached(index)) return;

        // A local file with a matching recorded hash counts as a success without a transfer, and
        // the slot moves straight on to its next item.
        if (
            FileUtils.pathExists(resolvePath(pending.fileName)) &&
            hashMatches(pending.fileName, pending.hash)
        ) {
            if (pending.callback != null) {
                pending.callback.onEvent(
                    pending.fileName,
                    pending.priority,
                    0
                );
            }
            if (
                pending.order != -1 &&
                !this.allItems.get(pending.order).ignored
            ) {
                this.allItems.get(pending.order).ignored = true;
                this.trackChange++;
            }
            if (this.listener != null) {
                this.listener.onTrackChange(this.trackChange);
            }
            this.assignNextItem(request);
            return;
        }

        TextCallback callback = (code, filename) -> onWorkerFileLoaded(
            pending,
            request,
            code,
            filename
        );
        // Files whose name starts with a font alias come from the font's own archive at
        // userPath/src. Example: alias "fonts/a" and file "fonts/a/x.ttf" give "/x.ttf", then
        // entry "x.ttf" after the leading separator is dropped. These loads get no worker buffer.
        if (
            ReaderSettings.getInstance() != null &&
            ReaderSettings.getInstance().getEngineSettingsOwner() != null
        ) {
            for (
                BookMetadata.FontMap.FontEntry font : ReaderSettings.getInstance()
                    .getEngineSettingsOwner()
                    .getCatalogMap()
                    .values()
            ) {
                if (pending.fileName.startsWith(font.getAlias())) {
                    String redirect = FileUtils.joinPath(this.userPath, font.getSrc());
                    redirect = FileUtils.toFileUrl(redirect);
                    String entryName = pending.fileName.replace(font.getAlias(), "");
                    if (entryName.startsWith(File.separator)) {
                        entryName = entryName.substring(1);
                    }
                    ZipLoadTask task = new ZipLoadTask(redirect, this.userPath, callback);
                    NetUtils.executeParallel(task, entryName, pending.fileName);
                    return;
                }
            }
        }

        // The buffer is kept per slot and reused for every item that slot handles.
        if (this.workerBuffers[index] == null) {
            this.workerBuffers[index] = new byte[WORKER_BUFFER_SIZE];
        }

        if (this.storageType == STORAGE_URL) {
            FileDownloadTask task = new FileDownloadTask(
                this.key,
                this.userPath,
                callback,
                this.workerBuffers[index]
            );
            NetUtils.executeParallel(task, pending.fileName);
        }
        else if (this.storageType == STORAGE_ZIP) {
            ZipLoadTask task = new ZipLoadTask(
                this.key.getUrl(),
                this.userPath,
                callback,
                this.workerBuffers[index]
            );
            NetUtils.executeParallel(task, pending.fileName);
        }
        // Error case
        else if (pending.callback != null) {
            pending.callback.onEvent(
                pending.fileName,
                pending.priority,
                -20223
            );
        }
    }

    /**
     * Recording the hash makes later hashMatches calls treat the file as cached.
     */
    private synchronized void storeHash(
            String file,
            String hash
    ) {
        if (!ISSUELIST_FILENAME.equals(file)) {
            PageStore.addCacheFile(
                this.context,
                this.moonlightId,
                file,
                hash
            );
        }
    }

    /**
     * Store current download status to the database
     * when it differs from the stored one.
     */
    private synchronized void saveProgress() {
        // Progress is keyed by a hash of contentKey. If the stored total differs from trackEnd the
        // state is written; otherwise only when trackChange exceeds the stored count and cancel()
        // has not been called. Example: stored 40 total and 12 done, now 40 and 15 → written; 40
        // and 10 → left.
        int hash = ContentSettings.safeHash(this.contentKey);
        int total = PageStore.getFileCountMax(this.context, this.moonlightId, hash);
        if (this.trackEnd != total) {
            this.writeState(this.trackEnd, this.trackChange, hash);
        }
        else {
            final int changed = PageStore.getFileCountProgress(
                this.context,
                this.moonlightId,
                hash
            );
            if (!g_stop && changed < this.trackChange) {
                this.writeState(this.trackEnd, this.trackChange, hash);
            }
        }
    }

    /** @see #saveProgress() */
    private synchronized void writeState(
            final int end,
            final int change,
            final int hash
    ) {
        // Saves the totals with the issuelist's modification time, listMode and the content hash.
        PageStore.addContentSettings(
            this.context,
            this.moonlightId,
            "",
            0L,
            end,
            change,
            this.issueListTimestamp(),
            this.listMode,
            hash
        );
    }

    /**
     * Halts the worker when loading is stopped or has failed.
     *
     * @return true if the worker was halted
     */
    private boolean skipIfCached(int i) {
        // No completion check follows here, so a slot halted this way triggers no saveState or
        // listener call.
        if (this.state == STATE_ERROR || this.state == STATE_NONE) {
            this.clearBuffer(i);
            this.workerHalted |= WORKER_HALTED[i];
            return true;
        }
        return false;
    }

    /**
     * Set by startLoading before loadItemList runs, because loadItemList ends with saveProgress,
     * which reads it.
     */
    private String contentKey;

    /**
     * Load the issuelist, then start downloads according to this list.
     * @param issuelist The issue list file of a book
     * @param issuelistOffset Passed on when opening the issuelist stream
     * @param contentKey The key belongs to a certain periodical on a server
     * @param useTrial Use the group "trial" of a list
     * @param fileUncensored Use the entry "uncensored" as real filename
     * @param listener The object listens to the loading state
     */
    public void startLoading(
            String issuelist,
            int issuelistOffset,
            String contentKey,
            boolean useTrial,
            boolean fileUncensored,
            TrackListener listener
    ) {
        // Listener and contentKey are set before parsing, since loadItemList reports onTrackEnd
        // and saves progress.
        this.listener = listener;
        this.contentKey = contentKey;
        int code = this.loadItemList(
            issuelist,
            issuelistOffset,
            contentKey,
            useTrial,
            fileUncensored
        );

        // Any parse error, including -20221, reaches the listener as -20223.
        if (code == 0) {
            this.initWorkers();
        }
        else if (this.listener != null) {
            this.listener.onTrackStart(-20223);
        }
    }

    /**
     * Add or update an item, e.g. a user specified item which is not in the issuelist
     * @param pathname The path of the item relative to the book home
     * @param priority Items with lower values are queued first
     * @param callback Callback to be notified of the result
     */
    public void requestItem(
            String pathname,
            int priority,
            PageCallback callback
    ) {
        // Nothing happens until a list has been loaded.
        if (this.pendingItems != null) {
            ListItem toAdd = null;
            // Listed file: already ignored → immediate success; present with a matching hash →
            // marked, counted and reported as success; otherwise queued with the entry's hash and
            // order plus the caller's priority and callback.
            if (this.indexMap.containsKey(pathname)) {
                final int index = this.indexMap.get(pathname);
                final ListItem entry = this.allItems.get(index);

                if (entry.ignored) {
                    callback.onEvent(pathname, priority, 0);
                    return;
                }
                else if (
                    FileUtils.pathExists(resolvePath(pathname)) &&
                    hashMatches(entry.fileName, entry.hash)
                ) {
                    entry.ignored = true;
                    this.trackChange++;

                    callback.onEvent(pathname, priority, 0);
                    if (this.listener != null) {
                        this.listener.onTrackChange(this.trackChange);
                    }
                    return;
                }
                toAdd = new ListItem(pathname, entry.hash, entry.order, priority, callback);
            }
            else {
                // Unlisted file: the hash comes from properties[pathname].hash; a missing entry or
                // field throws JSONException and leaves it null, so the placeholder hash is used.
                String hash = null;
                if (this.properties != null) {
                    try {
                        hash = this.properties.getJSONObject(pathname).getString("hash");
                    }
                    catch (
                        JSONException e
                    ) {
                        // There is no hash for this item
                        e.printStackTrace();
                    }
                }

                if (TextUtils.isEmpty(hash)) toAdd = new ListItem(pathname, priority, callback);
                else toAdd = new ListItem(pathname, hash, priority, callback);
            }

            // Inserted before the first item with a strictly larger priority, so equal priorities
            // keep arrival order. Example: [10, 20, 20, 30] plus 20 → index 3, after both 20s.
            synchronized (this.pendingItems) {
                int index = 0;
                int numOfItems = this.pendingItems.size();
                for (; index < numOfItems; index++) {
                    if (priority < this.pendingItems.get(index).priority) {
                        break;
                    }
                }

                this.pendingItems.add(index, toAdd);
            }

            // Workers restart only when idle; during a download the item is picked up when a
            // running slot next calls assignNextItem.
            if (
                this.state == STATE_NONE ||
                this.state == STATE_ISSUELIST_COMPLETE
            ) {

                // Font-alias items skip the network check because startWorkerTask reads them from
                // a local archive. Offline, the callback gets -20212 and the item stays queued;
                // with STORAGE_NONE it stays queued with no callback.
                if (this.storageType == STORAGE_URL) {

                    if (
                        ReaderSettings.getInstance() != null &&
                        ReaderSettings.getInstance().getEngineSettingsOwner() != null
                    ) {
                        for (
                                BookMetadata.FontMap.FontEntry font : ReaderSettings
                                        .getInstance()
                                        .getEngineSettingsOwner()
                                        .getCatalogMap()
                                        .values()
                        ) {
                            if (toAdd.fileName.startsWith(font.getAlias())) {
                                this.initWorkers();
                                return;
                            }
                        }
                    }

                    if (
                        !NetworkUtils.isAvailable(this.context)
                    ) {
                        callback.onEvent(
                            pathname,
                            priority,
                            -20212
                        );
                        return;
                    }

                } else if (this.storageType != STORAGE_ZIP) {
                    return;
                }
                this.initWorkers();
            }

        }
    }

    /**
     * Stops the workers and saves the current progress.
     */
    public void pause() {
        // STATE_ERROR makes skipIfCached halt each slot when its next start runs; progress is then
        // saved and a zip archive closed.
        this.state = STATE_ERROR;
        this.saveState(-10000);
    }

    /**
     * Names are those of the parsed list, after any uncensored renaming.
     */
    public boolean containsItem(String pathname) {
        return this.indexMap != null && this.indexMap.containsKey(pathname);
    }

    /**
     * Load the issuelist specified filename and parse with json or tsv format.
     */
    public int loadItemList(
            String filename,
            int offset,
            String contentKey,
            boolean useTrial,
            boolean useUncensored
    ) {
        // The collections are replaced even if parsing later fails, so a failed call leaves
        // partial or empty lists.
        int error = 0;
        InputStream inputStream = null;
        BufferedReader reader = null;

        this.pendingItems = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.indexMap = new HashMap<>();

        try {
            // A null stream skips parsing: the method still saves progress and returns 0, with
            // empty lists and trackEnd unchanged.
            inputStream = BitmapLoader2.openStream(resolvePath(filename), offset);
            if (inputStream != null) {
                String line = null;
                reader = new BufferedReader(new
                    InputStreamReader(inputStream));
                // JSON: lists[contentKey or "default"][trial or standard] holds file names and
                // properties[name] holds hash, an optional unused flag and an optional uncensored
                // name. A name missing from properties throws and returns -20223.
                if (filename.endsWith(".json")) {
                    StringBuilder temp = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        temp.append(line);
                    }
                    JSONObject root = new JSONObject(temp.toString());
                    JSONObject lists = root.getJSONObject("lists");
                    JSONArray items = lists
                        .getJSONObject(StringUtils.defaultIfEmpty(contentKey, "default"))
                        .getJSONArray(useTrial ? "trial" : "standard");
                    this.properties = root.getJSONObject("properties");

                    int index = 0;
                    for (int i = 0; i < items.length(); i++) {
                        String fileName = items.getString(i);
                        JSONObject options = this.properties.getJSONObject(fileName);

                        // Skipped entries take no index, so orders stay 0, 1, 2… without gaps.
                        boolean isUnused = options.has("unused") && options.getBoolean("unused");
                        if (isUnused) {
                            continue;
                        }

                        String hash = options.getString("hash");
                        // The replacement name is what indexMap, downloads and the cache use.
                        if (useUncensored && options.has("uncensored")) {
                            fileName = options.getString("uncensored");
                        }

                        ListItem item = new ListItem(fileName, hash, index);
                        this.pendingItems.add(item);
                        this.allItems.add(item);
                        this.indexMap.put(fileName, index);
                        index++;
                    }
                    
                } else {
                    // Tab-separated: each line is name, tab, hash; the split limit of 2 keeps
                    // further tabs in the hash. The BOM is stripped while i is 0, i.e. up to the
                    // first kept line, and asset lines do not advance i. Example: "a.xhtml\tabc" →
                    // item ("a.xhtml", "abc", 0).
                    for (int i = 0; (line = reader.readLine()) != null; ) {
                        if (i == 0) {
                            line = FileUtils.removeBomText(line);
                        }

                        String[] list = line.split("\t", 2);
                        // Returning here still runs finally, but skips saveProgress and leaves the
                        // lists partly filled.
                        if (list.length != 2) {
                            // Parsing Error
                            return -20223;
                        }

                        ListItem item = new ListItem(list[0], list[1], i);
                        if (item.isAsset()) continue;

                        this.pendingItems.add(item);
                        this.allItems.add(item);
                        this.indexMap.put(list[0], i);
                        i++;
                    }
                }

                // trackEnd counts kept entries only, which is what the all-done check compares
                // against.
                this.trackEnd = this.pendingItems.size();
                this.trackChange = 0;
                if (this.listener != null) {
                    this.listener.onTrackEnd(this.trackEnd);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException gives -20221; other read or JSON errors give -20223; either
            // way progress is not saved.
            error = -20221;
        }
        catch (IOException | JSONException e) {
            error = -20223;
        }
        finally {
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(reader);
        }

        if (error != 0) {
            return error;
        }
        // Saving after each successful parse keeps the stored total in line with the new list.
        this.saveProgress();
        return 0;
    }

    /**
     * Reads the mime-type configuration file
     * from the archive or web-directory that stores the runtime resources.
     * Asynchronous!
     */
    public void readMimeType(IntCallback callback) {
        // The mimetype file is fetched into userPath, then finishMimeType reads it; the result
        // reaches the callback as its second argument. With STORAGE_NONE the callback runs at once
        // with -20223.
        String pathname = resolvePath(MIMETYPE_FILENAME);
        TextCallback task = (
            code,
            filename
        ) -> finishMimeType(callback, code, filename);

        if (this.storageType == STORAGE_URL) {
            FileDownloadTask task2 = new FileDownloadTask(this.key, this.userPath, task);
            NetUtils.executeParallel(task2, MIMETYPE_FILENAME);
        }
        else if (this.storageType == STORAGE_ZIP) {
            ZipLoadTask task2 = new ZipLoadTask(this.key.getUrl(), this.userPath, task);
            NetUtils.executeParallel(task2, MIMETYPE_FILENAME);
        }
        else {
            // should not come here
            callback.onValueChanged(-20223, -1);
        }
    }

    /**
     * Load the specified text file from zip or URL.
     * @param pathname The path of the wanted file relative to the book home
     * @param callback TextCallback to be invoked upon loading
     */
    public void loadFile(String pathname, TextCallback callback) {
        // Listed files get the cache check and success marking through onFileLoaded; unlisted
        // files hand the caller's callback straight to the task, so no hash is stored. A cache hit
        // counts trackChange without telling the listener.
        String file = resolvePath(pathname);

        // If the target file has an entry in the issuelist
        if (this.allItems != null && this.indexMap.containsKey(pathname)) {
            int index = this.indexMap.get(pathname);
            final ListItem entry = this.allItems.get(index);

            if (entry.ignored) {
                callback.onTextLoaded(0, file);
                return;
            }
            // Check files status
            else if (
                FileUtils.pathExists(file) &&
                this.hashMatches(entry.fileName, entry.hash)
            ) {
                entry.ignored = true;
                this.trackChange++;

                callback.onTextLoaded(0, file);
                return;
            }

            TextCallback task = (
                code,
                filename
            ) -> onFileLoaded(entry, callback, code, filename);

            if (this.storageType == STORAGE_URL) {
                FileDownloadTask task2 = new FileDownloadTask(this.key, this.userPath, task);
                NetUtils.executeParallel(task2, pathname);
            }
            else if (this.storageType == STORAGE_ZIP) {
                ZipLoadTask task2 = new ZipLoadTask(this.key.getUrl(), this.userPath, task);
                NetUtils.executeParallel(task2, pathname);
            }
            // Error case
            else callback.onTextLoaded(-20223, file);
        }
        else {
            if (this.storageType == STORAGE_URL) {
                FileDownloadTask task = new FileDownloadTask(this.key, this.userPath, callback);
                NetUtils.executeParallel(task, pathname);
            }
            else if (this.storageType == STORAGE_ZIP) {
                ZipLoadTask task = new ZipLoadTask(this.key.getUrl(), this.userPath, callback);
                NetUtils.executeParallel(task, pathname);
            }
            // Error case
            else callback.onTextLoaded(-20223, file);
        }
    }

    /**
     * Asynchronous image loading.
     *
     * @param pathname Path to the file
     * @param width The target width of the loaded image
     * @param height The target height of the loaded image
     * @param callback Callback which loaded image is returned to
     */
    public void loadBitmap(
            String pathname,
            int width,
            int height,
            BitmapCallback callback
    ) {
        // With a local mimetype file, whatever readEncryptionType returns, -1 included, is used as
        // the sample size and the image is decoded to width × height; otherwise the mimetype is
        // fetched first and fallbackBitmap decodes without a target size.
        String encrypted = resolvePath(MIMETYPE_FILENAME);

        // mime-type is already loaded
        if (FileUtils.pathExists(encrypted)) {
            final int sampleSize = BitmapLoader2.readEncryptionType(encrypted);
            this.loadFile(pathname, (
                code,
                filename
            ) -> onBitmapDecoded(
                sampleSize,
                width,
                height,
                callback,
                code,
                filename
            ));
        }
        else {
            readMimeType((
                code,
                sampleSize
            ) -> this.fallbackBitmap(
                callback,
                pathname,
                code,
                sampleSize
            ));
        }
    }

    public void loadBitmapDefault(
            String pathname,
            BitmapCallback callback
    ) {
        // Zero width and height go straight to loadSampledBitmap.
        loadBitmap(pathname, 0, 0, callback);
    }

    /**
     * Sets the shared static stop flag for all instances; state is left as is, and only
     * saveProgress reads g_stop.
     */
    public void cancel() {
        g_stop = true;
        if (this.listener != null) {
            this.listener.onTrackStart(-10000);
        }
    }

    /**
     * Re-arms the one-time pass for -20222 in onWorkerFileLoaded for all instances.
     */
    public void allowRetry() {
        g_retry = true;
    }

    /**
     * Only queued items are removed, matched by equals; items already in a slot are unaffected,
     * and listed files stay in allItems, so assignNextItem can still fetch them if not ignored.
     */
    public void removeListener(PageCallback callback) {
        if (this.pendingItems != null) {
            synchronized (this.pendingItems) {
                Iterator<ListItem> iterator = this.pendingItems.iterator();
                while (iterator.hasNext()) {
                    ListItem item = iterator.next();
                    if (item.callback != null && item.callback.equals(callback)) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
