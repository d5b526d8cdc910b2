/*
 * Feeds a RecyclerView grid of search hits. Each result pairs a name, used to look up its images
 * in the book session, with a list of image ids. The caller appends or clears results and must
 * then trigger a refresh, because these methods send no change notification. When direction is 1,
 * rows are mirrored right to left and padded to whole rows, so setThumbnailSize has to supply a
 * column count first. Holders load images on bind, show badges on attach and clear on recycle;
 * releasing a touch passes the image's tag to the callback when one was given.
 */
package jp.co.dalvozo.search.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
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

/**
 * SearchResultAdapter.java: search result grid adapter
 */

class SearchResultAdapter extends RecyclerView.Adapter
{
    private static final String TAG = "c";

    private final PageInfo pageProvider;
    private final int direction;
    private final ThumbnailHelper.BundleCallback listener;
    /**
     * Each entry pairs the name passed to getEntriesByName with the image ids that decide which
     * side of a spread gets a badge.
     */
    private final ArrayList<Pair<String, ArrayList<String>>> results;

    /**
     * Column count from setThumbnailSize; 0 until then, and getResult and getItemCount divide by
     * it in right-to-left mode.
     */
    private int columns;
    private int thumbWidth;
    private int thumbHeight;

    SearchResultAdapter(ThumbnailHelper.BundleCallback listener)
    {
        LibraryManager manager = LibraryManager.getInstance();
        pageProvider = manager.getBookSession();
        direction = manager.getLayoutMode();
        this.listener = listener;
        results = new ArrayList<>();
    }

    private ArrayList<BookLayout.Page.Canvas2.Image> findEntries(String objId)
    {
        return pageProvider.getEntriesByName(objId);
    }

    private int getResultCount()
    {
        return results.size();
    }

    /**
     * Mirrors the column within each row when direction is 1 and returns null for padding cells.
     * With 3 columns and 4 results, position 5 (row 1, column 2) maps to 3 + 0 = 3 and shows the
     * fourth result, while positions 3 and 4 map to 5 and 4 and stay empty.
     */
    private Pair<String, ArrayList<String>> getResult(int position)
    {
        int pos = position;

        // 右綴じ
        if (direction == 1)
        {
            int margin = columns - pos % columns - 1;
            pos = pos / columns * columns + margin;
        }

        return (pos >= getResultCount()) ? null : results.get(pos);
    }

    @Override
    public int getItemCount()
    {
        // Rounds up to whole rows in right-to-left mode: 4 results in 3 columns give 4 + 2 = 6
        // cells.
        int count = getResultCount();

        if (direction == 1 && (count % columns) != 0)
        {
            count += columns - (count % columns);
        }

        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createPageHolder(parent, viewType);
    }

    public SearchResultViewHolder createPageHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.mrsw_viewholder_search_pages, parent, false);

        return new SearchResultViewHolder(itemView);
    }

    public void setThumbnailSize(int columns, int width, int height)
    {
        this.columns = columns;
        thumbWidth = width;
        thumbHeight = height;
    }

    /**
     * Appends without notifying; the grid shows the result only after notifyDataSetChanged, as
     * SearchResultGridFragment.refresh calls it.
     */
    public void addResult(Pair<String, ArrayList<String>> result)
    {
        results.add(result);
    }

    /**
     * Also sends no notification, so the grid is not told of the change until a refresh.
     */
    public void clearResults()
    {
        results.clear();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        bindPage((SearchResultViewHolder)holder, pos);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        recyclePage((SearchResultViewHolder) holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
    {
        attachPage((SearchResultViewHolder)holder);
    }

    public void bindPage(SearchResultViewHolder holder, int pos)
    {
        holder.bind(pos);
    }

    public void recyclePage(SearchResultViewHolder holder)
    {
        // Resets images and label before reuse; badges are reset by showBadges on the next attach.
        holder.reset();
        super.onViewRecycled(holder);
    }

    public void attachPage(SearchResultViewHolder holder)
    {
        holder.showBadges();
        super.onViewAttachedToWindow(holder);
    }

    /**
     * One result cell. The single image and both spread images share this holder as touch
     * listener, and originalBitmap holds the unhighlighted bitmap during one gesture.
     */
    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener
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

        private Bitmap originalBitmap = null;

        public SearchResultViewHolder(View itemView)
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

            reset();
            hideBadges();
        }

        /**
         * Clears both image areas and the label; the cell background is left as it is, since
         * nothing in this holder changes it.
         */
        public void reset()
        {
            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            pagesLeft.setImageDrawable(null);
            pagesRight.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);
            pageNumberText.setText(null);
        }

        public void hideBadges()
        {
            leftBadge.setVisibility(View.GONE);
            rightBadge.setVisibility(View.GONE);
            pagesLeftBadge.setVisibility(View.GONE);
            pagesRightBadge.setVisibility(View.GONE);
        }

        /**
         * Works from the holder's current adapter position. A single-image result always gets its
         * badge, on the right in right-to-left mode. In a spread, a side is badged only if its
         * image id is in the result's id list, with index 1 on the left when direction is 1,
         * matching the placement in bind.
         */
        public void showBadges()
        {
            // Clears badges left from an earlier binding of this recycled holder.
            hideBadges();

            Pair<String, ArrayList<String>> result = getResult(getAdapterPosition());

            if (result == null)
            {
                return;
            }

            ArrayList<BookLayout.Page.Canvas2.Image> images = findEntries(result.first);

            if (images != null)
            {
                switch (images.size())
                {
                    case 1:
                        ImageView image = (direction == 1)
                                ? rightBadge : leftBadge;
                        image.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        if (direction == 1)
                        {
                            if (result.second.contains(images.get(1).getId()))
                            {
                                pagesLeftBadge.setVisibility(View.VISIBLE);
                            }
                            if (result.second.contains(images.get(0).getId()))
                            {
                                pagesRightBadge.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (result.second.contains(images.get(0).getId()))
                            {
                                pagesLeftBadge.setVisibility(View.VISIBLE);
                            }
                            if (result.second.contains(images.get(1).getId()))
                            {
                                pagesRightBadge.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }
            }
        }

        public void bind(int pos)
        {
            // Padding positions beyond the results are made INVISIBLE so they still take up their
            // grid slot.
            Pair<String, ArrayList<String>> result = getResult(pos);

            if (result == null)
            {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            else
            {
                itemView.setVisibility(View.VISIBLE);
            }

            ArrayList<BookLayout.Page.Canvas2.Image> images = findEntries(result.first);

            // A null image list leaves the cell empty with no label. A list of any size other than
            // 1 or 2 loads no image but still sets the label.
            if (images != null)
            {
                switch (images.size())
                {
                    case 1:
                        ThumbnailHelper.loadImage(images.get(0).getId(), pageImage, thumbWidth,
                                thumbHeight);
                        break;

                    case 2:
                        // In right-to-left mode the first image goes on the right.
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

        /**
         * While the finger is down or moving, shows a copy of the touched image filled with the
         * select color; on release or any other action it restores the cached original. Each call
         * copies the original into a mutable RGB_565 bitmap. An OutOfMemoryError leaves output
         * null, so no highlight is drawn. Returning true keeps the rest of the gesture coming to
         * this view.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            final ImageView imageView = (ImageView)view;
            Bitmap output = null;

            try
            {
                // Caching on the first event means later events copy the original, not a
                // highlighted bitmap.
                if (originalBitmap == null)
                {
                    BitmapDrawable currentDrawable = (BitmapDrawable) imageView.getDrawable();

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
                    paint.setColor(ContextCompat.getColor(view.getContext(),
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
                    imageView.setImageBitmap(originalBitmap);
                    originalBitmap = null;

                    // Without a callback, the release only restores the image. With one, a bundle
                    // with a fragment id and the tag text as page id is passed on, and a null tag
                    // becomes the text null.
                    if (listener != null)
                    {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("fragmentId", 4354);
                        bundle.putString("pageId", String.valueOf(imageView.getTag()));

                        listener.onBundleReceived(bundle);
                    }
                    break;

                default:
                    imageView.setImageBitmap(originalBitmap);
                    originalBitmap = null;
                    break;
            }

            return true;
        }
    }
}
