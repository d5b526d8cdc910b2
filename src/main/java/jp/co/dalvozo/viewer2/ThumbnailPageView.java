/*
 * Shows one page's thumbnail. A scheduled load requests every image entry of the page from the
 * library. Once each entry is reported done, the entries are merged into one bitmap on a worker
 * thread, and the bitmap is handed back to the UI thread, where the scales for drawing and for tap
 * mapping are computed. A scheduled unload recycles the bitmap and shows the progress overlay
 * again; load and unload requests cancel each other's pending runnable. Drawing adds a background
 * and a filled highlight for the selected rect, and single taps are mapped back to page
 * coordinates for the listener.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.view.ProgressOverlay;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.library.document.BookLayout;

class ThumbnailPageView extends ProgressOverlay {

    private final Paint paint = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final LibraryManager library = LibraryManager.getInstance();
    private final int pageIndex;
    /**
     * The rectangle fitScale is measured against; taps and the selected rect are expressed in its
     * coordinates.
     */
    private final Rect frameRect;
    /**
     * The view's own area. The bitmap is scaled to fit inside it less the padding on each side,
     * and the placeholder fills the same inset area.
     */
    private final Rect boundsRect;
    private final int paddingX;
    private final int paddingY;
    private final String bookId;
    private final ArrayList<BookLayout.Page.Canvas2.Image> pageItems;
    private final String[] imageKeys;
    /**
     * One flag per entry in imageKeys, set as each file is reported done; merging starts only once
     * all of them are true.
     */
    private final boolean[] loaded;
    private final ThumbnailContract.ThumbnailEventListener listener;
    private Bitmap bitmap = null;
    /**
     * Both scales stay 1 until a bitmap arrives. The ratio displayScale / fitScale converts
     * frameRect coordinates to pixels on screen.
     */
    private float fitScale = 1f;
    private float displayScale = 1f;
    /**
     * True from the start of a load until an unload runs; it keeps a second posted load from
     * requesting the files again.
     */
    private boolean loading = false;
    private Rect pageRect = null;
    private ImageView imageView = null;
    private ImageView overlayView = null;
    private GestureDetector gestureDetector = null;

    public ThumbnailPageView(Context context, int pageIndex, Rect frameRect, Rect boundsRect, int paddingX, int paddingY, ThumbnailContract.ThumbnailEventListener listener) {
        super(context);

        this.pageIndex = pageIndex;
        this.frameRect = frameRect;
        this.boundsRect = boundsRect;
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.listener = listener;

        bookId = library.getBookIdOrDefault();
        pageItems = library.getBookSession().getEntriesOf(pageIndex);
        imageKeys = library.getBookSession().getEntryNames(pageItems);
        // Entries are looked up once here, so imageKeys and loaded keep the same length for the
        // view's whole life.
        loaded = new boolean[imageKeys.length];

        // The overlay stays until a merged bitmap is installed or a non-zero id is reported.
        showProgress(this);
        setBackgroundResource(R.drawable.mrsw_shadow_frame);
    }

    private void loadImages() {
        for (String path : imageKeys) {
            library.downloadFile(path, 10000, pageLoadListener);
        }
    }

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (!loading) {
                loading = true;
                loadImages();
            }
        }
    };

    /**
     * Cancels a pending unload, so of two quick load and unload requests only the later one runs.
     */
    public void scheduleLoad(long delay) {
        removeCallbacks(unloadRunnable);
        postDelayed(loadRunnable, delay);
    }

    /**
     * null clears the highlight. The redraw is posted, so this can be called off the UI thread.
     */
    public void setSelectedRect(Rect rect) {
        pageRect = rect;
        postInvalidate();
    }

    /**
     * Cancels a pending load, mirroring scheduleLoad, so the latest request wins.
     */
    public void scheduleUnload(long delay) {
        removeCallbacks(loadRunnable);
        postDelayed(unloadRunnable, delay);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Called after a merged bitmap is installed and from the slider's refreshThumbnail; it does
     * nothing here.
     */
    public void onImageReady() {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // 選択ページの背景を塗る
        if (pageRect != null) {
            int color = ContextCompat.getColor(getContext(), R.color.mrsw_thumbnail_current_sheet_background);
            canvas.drawColor(color);
        }

        if (bitmap != null) {

            paint.reset();
            paint.setFilterBitmap(true);

            // The bitmap is drawn at displayScale from the padding corner. For example, a 400x600
            // bitmap at 0.25 fills 100x150 pixels starting at (8, 8) with padding 8.
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            dstRect.set(0, 0, Math.round(srcRect.width() * displayScale), Math.round(srcRect.height() * displayScale));
            dstRect.offset(paddingX, paddingY);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        } else {
            paint.reset();
            paint.setColor(Color.WHITE);
            // Without a bitmap, a white placeholder covers the bounds less the padding on every
            // side.
            dstRect.set(boundsRect.left + paddingX, boundsRect.top + paddingY, boundsRect.right - paddingX, boundsRect.bottom - paddingY);
            canvas.drawRect(dstRect, paint);
        }

        // 選択矩形
        if (pageRect != null && pageRect.width() > 0 && pageRect.height() > 0) {

            // dstRect still holds the image or placeholder area here, so clipping to it before the
            // rect is reused keeps the highlight inside the page. The selected rect is then scaled
            // from frameRect units to screen pixels and shifted by the padding.
            canvas.save();
            canvas.clipRect(dstRect);
            DisplayUtils.scaleRect(dstRect, pageRect, displayScale / fitScale, 0, 0);
            dstRect.offset(paddingX, paddingY);

            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.mrsw_thumbnail_select_page_fill));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(dstRect, paint);

            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        // The detector is created on the first touch and reused afterwards.
        if (gestureDetector == null) {
            GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Reverses the drawing transform. With padding 8, fitScale 1 and displayScale
                    // 0.5, a tap at x 58 gives pageX (58 - 8) * 1 / 0.5 = 100.
                    int pageX = Math.round((e.getX() - paddingX) * fitScale / displayScale);
                    int pageY = Math.round((e.getY() - paddingY) * fitScale / displayScale);
                    return ThumbnailPageView.this.listener.onThumbnailTap(pageIndex, pageX, pageY);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            };
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }
        gestureDetector.onTouchEvent(event);
        // Returning true for every event keeps the down, move and up events of a gesture coming to
        // this view, which the detector needs in order to recognise a single tap.
        return true;
    }

    private final Runnable unloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing unless a load was started. Otherwise it frees the bitmap, returns the
            // view to its progress state and unregisters pageLoadListener from the library.
            if (loading) {
                loading = false;
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                    postInvalidate();
                }
                showProgress(ThumbnailPageView.this);
                library.unregisterListener(pageLoadListener);
            }
        }
    };

    private final Callbacks.OnTextSelectedListener pageLoadListener = new Callbacks.OnTextSelectedListener() {

        @Override
        public void onTextSelected(String code, int index, int id) {
            // An id of 0 is handled as a finished file named by code. A code matching no entry is
            // ignored, and a repeated report only sets its flag again. Any non-zero id is instead
            // passed to onPageSelected as a page and hides the overlay.
            if (id == 0) {
                for (int i = 0; i < imageKeys.length; ++i) {
                    if (code.equals(imageKeys[i])) {
                        loaded[i] = true;
                        boolean isComplete = true;
                        for (boolean completed : loaded) {
                            if (!completed) {
                                isComplete = false;
                                break;
                            }
                        }
                        // When the last flag is set, merging runs on a new thread, and the result
                        // is installed through post so the fields are written on the UI thread.
                        if (isComplete) {
                            Thread thread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    final Bitmap dst = BitmapCache.getInstance().combineBitmaps(library.getBasePath(), imageKeys, 1.0F, library.getLayoutMode());
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                bitmap = dst;
                                                // If merging returns null, only the file named by
                                                // code is requested again, the one whose report
                                                // completed the set.
                                                if (bitmap != null) {

                                                    // Each scale takes the smaller of its width and
                                                    // height results. displayScale fits the bounds less
                                                    // padding, and fitScale fits frameRect.
                                                    displayScale = Math.min(DensityUtils.getScale(bitmap.getWidth(), boundsRect.width() - paddingX * 2), DensityUtils.getScale(bitmap.getHeight(), boundsRect.height() - paddingY * 2));
                                                    fitScale = Math.min(DensityUtils.getScale(bitmap.getWidth(), frameRect.width()), DensityUtils.getScale(bitmap.getHeight(), frameRect.height()));
                                                    postInvalidate();
                                                    hideProgress();
                                                    onImageReady();
                                                } else {

                                                    // 画像を再度取得する
                                                    library.downloadFile(code, 10000, pageLoadListener);
                                                }
                                            } catch (OutOfMemoryError e) {
                                            }
                                        }
                                    });
                                }
                            });
                            thread.start();
                        }
                        return;
                    }
                }
                return;
            }

            // 進捗を通知してプログレスを閉じる
            ThumbnailPageView.this.listener.onPageSelected(id);
            hideProgress();
        }
    };

    private static final String TAG = "y";
}
