/*
 * Loads a bitmap for the URL passed to execute on a background thread and shows it in an
 * ImageView. doInBackground first checks TweetApi.BitmapCache and only opens the URL on a miss,
 * caching any image it decodes. onPostExecute then sets the image, or a white color resource when
 * loading failed, and signals the optional FlagListener with true in either case.
 */
package jp.co.dalvozo.tweet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import jp.co.dalvozo.common.listener.FlagListener;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.R;

public final class ImageLoadTask extends AsyncTask {

  /** String フィールド */
  private static final String TAG = "b";

  /** ImageView フィールド */
  private ImageView imageView;

  /** コールバックリスナー */
  private FlagListener callback;

  /**
   * コンストラクタ
   *
   * @param imageView Imageview View
   * @param callback コールバックリスナー
   */
  public ImageLoadTask(ImageView imageView, FlagListener callback) {
    this.imageView = imageView;
    this.callback = callback;
  }

  /**
   * キャッシュまたはURLから画像を取得する
   * @param params 先頭にURL文字列を持つパラメータ
   * @return Bitmap
   */
  protected Bitmap loadBitmap(Object... params) {
    // params[0] must be the URL string; a missing or non-String element throws here, before the
    // try block.
    String url = (String) params[0];
    Bitmap bitmap = TweetApi.BitmapCache.getBitmap(url);
    if (bitmap == null) {
      InputStream in = null;
      // Any failure, such as a malformed URL, a network error or data that cannot be decoded, is
      // swallowed and leaves bitmap null.
      try {
        in = new URL(url).openStream();
        bitmap = BitmapFactory.decodeStream(in);
        // decodeStream returns null for data it cannot decode, so only real images reach the
        // cache.
        if (bitmap != null) {
          TweetApi.BitmapCache.putBitmap(url, bitmap);
        }
      } catch (Exception e) {
        // 例外は無視する
      } finally {
        // Runs on success and on failure; in stays null if the URL never opened.
        FileUtils.closeQuietly(in);
      }
    }
    return bitmap;
  }

  /**
   * ImageViewにbitmapを表示させる
   * @param result ビットマップ
   */
  protected void showBitmap(Bitmap result) {
    if (imageView != null) {
      if (result != null) {
        imageView.setImageBitmap(result);
      } else {
        // Shown on failure, so a recycled view does not keep a previous image.
        imageView.setImageResource(R.color.mrsw_white);
      }
      imageView.setVisibility(View.VISIBLE);
    }
    if (callback != null) {
      // Called with true even when no image was loaded; it only signals that loading has finished.
      callback.onFlagChanged(true);
    }
  }

  /**
   * API　AsyncTask処理
   * @param params パラメータ
   * @return 取得したビットマップ
   */
  @Override
  protected Object doInBackground(Object[] params) {
    // Load the image from the server
    return loadBitmap(params);
  }

  /**
   * onPreExecute
   */
  @Override
  protected void onPreExecute() {

  }

  /**
   * onPostExecute
   * @param result ビットマップ
   */
  @Override
  protected void onPostExecute(Object result) {
    showBitmap((Bitmap) result);
  }
}
