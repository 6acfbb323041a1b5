/*
 * Buffers banner taps in a JSON file and trims them after a successful upload. recordTap appends
 * an entry with the banner id and a timestamp. buildTapJson reads the file, stores its length in
 * sentTapCount and wraps the array with the book id for sending. handleSendResult takes the server
 * reply and removes those first sentTapCount entries. Every method that touches the file or
 * counter locks on the class, and buildTapJson must run before handleSendResult so the counter
 * marks the sent entries.
 */
package app.recommend;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.co.dalvozo.newsstand.app.AppApplication;

import app.common.DateUtil;
import app.common.FileUtils;

import app.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a persistent JSON array of banner taps and removes the sent taps once the server confirms
 * receipt.
 */
public class BannerTapLog {
    /**
     * Number of leading entries in the last built payload; reset to 0 after each trim.
     */
    private static int sentTapCount;

    public static void handleSendResult(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            // Only a reply whose result field is 0 counts as success; a missing field reads as -1
            // and a non-JSON reply is just logged.
            if (new JSONObject(result).optInt("result", -1) == 0) {
                deleteCacheFile();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static synchronized void deleteCacheFile() {
        JSONArray tapArray = readTapLog();
        // Example: 3 taps were sent and 2 more were recorded during the upload, so the file holds
        // 5 and indices 3 and 4 are written back. With sentTapCount 0, the whole array is
        // rewritten unchanged. With no newer taps, the file is deleted.
        if (tapArray.length() > sentTapCount) {
            JSONArray rest = new JSONArray();
            for (int i = sentTapCount; i < tapArray.length(); i++) {
                rest.put(tapArray.opt(i));
            }
            sentTapCount = 0;
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(rest.toString().getBytes("UTF-8"));
                FileUtils.copyStreamToFile(in, getTapFilePath());
            } catch (UnsupportedEncodingException e) {
            } finally {
                FileUtils.closeQuietly(in);
            }
            return;
        }
        sentTapCount = 0;
        String cacheFilePath = getTapFilePath();
        if (FileUtils.fileExists(cacheFilePath)) {
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.isFile()) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Returns an empty array when the file is missing, unreadable or not valid JSON. Lines are
     * joined without separators, which fits the single-line text that JSONArray.toString writes.
     */
    private static synchronized JSONArray readTapLog() {
        String cacheFilePath = getTapFilePath();
        if (FileUtils.fileExists(cacheFilePath)) {
            BufferedInputStream in = null;
            BufferedReader rd = null;
            try {
                in = new BufferedInputStream(new FileInputStream(cacheFilePath));
                rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder body = new StringBuilder();
                while (true) {
                    String line = rd.readLine();
                    if (line == null) {
                        break;
                    }
                    body.append(line);
                }
                return new JSONArray(body.toString());
            } catch (Exception e) {
                // an unreadable log is treated as empty
            } finally {
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(rd);
            }
        }
        return new JSONArray();
    }

    public static String buildTapJson() {
        String body;
        synchronized (BannerTapLog.class) {
            try {
                JSONArray tapArray = readTapLog();
                // Taps recorded after this point lie beyond the count and survive the later trim.
                sentTapCount = tapArray.length();
                if (tapArray.length() > 0) {
                    JSONObject root = new JSONObject();
                    root.put("book_id", AppApplication.getInstance().getBookId());
                    root.put("tap", tapArray);
                    body = root.toString();
                } else {
                    body = null;
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return body;
    }

    private static String getTapFilePath() {
        return AppStorage.getFilePath("banner_tap.json");
    }

    /**
     * Rewrites the whole file with the new entry appended. If the existing file could not be
     * parsed, it is replaced by an array holding only this tap.
     */
    public static synchronized void recordTap(int bannerId) {
        try {
            JSONArray tapArray = readTapLog();
            JSONObject item = new JSONObject();
            item.put("banner_id", bannerId);
            item.put("date", DateUtil.currentIsoTimestamp());
            tapArray.put(item);
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(tapArray.toString().getBytes("UTF-8"));
                FileUtils.copyStreamToFile(in, getTapFilePath());
            } catch (UnsupportedEncodingException e) {
                return;
            } finally {
                FileUtils.closeQuietly(in);
            }
        } catch (JSONException e) {
        }
    }
}
