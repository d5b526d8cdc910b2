/*
 * Keeps a local record of banner taps in a JSON array file in the app's files directory, for later
 * upload. recordTap appends a {banner_id, date} object and writes the whole array back. toJson
 * wraps the pending taps with the session's book id for sending, and handleUploadResponse deletes
 * the file when the server reports result 0. The file is the only shared state, and the read and
 * write methods are synchronized on the class.
 */
package jp.co.dalvozo.newsstand.feature.banner;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.util.FileUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerTapLog {

    private static final String TAG = "b";

    /**
     * 未送信のログをJSON文字列に変換して返す。
     *
     * @return 未送信のunsentTapsがない場合はnull
     */
    public synchronized static String toJson() {
        try {
            // loadTaps never returns null, so a missing, empty or unreadable file gives an empty
            // array and this method returns null.
            JSONArray taps = loadTaps();
            if (taps.length() > 0) {
                JSONObject tapsObject = new JSONObject();
                tapsObject.put("book_id",
                        AppApplication.getSession().getBookId());
                tapsObject.put("tap", taps);
                return tapsObject.toString();
            }
        } catch (JSONException e) {
        }
        return null;
    }

    public synchronized static void recordTap(int bannerId) {
        try {
            // Each tap is a read-modify-write of the whole file; the class lock keeps two
            // concurrent taps from each writing an array that lacks the other's entry.
            JSONArray taps = loadTaps();
            JSONObject tapObj = new JSONObject();
            tapObj.put("banner_id", bannerId);
            tapObj.put("date", IsoDateUtils.nowAsIso());
            taps.put(tapObj);

            ByteArrayInputStream in = null;
            try {
                in =  new ByteArrayInputStream(taps.toString().getBytes("UTF-8"));
                // The full array, earlier taps included, is written each time, so the file grows
                // by one entry per tap until an upload succeeds.
                FileUtils.copyStreamToFile(in, getTapFilePath());
            } catch (UnsupportedEncodingException e) {
            } finally {
                FileUtils.closeQuietly(in);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * アップロード済み判定を行う。
     */
    public static void handleUploadResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                // A missing or non-integer "result" becomes -1, so the taps are kept; only an
                // explicit 0 clears them.
                int result = jObj.optInt("result", -1);
                // successなら削除
                if (result == 0) {
                    clearTaps();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized static JSONArray loadTaps() {
        String tapFilePath = getTapFilePath();
        if (FileUtils.fileExists(tapFilePath)) {
            BufferedInputStream bis = null;
            BufferedReader br = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(tapFilePath));
                br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, which is harmless for JSON because
                // whitespace between tokens is optional.
                for (String l = null; (l = br.readLine()) != null; ) {
                    sb.append(l);
                }
                return new JSONArray(sb.toString());
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(bis);
                FileUtils.closeQuietly(br);
            }
        }
        return new JSONArray();
    }

    private static void clearTaps() {
        String tapFilePath = getTapFilePath();
        if (FileUtils.fileExists(tapFilePath)) {
            File tapFile = new File(tapFilePath);
            // The isFile check means a directory at this path is left alone.
            if (tapFile.isFile()) {
                tapFile.delete();
            }
        }

    }

    private static String getTapFilePath() {
        return AppFilePaths.getFilesPath("banner_tap.json");
    }
}
