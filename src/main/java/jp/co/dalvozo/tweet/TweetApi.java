/*
 * Static client for the tweet service of the book that is currently open. configure stores the
 * book code together with the scheme and authority that buildUrl combines with fixed paths.
 * postTweet, fetchTweetList and loadAdminInfo then send their requests through HttpRequestTask,
 * each carrying the book code, so configure must run first. loadAdminInfo caches the parsed admin
 * response, which isAllowed, getPageOrder and getPageStart read until the next configure clears
 * it. The class also formats timestamps, scales sizes for screen density, and holds BitmapCache,
 * the two-level image cache that ImageLoadTask uses.
 */
package jp.co.dalvozo.tweet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.common.listener.TextListener;
import jp.co.dalvozo.common.model.IssueLink;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.task.HttpRequestTask;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.api.response.IssueResponse;

/**
 * tweetのAPI処理に関わるクラスです。
 */
public class TweetApi {

    /** static final String フィールド */
    @SuppressWarnings("unused")
    private static final String TAG = "a";

    /** String フィールド */
    private static String bookCode;
    /**
     * Both stay null until configure runs, and buildUrl reads them on every request.
     */
    private static String scheme;
    private static String authority;

    /** IssueResponse フィールド */
    private static IssueResponse adminInfo;

    /**
     * コンストラクタ
     */
    private TweetApi() {
        // インスタンス化禁止
    }

    /**
     * Scales the desired size for the current screen density
     * <p>
     * 現在の画面密度と画面サイズに応じて倍率を掛ける処理

     * @param context コンテキスト
     * @param dpi 基準のサイズ
     * @return 倍率を掛けたサイズ
     */
    public static int scaleForScreen(Context context, int dpi) {
        // Doubles the size on dense screens. Small and normal screens double from xxhdpi (480)
        // upward, and larger screens from xhdpi (320). Example: dpi 24 on a normal screen stays 24
        // at 320 and becomes 48 at 480; on a large screen at 320 it becomes 48.
        int scale = DisplayUtils.getDensityDpi(context);
        int coefficient;
        // The mask isolates the size bits; sizes other than small and normal, including undefined,
        // take the default branch.
        switch (DisplayUtils.getScreenLayoutSize(context) & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                coefficient = scale < DisplayMetrics.DENSITY_XXHIGH ? 1 : 2;
                break;
            default:
                coefficient = scale < DisplayMetrics.DENSITY_XHIGH ? 1 : 2;
                break;
        }
        return coefficient * dpi;
    }

    /**
     * ホスト名（authority）を返す
     *
     * @return ドメイン名
     */
    public static String getAuthority() {
        return authority;
    }

    /**
     * Returns the timestamp to inform the users
     *
     * @param context Interface to global information about an application environment
     * @param date String
     * @return 整形した日時文字列、解析できない場合は元の文字列
     */
    public static String formatTimestamp(Context context, String date) {
        // Null or empty input, and any string that parseTimestamp rejects, is returned unchanged;
        // only a 19-character timestamp is reformatted.
        if (!TextUtils.isEmpty(date)) {
            Calendar calendar = parseTimestamp(date);
            if (calendar != null) {
                // The output pattern comes from a string resource and uses the default locale, so
                // the displayed form can vary by language.
                SimpleDateFormat outputFormat = new SimpleDateFormat(context.getString(R.string.mrsw_tweet_date_format), Locale.getDefault());
                date = outputFormat.format(calendar.getTime());
            }
        }
        return date;
    }

    /**
     * tweet APIにPOSTする
     *
     * @param pageId            pageId
     * @param area              area
     * @param message           message
     * @param smtwId            mortweet_id
     * @param callback          コールバックリスナー
     */
    public static void postTweet(String pageId, String area, String message, String smtwId, TextListener callback) {
        // Hashtable rejects null values, so every argument must be non-null, and bookCode must
        // have been set by configure, or put throws NullPointerException.
        String url = buildUrl("/mortweet/api/twitter/tweet");
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_code", bookCode);
        params.put("page_no", pageId);
        params.put("area", area);
        params.put("message", message);
        params.put("mortweet_id", smtwId);
        HttpUtils.executeParallel(new HttpRequestTask("POST", url, params, callback));
    }

    /**
     * tweetの一覧をGETする
     *
     * @param pageId   pageId
     * @param callback コールバックリスナー
     */
    public static void fetchTweetList(String pageId, TextListener callback) {
        // Sends the same book and page keys as postTweet, but as a GET request.
        String url = buildUrl("/mortweet/api/twitter/list");
        Hashtable<String, String> params = new Hashtable<>();
        params.put("book_code", bookCode);
        params.put("page_no", pageId);
        HttpUtils.executeParallel(new HttpRequestTask("GET", url, params, callback));
    }

    /**
     * 書籍コードと接続先を設定する. The admin info of the book opened before is dropped.
     */
    public static void configure(IssueLink link) {
        // Clearing the cached admin response keeps the permissions of the previous book from
        // applying to the new one.
        adminInfo = null;
        bookCode = link.getIssueId();
        scheme = link.getScheme();
        authority = link.getAuthority();
    }


    /**
     * Loads admin permission for the issue of currently opened book
     */
    public static void loadAdminInfo(final FlagListener listener) {
        // A network request is made only when there is no cached response or the cached one is not
        // selected; a selected cached response answers true immediately (462).
        String url = buildUrl("/mortweet/api/admin/info");
        if (adminInfo == null || !adminInfo.getSelected()) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("issue_id", bookCode);
            // Captures the code at request time, so a response that arrives after configure has
            // switched books can be recognised.
            final String requestedCode = bookCode;
            TextListener callback = new TextListener() {
                @Override
                public void onTextChanged(String json) {
                    IssueResponse response = new IssueResponse();
                    response.parse(json);
                    // A stale response is parsed but then discarded, and the listener is not
                    // called for it.
                    if (!TextUtils.equals(requestedCode, bookCode)) {
                        return;
                    }
                    adminInfo = response;
                    // The listener runs after adminInfo is stored, so isAllowed and the page
                    // getters already see the new data.
                    listener.onFlagChanged(response.getSelected());
                }
            };
            HttpUtils.executeParallel(new HttpRequestTask("GET", url, params, callback));
        } else {
            listener.onFlagChanged(true);
        }
    }

    /**
     * Returns admin permission for the issue of currently opened book
     */
    public static boolean isAllowed(String key) {
        // False until a selected admin response has been loaded for the current book.
        return adminInfo != null && adminInfo.getSelected() && adminInfo.isPermitted(key);
    }

    /**
     * 管理情報から値を取得する。未取得の場合は Integer.MAX_VALUE
     *
     * @param pageId pageId
     */
    public static int getPageOrder(String pageId) {
        // Returns Integer.MAX_VALUE until admin info has loaded, so a caller sorting by this value
        // puts such pages last.
        if (adminInfo != null) {
            return adminInfo.getSize(pageId);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * 管理情報から値を取得する。未取得の場合は Integer.MAX_VALUE
     *
     * @param pageId pageId
     */
    public static int getPageStart(String pageId) {
        // Same fallback as getPageOrder, but reads getColor.
        if (adminInfo != null) {
            return adminInfo.getColor(pageId);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * URL生成
     */
    public static String buildUrl(String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.encodedAuthority(authority);
        builder.path(path);
        return builder.toString();
    }

    /**
     * タイムスタンプを解析する.
     * @param date string
     * @return 解析結果、19文字でない場合は null
     */
    private static Calendar parseTimestamp(String date) {
        // Expects fixed positions, as in YYYY-MM-DD HH:MM:SS; the separator characters are not
        // checked, and a non-numeric field throws NumberFormatException.
        if (!TextUtils.isEmpty(date) && date.length() == 19) {
            // set does not clear milliseconds, so the result keeps those of the current time.
            Calendar calendar = Calendar.getInstance();
            // The month has 1 subtracted because Calendar months are zero-based: "03" becomes 2,
            // which is March.
            calendar.set(
                    Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(5, 7)) - 1,
                    Integer.parseInt(date.substring(8, 10)),
                    Integer.parseInt(date.substring(11, 13)),
                    Integer.parseInt(date.substring(14, 16)),
                    Integer.parseInt(date.substring(17, 19))
            );
            return calendar;
        } else {
            return null;
        }
    }

    /**
     * Class that holds cache.
     */
    public static class BitmapCache {

        /**
         * Maximum number (100) of cache index.
         **/
        private static final int CACHE_SIZE = 100;

        /**
         * Cache size (50) allocated when the Map is created.
         **/
        private static final LinkedHashMap<String, Bitmap> lruCache = new LinkedHashMap<String, Bitmap>(
                CACHE_SIZE / 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // put calls this after each insertion. Once the access-ordered map holds more than
                // 100 entries, the least recently used bitmap is moved into softCache as a
                // SoftReference, so the GC may reclaim it, and is dropped from the LRU map.
                if (size() > CACHE_SIZE) {
                    softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                    return true;
                }
                return false;
            }
        };

        /**
         * Cache size (50) allocated when the Map is created.
         **/
        private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
                CACHE_SIZE / 2);

        /**
         * Returns the cached bitmap
         *
         * @param key キャッシュのキー
         * @return the cached bitmap
         **/
        public static Bitmap getBitmap(String key) {
            // The LRU map is not thread-safe, so every access is made under its own lock.
            synchronized (lruCache) {
                if (lruCache.containsKey(key)) {
                    Bitmap bitmap = lruCache.get(key);

                    if (bitmap != null) {
                        // Re-inserting the bitmap marks it as the most recently used entry.
                        lruCache.remove(key);
                        lruCache.put(key, bitmap);
                        return bitmap;
                    }
                }
            }
            // softCache is a ConcurrentHashMap, so it is read outside the lock; a hit here is
            // returned without being promoted back into the LRU map.
            if (softCache.containsKey(key)) {
                SoftReference<Bitmap> reference = softCache.get(key);
                if (reference != null) {
                    Bitmap bitmap = reference.get();
                    if (bitmap != null) {
                        return bitmap;
                    }

                    // The reference was cleared by the GC, so the empty entry is removed and the
                    // caller reloads the image.
                    softCache.remove(key);
                }
            }
            return null;
        }

        /**
         * bitmapをセットする
         *
         * @param key キャッシュのキー
         * @param bitmap ビットマップ
         **/
        public static void putBitmap(String key, Bitmap bitmap) {
            // Null bitmaps are ignored; new entries always go to the LRU map, and overflow reaches
            // softCache only through removeEldestEntry.
            if (bitmap != null) {
                synchronized (lruCache) {
                    lruCache.put(key, bitmap);
                }
            }
        }
    }
}
