/*
 * Shows page thumbnails in a grid, one cell per entry of pageIds, where a cell holds either one
 * image or a pair of images side by side, plus a page-number text. In layout mode 1 the cells of
 * each row are mirrored and the last row is padded with invisible cells. setPageLayout must supply
 * the column count and thumbnail size before the adapter counts or binds cells. Binding loads the
 * images and highlights the current page, and attaching a holder to the window refreshes badges
 * for pages that ContentCacheManager reports as having valid cached pages. Touching a thumbnail
 * tints it while pressed and, on release, logs the tap and sends a Bundle to the callback with the
 * view's tag as the page id.
 */
package jp.co.dalvozo.navigation2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.BookLayout.Page.Canvas2.Image;
import jp.co.dalvozo.viewer.log.EventLogger;

class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> {

    private static final String TAG = "e";

    /**
     * Layout mode read from LibraryManager. Mode 1 mirrors each grid row, swaps the two images of
     * a pair and moves single-page badges to the right.
     */
    private final int direction;
    private final String bookId;
    private final PageInfo repository;
    /**
     * Page ids in grid order before mirroring; getPageId maps adapter positions onto indexes in
     * this list.
     */
    private final ArrayList<Integer> pageIds;
    /**
     * Page id whose cell gets the current-sheet background color.
     */
    private final int currentPage;
    private final ThumbnailHelper.BundleCallback listener;

    /**
     * Set by setPageLayout. getPageId and getItemCount divide by it in layout mode 1, so it must
     * be a positive value before the grid is laid out.
     */
    private int columns;
    private int imageWidth;
    private int imageHeight;

    PageAdapter(ArrayList<Integer> pageIds, int currentPage, ThumbnailHelper.BundleCallback listener) {
        LibraryManager lm = LibraryManager.getInstance();
        repository = lm.getBookSession();
        bookId = lm.getBookIdOrDefault();
        direction = lm.getLayoutMode();

        this.pageIds = pageIds;
        this.currentPage = currentPage;
        this.listener = listener;
    }

    private int getPageIdCount() {
        return pageIds.size();
    }

    /**
     * Returns -1 for padding cells that fall past the end of pageIds. Example with columns 3:
     * position 3 maps to 3/3*3 + (3-0-1) = 5 and position 5 maps to 3, so the row of indexes 3, 4,
     * 5 shows pages 5, 4, 3.
     */
    private int getPageId(int position) {
        // In layout mode 1 the pages of each row are laid out in reverse order
        if (direction == 1) {
            position = position / columns * columns + (columns - position % columns - 1);
        }
        if (position >= getPageIdCount()) {
            return -1;
        } else {
            return pageIds.get(position);
        }
    }

    private ArrayList<Image> getPageItems(int pageId) {
        return repository.getEntriesOf(pageId);
    }

    @Override
    public int getItemCount() {
        // Example in mode 1 with 7 pages and 3 columns: 7 % 3 is 1, so 2 padding cells are added
        // for 9 in all. Positions 6 and 7 map to indexes 8 and 7, both past the end, so those
        // cells become invisible. Position 8 maps to index 6, which puts the last page at the far
        // end of its row.
        int count = getPageIdCount();
        // Pad the last row so that the reversed rows stay aligned
        if (direction == 1
                && count % columns != 0) {
            int page = getPageIdCount();
            count += columns - (page % columns);
        }
        return count;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.mrsw_viewholder_navigation_pages, parent, false);
        return new PageViewHolder(v);
    }

    public void setPageLayout(int columns, int width, int height) {
        this.columns = columns;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    @Override
    public void onViewAttachedToWindow(PageViewHolder holder) {
        recycleHolder(holder);
    }

    @Override
    public void onViewRecycled(PageViewHolder holder) {
        detachHolder(holder);
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    void recycleHolder(PageViewHolder holder) {
        // Hides all badges, then shows the ones that apply to the holder's current adapter
        // position.
        holder.updateBadges(holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
    }

    void bindHolder(PageViewHolder holder, int position) {
        holder.bind(position);
    }

    void detachHolder(PageViewHolder holder) {
        // Returns the views to their blank state so the next bind starts from the other-sheet
        // background with no images; this also removes any current-sheet color set in bind.
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    public class PageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private ImageView mainImage;
        private ImageView leftBadge;
        private ImageView rightBadge;
        private LinearLayout pagesLayout;
        private ImageView pagesLeft;
        private ImageView pagesRight;
        private ImageView pagesLeftBadge;
        private ImageView pagesRightBadge;
        private TextView pageNumber;

        public PageViewHolder(View view) {
            super(view);

            mainImage = (ImageView) view.findViewById(R.id.mrsw_image_page);
            mainImage.setOnTouchListener(this);
            leftBadge = (ImageView) view.findViewById(R.id.mrsw_image_page_badge_left);
            rightBadge = (ImageView) view.findViewById(R.id.mrsw_image_page_badge_right);
            pagesLayout = (LinearLayout) view.findViewById(R.id.mrsw_layout_pages);
            pagesLeft = (ImageView) view.findViewById(R.id.mrsw_image_pages_left);
            pagesLeft.setOnTouchListener(this);
            pagesRight = (ImageView) view.findViewById(R.id.mrsw_image_pages_right);
            pagesRight.setOnTouchListener(this);
            pagesLeftBadge = (ImageView) view.findViewById(R.id.mrsw_image_pages_badge_left);
            pagesRightBadge = (ImageView) view.findViewById(R.id.mrsw_image_pages_badge_right);
            pageNumber = (TextView) view.findViewById(R.id.mrsw_text_page_number);

            // Starting blank and with all badges hidden means bind and updateBadges only have to
            // turn on what applies.
            resetViews();
            hideBadges();
        }

        void resetViews() {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.mrsw_thumbnail_other_sheet_background));
            mainImage.setImageDrawable(null);
            mainImage.setVisibility(View.GONE);
            pagesLeft.setImageDrawable(null);
            pagesRight.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);
            pageNumber.setText(null);
        }

        void hideBadges() {
            leftBadge.setVisibility(View.GONE);
            rightBadge.setVisibility(View.GONE);
            pagesLeftBadge.setVisibility(View.GONE);
            pagesRightBadge.setVisibility(View.GONE);
        }

        public void bind(int position) {
            int pageId = getPageId(position);
            // This is a padding cell from layout mode 1. Setting it INVISIBLE rather than GONE
            // keeps its space in the row.
            if (pageId == -1) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            // Needed because a padding cell recycled into a real position would otherwise stay
            // invisible.
            itemView.setVisibility(View.VISIBLE);
            // Only the highlight is set here; other cells rely on resetViews having restored the
            // default background when they were recycled.
            if (pageId == currentPage) {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.mrsw_thumbnail_current_sheet_background));
            }

            ArrayList<Image> items = getPageItems(pageId);
            if (items != null) {
                int size = items.size();
                // A single image goes into mainImage. A pair goes into pagesLeft and pagesRight,
                // and pagesLayout is made visible. Any other count loads no image but still sets
                // the page text.
                if (size == 1) {
                    String path = items.get(0).getId();
                    ThumbnailHelper.loadImage(path, mainImage, imageWidth, imageHeight);

                } else if (size == 2) {
                    String left, right;
                    // In mode 1 the first image goes to the right slot and the second to the left.
                    // The local names left and right follow list order, not the slot.
                    if (direction == 1) {
                        left = items.get(0).getId();
                        right = items.get(1).getId();

                        ThumbnailHelper.loadImage(left, pagesRight, imageWidth, imageHeight);
                        ThumbnailHelper.loadImage(right, pagesLeft, imageWidth, imageHeight);
                    } else {
                        left = items.get(0).getId();
                        right = items.get(1).getId();

                        ThumbnailHelper.loadImage(left, pagesLeft, imageWidth, imageHeight);
                        ThumbnailHelper.loadImage(right, pagesRight, imageWidth, imageHeight);
                    }
                    pagesLayout.setVisibility(View.VISIBLE);
                }

                String text = ThumbnailHelper.buildPageText(direction, items);
                pageNumber.setText(text);
            }
        }

        /**
         * Each badge shows only when ContentCacheManager.hasValidPages reports true for that
         * image's page number. The badge always sits on the view into which bind loaded that
         * image.
         */
        public void updateBadges(int position) {
            hideBadges();
            int pageId = getPageId(position);
            if (pageId == -1) {
                return;
            }

            ArrayList<Image> items = getPageItems(pageId);
            if (items != null) {
                int size = items.size();
                if (size == 1) {
                    if (!ContentCacheManager.hasValidPages(itemView.getContext(), bookId, items.get(0).getPageNumber(), false)) {
                        return;
                    }

                    // A single page's badge goes on the right in mode 1 and on the left otherwise.
                    if (direction == 1) {
                        rightBadge.setVisibility(View.VISIBLE);
                    } else {
                        leftBadge.setVisibility(View.VISIBLE);
                    }
                } else if (size == 2) {
                    // The left slot holds the second image in mode 1, so its badge depends on
                    // items.get(1). The return below only skips the right badge, since the left
                    // one is already settled.
                    if (direction == 1) {
                        if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId, items.get(1).getPageNumber(), false)) {
                            pagesLeftBadge.setVisibility(View.VISIBLE);
                        }
                        if (!ContentCacheManager.hasValidPages(itemView.getContext(), bookId, items.get(0).getPageNumber(), false)) {
                            return;
                        }
                        pagesRightBadge.setVisibility(View.VISIBLE);
                    } else {
                        if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId, items.get(0).getPageNumber(), false)) {
                            pagesLeftBadge.setVisibility(View.VISIBLE);
                        }
                        if (!ContentCacheManager.hasValidPages(itemView.getContext(), bookId, items.get(1).getPageNumber(), false)) {
                            return;
                        }
                        pagesRightBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Bitmap shown before the current press. It is captured on the first touch event, put back
         * on release or cancel, and null between gestures.
         */
        private Bitmap originalBitmap = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The cast holds because only mainImage, pagesLeft and pagesRight register this
            // listener in the constructor.
            ImageView imageView = (ImageView)v;
            Bitmap newBitmap = null;

            try {
                // Captured once per gesture so that on ACTION_MOVE the tinted copy already on
                // screen is not taken as the original.
                if (originalBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
                    if (drawable != null) {
                        originalBitmap = drawable.getBitmap();
                    }
                }

                if (originalBitmap != null) {
                    // A fresh mutable RGB_565 copy is made on every event, so the fill is always
                    // drawn over the untouched original rather than stacking.
                    newBitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
                    try {
                        // Tint the copy to show the pressed state
                        Canvas canvas = new Canvas(newBitmap);
                        Rect rect     = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());

                        Paint paint = new Paint();
                        paint.setColor(ContextCompat.getColor(imageView.getContext(), R.color.mrsw_thumbnail_select_page_fill));
                        paint.setStyle(Paint.Style.FILL);

                        canvas.drawRect(rect, paint);
                    } catch (OutOfMemoryError e) {
                        // the untinted copy is shown instead
                    }
                }
            } catch (OutOfMemoryError e) {
                // If even the copy fails, no tinted bitmap exists and the image is left as it is
                // on ACTION_DOWN and ACTION_MOVE.
                newBitmap = null;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE :
                    if (newBitmap != null) {
                        imageView.setImageBitmap(newBitmap);
                    }
                    break;

                case MotionEvent.ACTION_UP   :
                    // Puts back the captured bitmap and clears it so the next gesture captures
                    // afresh.
                    imageView.setImageBitmap(originalBitmap);
                    originalBitmap = null;
                    // The page id comes from the touched ImageView's tag, read through
                    // String.valueOf.
                    String pageId = String.valueOf(imageView.getTag());
                    EventLogger.logSearch(imageView.getContext(), 49, pageId);

                    {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragmentId", 4099);
                        bundle.putString("pageId", pageId);
                        listener.onBundleReceived(bundle);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL   :
                default :
                    // Cancel and any other action restore the image without logging or notifying
                    // the callback.
                    imageView.setImageBitmap(originalBitmap);
                    originalBitmap = null;
                    break;
            }

            // Returning true consumes the gesture, which keeps ACTION_MOVE and ACTION_UP events
            // coming to this listener.
            return true;
        }
    }
}
