/*
 * Feeds a RecyclerView grid of page thumbnails for the open book, one cell per page index, drawing
 * either one image or a two-image spread per cell together with a page label, cache badges and
 * media badges. Page data comes from the book session held by LibraryManager. The constructor
 * fixes the page count, the highlighted current page and the layout direction, while
 * setThumbnailSize supplies the column count and image size and has to run before the grid is laid
 * out. When direction is 1 each row is mirrored so pages run right to left, and the item count is
 * padded to a full last row. A holder loads images on bind, refreshes badges each time it is
 * attached to the window and clears itself on recycle; releasing a touch on an image sends a
 * Bundle to the callback.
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
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.viewer.log.EventLogger;

/**
 * PageNavigationAdapter.java: page thumbnail adapter
 */

class PageNavigationAdapter extends RecyclerView.Adapter
{
    private static final String TAG = "h";

    /**
     * Book session that supplies the image list and page record for each page index, and answers
     * the media flag checks used for the badges.
     */
    private final PageInfo pageProvider;
    private final String bookId;
    /**
     * Layout mode read once at construction; 1 selects the mirrored right-to-left row order used
     * by resolvePage, getItemCount, bind and showBadges.
     */
    private final int direction;
    private final int pageCount;
    /**
     * Page index whose cell gets the current-sheet background when bound.
     */
    private final int currentPage;
    private final ThumbnailHelper.BundleCallback listener;

    /**
     * Grid column count; it stays 0 until setThumbnailSize runs, and the mirroring and padding
     * arithmetic divides by it when direction is 1.
     */
    private int columns;
    private int thumbWidth;
    private int thumbHeight;

    PageNavigationAdapter(int pagecount, int currentpage, ThumbnailHelper.BundleCallback listener)
    {
        LibraryManager manager = LibraryManager.getInstance();
        pageProvider = manager.getBookSession();
        bookId = manager.getBookIdOrDefault();
        direction = manager.getLayoutMode();
        pageCount = pagecount;
        currentPage = currentpage;
        this.listener = listener;
    }

    private int getPageCount()
    {
        return pageCount;
    }

    /**
     * Maps an adapter position to a page index, or to -1 for a padding cell past the last page.
     * When direction is 1 the column within the row is mirrored. With 3 columns, position 3 (row
     * 1, column 0) gives margin 3 - 0 - 1 = 2 and page 3 + 2 = 5, while position 4 stays page 4.
     * With 7 pages, positions 6, 7 and 8 map to 8, 7 and 6, so only position 8 shows a page, and
     * it lands in the rightmost cell.
     */
    private int resolvePage(int pos)
    {
        int resolved = pos;

        // 右綴じ
        if (direction == 1)
        {
            int margin = columns - resolved % columns - 1;
            resolved = resolved / columns * columns + margin;
        }

        return (resolved >= getPageCount()) ? -1 : resolved;
    }

    @Override
    public int getItemCount()
    {
        // In right-to-left mode the count is rounded up to a whole number of rows so the mirrored
        // last row has its pages on the right. For example, 7 pages in 3 columns gives 7 + (3 - 1)
        // = 9.
        int count = getPageCount();

        if (direction == 1 && (count % columns) != 0)
        {
            // The left operand's old value is read before the nested assignment stores the
            // padding, so the result is the old count plus the padding.
            count += count = columns - count % columns;
        }

        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createPageHolder(parent, viewType);
    }

    public PageViewHolder createPageHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.mrsw_viewholder_navigation_pages, parent, false);

        return new PageViewHolder(itemView);
    }

    /**
     * Must run before the first layout: the column count feeds resolvePage and getItemCount, and
     * width and height are passed to every thumbnail load.
     */
    public void setThumbnailSize(int columns, int width, int height)
    {
        this.columns = columns;
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        bindPage((PageViewHolder)holder, pos);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recyclePage((PageViewHolder) holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        attachPage((PageViewHolder)holder);
    }

    public void bindPage(PageViewHolder holder, int pos)
    {
        holder.bind(pos);
    }

    /**
     * Clears images, label and background before the holder is reused, so bind only has to set
     * what differs; badges are handled by showBadges, which hides them all first.
     */
    public void recyclePage(PageViewHolder holder)
    {
        holder.reset();
        super.onViewRecycled(holder);
    }

    /**
     * Badges are refreshed on every attach rather than on bind, using the holder's adapter
     * position at that moment.
     */
    public void attachPage(PageViewHolder holder)
    {
        holder.showBadges(holder.getAdapterPosition());
        super.onViewAttachedToWindow(holder);
    }

    /**
     * Holds the views of one grid cell. The single image and both spread images share this holder
     * as touch listener, and originalBitmap carries the unhighlighted bitmap across the events of
     * one gesture.
     */
    public class PageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener
    {
        private ImageView pageImage;
        private ImageView leftBadge;
        private ImageView rightBadge;
        private LinearLayout pagesLayout;
        private ImageView pagesLeft;
        private ImageView pagesRight;
        private ImageView pagesLeftBadge;
        private ImageView pagesRightBadge;
        private TextView pageNumberText;
        private ImageView videoBadge;
        private ImageView audioBadge;
        private ImageView slideBadge;

        /**
         * Bitmap shown before the touch highlight; null between gestures, set on the first event
         * and cleared on release or on any other ending action.
         */
        private Bitmap originalBitmap = null;

        public PageViewHolder(View itemView)
        {
            super(itemView);

            pageImage = (ImageView)itemView.findViewById(R.id.mrsw_image_page);
            pageImage.setOnTouchListener(this);

            leftBadge = (ImageView)itemView.findViewById(R.id.mrsw_image_page_badge_left);
            rightBadge = (ImageView)itemView.findViewById(R.id.mrsw_image_page_badge_right);

            pagesLayout = (LinearLayout)itemView.findViewById(R.id.mrsw_layout_pages);
            pagesLeft = (ImageView)itemView.findViewById(R.id.mrsw_image_pages_left);
            pagesLeft.setOnTouchListener(this);

            pagesRight = (ImageView)itemView.findViewById(R.id.mrsw_image_pages_right);
            pagesRight.setOnTouchListener(this);

            pagesLeftBadge = (ImageView)itemView.findViewById(R.id.mrsw_image_pages_badge_left);
            pagesRightBadge = (ImageView)itemView.findViewById(R.id.mrsw_image_pages_badge_right);
            pageNumberText = (TextView)itemView.findViewById(R.id.mrsw_text_page_number);

            videoBadge = (ImageView)itemView.findViewById(R.id.mrsw_media_has_video);
            audioBadge = (ImageView)itemView.findViewById(R.id.mrsw_media_has_audio);
            slideBadge = (ImageView)itemView.findViewById(R.id.mrsw_media_has_slide);

            // Starts in the cleared, badge-free state that bind and showBadges build on.
            reset();
            hideBadges();
        }

        private ArrayList<BookLayout.Page.Canvas2.Image> getPageImages(int index)
        {
            return pageProvider.getEntriesOf(index);
        }

        private BookLayout.Page getPageInfo(int index)
        {
            return pageProvider.getPage(index);
        }

        void reset()
        {
            // Restores the other-sheet background, which bind overrides only for the current page.
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                    R.color.mrsw_thumbnail_other_sheet_background));

            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);

            pagesLeft.setImageDrawable(null);
            pagesRight.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);

            pageNumberText.setText(null);
        }

        void hideBadges()
        {
            leftBadge.setVisibility(View.GONE);
            rightBadge.setVisibility(View.GONE);
            pagesLeftBadge.setVisibility(View.GONE);
            pagesRightBadge.setVisibility(View.GONE);
            videoBadge.setVisibility(View.GONE);
            audioBadge.setVisibility(View.GONE);
            slideBadge.setVisibility(View.GONE);
        }

        public void bind(int position)
        {
            // Padding cells are made INVISIBLE rather than GONE so they keep their slot in the
            // grid.
            int pos = resolvePage(position);

            if (pos == -1)
            {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            else
            {
                itemView.setVisibility(View.VISIBLE);
            }

            // Only the current page changes the background; other pages keep the other-sheet color
            // set by reset.
            if (pos == currentPage)
            {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(),
                        R.color.mrsw_thumbnail_current_sheet_background));
            }

            ArrayList<BookLayout.Page.Canvas2.Image> images = getPageImages(pos);

            // One image goes to the single-page view. Two images form a spread whose order swaps
            // in right-to-left mode, putting the first image on the right. Any other count loads
            // no image, but the page label is still built from the list.
            if (images != null)
            {
                switch (images.size())
                {
                    case 1:
                        ThumbnailHelper.loadImage(images.get(0).getId(), pageImage, thumbWidth,
                                thumbHeight);
                        break;
                    case 2:
                        if (direction == 1)
                        {
                            ThumbnailHelper.loadImage(images.get(0).getId(), pagesRight,
                                    thumbWidth, thumbHeight);
                            ThumbnailHelper.loadImage(images.get(1).getId(), pagesLeft,
                                    thumbWidth, thumbHeight);
                        }
                        else
                        {
                            ThumbnailHelper.loadImage(images.get(0).getId(), pagesLeft,
                                    thumbWidth, thumbHeight);
                            ThumbnailHelper.loadImage(images.get(1).getId(), pagesRight,
                                    thumbWidth, thumbHeight);
                        }

                        pagesLayout.setVisibility(View.VISIBLE);
                        break;
                }


                pageNumberText.setText(ThumbnailHelper.buildPageText(direction, images));
            }
        }

        public void showBadges(int position)
        {
            // All badges are hidden first because a recycled holder may still show badges from a
            // previous page.
            hideBadges();

            int pos = resolvePage(position);

            if (pos == -1)
            {
                return;
            }

            ArrayList<BookLayout.Page.Canvas2.Image> images = getPageImages(pos);

            // A cache badge appears over an image when ContentCacheManager.hasValidPages reports
            // true for this book id and that image's page number; badge sides follow the image
            // placement chosen in bind.
            if (images != null)
            {
                switch (images.size())
                {
                    case 1:
                        if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId,
                                images.get(0).getPageNumber(), false))
                        {
                            // In right-to-left mode the single-image badge goes on the right side.
                            ImageView image = direction == 1 ? rightBadge : leftBadge;
                            image.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        if (direction == 1)
                        {
                            // The image at index 1 is drawn on the left in this mode, so its check
                            // drives the left badge.
                            if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId,
                                    images.get(1).getPageNumber(), false))
                            {
                                pagesLeftBadge.setVisibility(View.VISIBLE);
                            }
                            if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId,
                                    images.get(0).getPageNumber(), false))
                            {
                                pagesRightBadge.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId,
                                    images.get(0).getPageNumber(), false))
                            {
                                pagesLeftBadge.setVisibility(View.VISIBLE);
                            }
                            if (ContentCacheManager.hasValidPages(itemView.getContext(), bookId,
                                    images.get(1).getPageNumber(), false))
                            {
                                pagesRightBadge.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
            }

            // The video badge shows when the page record reports video or the session flags the
            // page; the audio badge likewise uses hasAudio or hasEnabledItem. A null page record
            // leaves both hidden.
            final BookLayout.Page page = getPageInfo(pos);

            if (page != null)
            {
                if (page.hasVideo() || pageProvider.hasFlaggedItem(pos))
                {
                    videoBadge.setVisibility(View.VISIBLE);
                }

                if (page.hasAudio() || pageProvider.hasEnabledItem(pos))
                {
                    audioBadge.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Highlights the touched image while a finger is down and, on release, restores it and
         * reports the image's tag as the page id. Each event copies the original bitmap into a
         * mutable RGB_565 bitmap and fills it with the select color. If memory runs out, the copy
         * is skipped, output stays null and the gesture still completes without a highlight.
         * Returning true consumes the event so this view keeps receiving the rest of the gesture.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            final ImageView imageView = (ImageView)view;
            Bitmap output = null;

            try
            {
                // The first event of a gesture caches the bitmap currently shown, so later events
                // copy the original rather than an already highlighted bitmap.
                if (originalBitmap == null)
                {
                    BitmapDrawable currentDrawable = (BitmapDrawable)imageView.getDrawable();

                    if (currentDrawable != null)
                    {
                        originalBitmap = currentDrawable.getBitmap();
                    }
                }

                if (originalBitmap != null)
                {
                    output = originalBitmap.copy(Bitmap.Config.RGB_565, true);

                    Canvas canvas = new Canvas(output);
                    Rect rect = new Rect(0, 0, output.getWidth(), output.getHeight());

                    Paint paint = new Paint();
                    paint.setColor(ContextCompat.getColor(imageView.getContext(),
                            R.color.mrsw_thumbnail_select_page_fill));
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(rect, paint);
                }
            }
            catch (OutOfMemoryError e)
            {
                // do nothing
            }

            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (output != null)
                    {
                        imageView.setImageBitmap(output);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Release restores the original and clears the cache, so the next gesture
                    // reads the drawable afresh.
                    imageView.setImageBitmap(originalBitmap);
                    originalBitmap = null;

                    // String.valueOf turns a null tag into the text null.
                    final String pageId = String.valueOf(imageView.getTag());

                    EventLogger.logSearch(imageView.getContext(), 49, pageId);

                    // The bundle carries a fragment id and the page id to the callback given at
                    // construction.
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 4097);
                    bundle.putString("pageId", pageId);

                    listener.onBundleReceived(bundle);
                    break;

                default:
                    // Any other action, such as a cancel, restores the image without notifying the
                    // callback.
                    imageView.setImageBitmap(originalBitmap);
                    originalBitmap = null;
                    break;
            }

            return true;
        }
    }
}
