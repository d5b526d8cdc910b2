/*
 * Supports thumbnail grids: it sizes thumbnails from the display width, builds page-number labels
 * in reading order, and loads a downloaded page image into an ImageView. loadImage starts a chain
 * in which the download callback decodes, scales and shows the bitmap. On a first failure only, it
 * posts a second attempt on the view after the library's medium animation duration.
 */
package jp.co.dalvozo.common.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.library.document.BookLayout.Page.Canvas2.Image;

public final class ThumbnailHelper
{
	private static final String TAG = "a";

	public static interface BundleCallback
	{
		public void onBundleReceived(Bundle bundle);
	}

	private ThumbnailHelper()
	{
		// hide constructor
	}

	/**
	 * Thumbnail width for a grid: 45% of one column's width, after the horizontal margins
	 * on both sides have been taken off the display width.
	 *
	 * @param c Activity whose display and resources are used.
	 *
	 * @param spanCount Column amount.
	 *
	 * @return Width in Integer.
	 */
	public static int calculateThumbnailWidth(Activity c, int spanCount)
	{
		Point p = DisplayUtils.getDisplaySize(c);

		int i = (int) (c.getResources().getDimension(R.dimen.mrsw_activity_horizontal_margin) * 2);
		// Example: a 1080 px display with 16 px margins leaves 1048; three columns give 349 by
		// integer division, and 45% truncates to 157. A spanCount of 0 throws ArithmeticException.
		int w = (p.x - i) / spanCount;

		return (int) (w * 0.45f);
	}

	/**
	 * Labels are one-based page numbers joined by "  -  ": pages numbered 4 and 5 give "5  -  6",
	 * or "6  -  5" when readingOrder is 1, because each number is then inserted in front. An empty
	 * list gives an empty string.
	 */
	public static String buildPageText(int readingOrder, ArrayList<Image> pages)
	{
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < pages.size(); ++i)
		{
			Image k = pages.get(i);
			int n = k.getPageNumber() + 1;

			// order 1 builds the text back to front
			if (readingOrder == 1)
			{
				if (i != 0)
				{
					sb.insert(0, "  -  ");
				}

				sb.insert(0, n);
			}
			else
			{
				if (i != 0)
				{
					sb.append("  -  ");
				}

				sb.append(n);
			}
		}

		return sb.toString();
	}

	public static void loadImage(String key, ImageView v, int w, int h)
	{
		loadImageAttempt(key, v, w, h, false);
	}

	private static void loadImageAttempt(final String key, final ImageView v, final int w, final int h, final boolean attempting)
	{
		// The key is stored as the view's tag on every attempt, including the delayed one.
		v.setTag(key);

		final LibraryManager m = LibraryManager.getInstance();

		String s = m.getBookSession().getEntryName(key);

		// A key with no entry name does nothing, leaving the view as it was.
		if (!TextUtils.isEmpty(s))
		{
			try
			{
				m.downloadFile(s, 10000, new Callbacks.OnTextSelectedListener()
				{
					@Override
					public void onTextSelected(String file, int left, int top)
					{
						final String p = m.resolvePath(file);

						if (FileUtils.exists(p))
						{
							Bitmap bm = BitmapCache.getInstance().decodeSized(p, w, h);

							if (bm != null)
							{
								v.setImageBitmap(BitmapUtils.scaleBitmap(bm, w, h));
								v.setVisibility(View.VISIBLE);

								if (DeviceUtils.shouldRecycleBitmaps())
								{
									bm.recycle();
								}

								return;
							}
						}

						// retry once after a delay
						if (!attempting)
						{
							// The delayed call passes attempting as true, so a second failure ends
							// the chain and each loadImage call downloads at most twice.
							Runnable r = new Runnable()
							{
								@Override
								public void run()
								{
									loadImageAttempt(key, v, w, h, true);
								}
							};

							v.postDelayed(r, m.mediumAnimDuration);
						}
					}
				});
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}
}
