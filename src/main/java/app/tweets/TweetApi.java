/*
 * Static entry point for the tweet server. setConfig must run first, since buildUrl and every
 * request read the book code, scheme and host it stores. Admin info is fetched once into the
 * shared session, which gates tweeting per page and supplies the page bounds. Tweet list and post
 * requests run as parallel HttpRequestTasks, with the raw response handed to the caller's
 * listener. The class also formats server timestamps, scales sizes for dense screens and holds a
 * two-tier bitmap cache that ImageLoadTask uses.
 */
package app.tweets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.bookpage.IssueResponse;
import app.callbacks.BooleanCallback;
import app.callbacks.ResponseListener;
import jp.co.dalvozo.library.ServerConfig;
import app.tasks.HttpRequestTask;
import app.tasks.NetUtils;
import app.util.DisplayUtils;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.dalvozo.library.ResourceIdTable;

public class TweetApi {

    /**
     * Until this runs, bookCode, scheme and host stay null, so URLs and request params would carry
     * nulls.
     */
    public static void setConfig(final ServerConfig config) {
        bookCode = config.getBookCode();
        scheme = config.getScheme();
        host = config.getHost();
    }

    public static boolean isTweetAllowed(String pageId) {
        // False until admin info has loaded and parsed successfully; after that the session
        // decides per page.
        return (session == null) ? false : (session.isSuccess() ? session.isAccessible(pageId) : false);
    }

    public static void fetchAdminInfo(final BooleanCallback callback) {
        String url = buildUrl("/mortweet/api/admin/info");

        // A successful session is reused, so the admin request is sent only when no session exists
        // or the last one failed.
        if (session != null && session.isSuccess()) {
            // 既に取得済み
            callback.onResult(true);
        } else {
            Hashtable<String, String> params = new Hashtable<>();
            // The admin endpoint takes the book code as issue_id, while the tweet endpoints send
            // it as book_code.
            params.put("issue_id", bookCode);
            AsyncTask task = new HttpRequestTask("GET", url, params, response -> onAdminInfo(callback, response));
            NetUtils.executeParallel(task);
        }
    }

    private static void onAdminInfo(final BooleanCallback callback, String response) {
        // The session is replaced even when parsing fails. isTweetAllowed then stays false, and
        // the next fetchAdminInfo sends a new request.
        session = new IssueResponse();
        session.parseIssue(response);
        callback.onResult(session.isSuccess());
    }

    public static void fetchTweetList(String pageId, ResponseListener callback) {
        String url = buildUrl("/mortweet/api/twitter/list");

        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_code", bookCode);
        params.put("page_no", pageId);
        // The listener receives the raw response text; parsing is left to the caller.
        AsyncTask task = new HttpRequestTask("GET", url, params, callback);
        NetUtils.executeParallel(task);
    }

    public static void postTweet(final String pageId, final String area, final String message, final String tweetId, ResponseListener callback) {
        final String url = buildUrl("/mortweet/api/twitter/tweet");

        // Hashtable rejects null values, so a null pageId, area, message or tweetId throws
        // NullPointerException before any request starts.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_code", bookCode);
        params.put("page_no", pageId);
        params.put("area", area);
        params.put("message", message);
        params.put("mortweet_id", tweetId);

        AsyncTask task = new HttpRequestTask("POST", url, params, callback);
        NetUtils.executeParallel(task);
    }

    /**
     * Scheme and host come from setConfig; path is set as given. The host may carry a port.
     */
    public static String buildUrl(String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        // encodedAuthority keeps the host text as given, so a value like host:8080 keeps its port
        // unescaped.
        builder.encodedAuthority(host);
        builder.path(path);

        return builder.toString();
    }

    public static String formatDate(Context ctx, String source) {
        // "yyyy-MM-dd HH:mm:ss"
        String s = source;
        // Empty input, or input that doesn't match the expected shape, is returned unchanged.
        if (!TextUtils.isEmpty(source)) {
            Calendar c = parseDateTime(source);
            if (c != null) {
                // The output pattern comes from a string resource and uses the device's default
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat(
                    ctx.getString(ResourceIdTable.dateFormat), Locale.getDefault());
                s = sdf.format(c.getTime());
            }
        }
        return s;
    }

    private static Calendar parseDateTime(String source) {
        if (!TextUtils.isEmpty(source)) {
            // Only the exact 19-character shape is read, by fixed offsets. Year is 0-3, month 5-6,
            // day 8-9, hour 11-12, minute 14-15 and second 17-18; the separators are not checked.
            // Non-digits in those fields throw NumberFormatException.
            if (source.length() == "yyyy-MM-dd HH:mm:ss".length()) {
                Calendar c = Calendar.getInstance();
                int year = Integer.parseInt(source.substring(0, 4));
                // Calendar months start at 0, so the text month is reduced by one.
                int month = Integer.parseInt(source.substring(5, 7)) - 1;
                int day = Integer.parseInt(source.substring(8, 10));
                int hour = Integer.parseInt(source.substring(11, 13));
                int minute = Integer.parseInt(source.substring(14, 16));
                int second = Integer.parseInt(source.substring(17, 19));

                // Only six fields are set, so milliseconds keep the current time's value and the
                // default time zone applies.
                c.set(year, month, day, hour, minute, second);
                return c;
            }
        }
        return null;
    }

    /**
     * Doubles the value on dense screens. Small and normal layouts need xxhigh density, and larger
     * layouts need xhigh. For example, 24 becomes 48 on a normal-size xxhigh screen but stays 24
     * on a normal-size xhigh one.
     */
    public static int scaleByDensity(Context ctx, int value) {
        int scale = 1;
        int density = DisplayUtils.getDensityDpi(ctx);
        // Masking keeps only the size bits of the screen layout value, so the switch compares
        // sizes alone.
        int size = DisplayUtils.getScreenLayoutSize(ctx)  & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (density >= DisplayMetrics.DENSITY_XXHIGH) {
                    scale = 2;
                }
                break;
            default:
                if (density >= DisplayMetrics.DENSITY_XHIGH) {
                    scale = 2;
                }
                break;
        }
        return value * scale;
    }

    public static String getHost() {
        return host;
    }

    public static int getStartPage(String pageNo) {
        // With no session, both page bounds fall back to Integer.MAX_VALUE.
        return (session != null) ? session.getAttributeColor(pageNo) : Integer.MAX_VALUE;
    }

    public static int getEndPage(String pageNo) {
        return (session != null) ? session.getAttributeSize(pageNo) : Integer.MAX_VALUE;
    }

    private static IssueResponse session;

    private static String bookCode;

    private static String scheme;

    private static String host;

    /**
     * Two tiers. Up to 100 bitmaps are held strongly in access order, and those pushed out move to
     * soft references the garbage collector may clear.
     */
    public static class BitmapCache {
        /**
         * The true flag orders entries by access, so the eldest entry is the least recently used.
         */
        private static final LinkedHashMap<String, Bitmap> lruCache = new LinkedHashMap<String, Bitmap>(50, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // Lru件数が多くなった場合は直近のキャッシュ以外は
                // SoftReferenceに移して強参照を削除する
                if(size() > 100){
                    softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                    return true;
                } else {
                    return false;
                }
            }
        };

        private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache =
            new ConcurrentHashMap<>(50);

        public static void put(String url, Bitmap bitmap) {
            if (bitmap != null) {
                // LinkedHashMap is not thread-safe, and in access order even a read reorders it,
                // so every access holds its lock.
                synchronized (lruCache) {
                    lruCache.put(url, bitmap);
                }
            }
        }

        public static Bitmap get(String url) {
            synchronized (lruCache) {
                if (lruCache.containsKey(url)) {
                    Bitmap bitmap = lruCache.get(url);
                    if (bitmap != null) {
                        // アクセスされたのでリストに登録し直す
                        lruCache.remove(url);
                        lruCache.put(url, bitmap);
                        return bitmap;
                    }
                }
            }

            // The soft tier is a ConcurrentHashMap, so it is read outside the lock. A hit is
            // returned without moving the bitmap back into the strong tier.
            if (softCache.containsKey(url)) {
                SoftReference<Bitmap> reference = softCache.get(url);
                if (reference != null) {
                    Bitmap bitmap = reference.get();
                    if (bitmap != null) {
                        return bitmap;
                    } else {
                        // SoftReferenceのBitmapがGCされているのでキー自体を削除しておく
                        softCache.remove(url);
                    }
                }
            }

            // Null tells the caller it must download the image itself.
            return null;
        }
    }

}
