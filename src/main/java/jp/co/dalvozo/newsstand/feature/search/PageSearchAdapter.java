/*
 * Shows search hits as a grid of page thumbnails with page-number labels, and reports a chosen
 * page to a ResultCallback under code 34. addPageGroups keeps the first SearchResult of each group
 * as a grid cell and records every result's issueTitle in highlightedIds. The view holder checks
 * each hit's title against that map to add a " *" marker and badges. When spine is 1 the adapter
 * mirrors each grid row and pads the last row with invisible dummy cells, so setGridSize must
 * supply a positive spanCount before binding. Thumbnails are posted to the main looper and drawn
 * by the application state holder, and touching one tints it until release.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

class PageSearchAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    private static final String TAG = "a";

    private final String issueId;
    /**
     * 1 mirrors rows, flips the order of double pages and reverses labels; the fragment passes -1
     * when its arguments hold no spine.
     */
    private final int spine;
    /**
     * Used as a set: each key maps to itself, filled from SearchResult.issueTitle and probed with
     * SearchHit.getTitle().
     */
    private final HashMap<String, String> highlightedIds;
    /**
     * One entry per added group, in the order addPageGroups appends them.
     */
    private final ArrayList<SearchResult> pages;
    private final ResultCallback listener;

    private int thumbnailSize;
    /**
     * Divisor in getPage and getItemCount when spine is 1; it stays 0 until setGridSize runs.
     */
    private int spanCount;

    PageSearchAdapter(String issueId, int spine, ResultCallback listener) {
        this.issueId = issueId;
        this.spine = spine;
        this.listener = listener;
        this.pages = new ArrayList<>();
        this.highlightedIds = new HashMap<>();
    }

    private int pageCount() {
        return pages.size();
    }

    /**
     * Each group must hold at least one result because its first element is read. Groups arrive in
     * HashMap iteration order, which is not tied to the integer keys. Repeated calls append rather
     * than replace, so adding the same group twice yields two cells.
     */
    void addPageGroups(HashMap<Integer, ArrayList<SearchResult>> pageGroups) {
        for (ArrayList<SearchResult> pagelist : pageGroups.values()) {
            for (SearchResult page : pagelist) {
                String pageId = page.issueTitle;
                if (!highlightedIds.containsKey(pageId)) {
                    highlightedIds.put(pageId, pageId);
                }
            }
            pages.add(pagelist.get(0));
        }
        // A full rebind is used because the number of padding cells at the row end can change with
        // every append.
        notifyDataSetChanged();
    }

    /**
     * Maps an adapter position to a page index and returns null for padding cells past the last
     * page. Example with spine 1, spanCount 3 and 4 pages: position 3 is row 1, column 0, flipped
     * to column 2, so page 5, which is out of range and gives null. Position 5 flips to column 0
     * and gives page 3, so the lone page of the last row sits at its right edge.
     */
    private SearchResult getPage(int position) {
        int page;
        if (spine == 1) {
            // spine が 1 の場合はスパンカウント単位で行内の表示順を反転する
            int row = position / spanCount;
            int col = position % spanCount;
            col = spanCount - col - 1;
            page = spanCount * row + col;
        } else {
            page = position;
        }

        if (page >= pageCount()) {
            return null;
        }
        return pages.get(page);
    }

    @Override
    public int getItemCount() {
        // Padding example: 4 pages in 3 columns gives 4 % 3 = 1, so 2 dummies are added for 6
        // items. With any other spine the count is just the page count.
        int sum = pageCount();
        // spine が 1 の場合は常に行が満たされるようにダミーを追加
        if (spine == 1 && sum % spanCount > 0) {
            sum += spanCount - sum % spanCount;
        }
        return sum;
    }

    // ホルダーの表示を初期化する
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        clearViewHolder((PageViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPageViewHolder((PageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPageViewHolder(parent, viewType);
    }

    // バッジの表示を更新する
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Runs on every attach, so the badges shown reflect highlightedIds at attach time; bind
        // never shows them.
        refreshViewHolder((PageViewHolder) holder);
    }

    public PageViewHolder createPageViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_search_owned_pages, parent, false);
        return new PageViewHolder(view);
    }

    public void bindPageViewHolder(PageViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    /**
     * Clears the holder before handing it back to the base class, so a reused holder starts with
     * no pages and no badges.
     */
    public void clearViewHolder(PageViewHolder holder) {
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    public void refreshViewHolder(PageViewHolder viewHolder) {
        viewHolder.updateBadges();
        super.onViewAttachedToWindow(viewHolder);
    }


    /**
     * Only stores the values and sends no notify, so bound cells pick up a change on their next
     * bind; the fragment updates the layout manager's span count separately.
     */
    public void setGridSize(int spanCount, int thumbnailSize) {
        this.spanCount = spanCount;
        this.thumbnailSize = thumbnailSize;
    }

    /**
     * Text for the fast-scroll bubble: a free result gives its subtitle, any other result gives
     * the formatted page string built from its issueTitle, and a padding cell gives an empty
     * string.
     */
    @Override
    public String getSectionName(int position) {
        SearchResult result = getPage(position);
        if (result != null) {
            if (result.free) {
                return result.subtitle;
            } else {
                return AppContext.getInstance().getContext().getString(R.string.mrsw_menu_page_format_number, result.issueTitle);
            }
        } else {
            return "";
        }
    }

    /**
     * Holds either one thumbnail or a left/right pair, each with its own badge, plus a text area
     * for free results and a page-number label. The holder is the touch listener of all three
     * thumbnails and the click listener of positionText.
     */
    public class PageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnTouchListener {
        private ImageView pageImage;
        private LinearLayout pagesLayout;
        private ImageView leftPageImage, rightPageImage;
        private ImageView leftPageBadge, rightPageBadge;
        private ImageView pageBadgeLeft, pageBadgeRight;
        private TextView positionText;
        private TextView pageNumberText;

        /**
         * Hits of the bound non-free result. It is null after resetViews and for free results, and
         * null makes updateBadges do nothing.
         */
        private ArrayList<SearchResult.SearchHit> currentPages;
        /**
         * Original bitmap of the image under the current touch gesture, kept so the tint can be
         * undone. One field serves all three images and is cleared when a gesture ends.
         */
        private Bitmap thumbnailBitmap = null;

        /**
         * Main-looper handler, so thumbnail loads run on a later turn of the UI thread after
         * binding returns.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        public PageViewHolder(View view) {
            super(view);

            pageImage = (ImageView) view.findViewById(R.id.mrsw_image_page);
            pageImage.setOnTouchListener(this);
            pageBadgeLeft = (ImageView) view.findViewById(R.id.mrsw_image_page_badge_left);
            pageBadgeRight = (ImageView) view.findViewById(R.id.mrsw_image_page_badge_right);
            pagesLayout = (LinearLayout) view.findViewById(R.id.mrsw_layout_pages);

            leftPageImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_left);
            leftPageImage.setOnTouchListener(this);
            rightPageImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_right);
            rightPageImage.setOnTouchListener(this);
            leftPageBadge = (ImageView) view.findViewById(R.id.mrsw_image_pages_badge_left);
            rightPageBadge = (ImageView) view.findViewById(R.id.mrsw_image_pages_badge_right);

            positionText = (TextView) view.findViewById(R.id.text_position);
            pageNumberText = (TextView) view.findViewById(R.id.mrsw_text_page_number);

            // Starts from the same empty state a recycled holder gets.
            resetViews();
        }


        /**
         * Joins the one-based page numbers with "  -  " and adds " *" to any hit whose title is in
         * highlightedIds. With spine 1 each part is inserted at the front, so the order reverses:
         * zero-based pages 4 and 5 with only the second highlighted give "6 *  -  5" there,
         * against "5  -  6 *" otherwise.
         */
        private String buildPageLabel(ArrayList<SearchResult.SearchHit> currentPages) {
            StringBuilder pageNumberBuilder = new StringBuilder();

            int index = 0;
            for (SearchResult.SearchHit page : currentPages) {
                String highlight = "";
                if (highlightedIds.containsKey(page.getTitle())) {
                    highlight = " *";
                }
                if (spine == 1) {
                    // spine が 1 の場合は先頭に索引を挿入
                    if (index != 0) {
                        pageNumberBuilder.insert(0, "  -  ");
                    }
                    pageNumberBuilder.insert(0, String.format("%s%s", page.getPageNumber() + 1, highlight));
                } else {
                    if (index != 0) {
                        pageNumberBuilder.append("  -  ");
                    }
                    pageNumberBuilder.append(String.format("%s%s", page.getPageNumber() + 1, highlight));
                }
                ++index;
            }
            return pageNumberBuilder.toString();
        }

        private void loadThumbnail(SearchResult.SearchHit page, ImageView imageView) {
            // The tag is the page key that onTouch sends on release.
            imageView.setTag(page.getTitle());
            // Posted rather than run inline. The issue lookup happens when the message runs, and
            // nothing is requested if BookLibrary returns null for issueId.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Issue issue = BookLibrary.getInstance().findItem(issueId);
                    if (issue != null) {
                        AppApplication.getStateHolder().showImage(
                                issueId,
                                page.getSnippet(),
                                issue.getExtractedUrl(),
                                imageView,
                                thumbnailSize);
                    }
                }
            });
        }

        /**
         * A single highlighted page shows its badge on the right when spine is 1 and on the left
         * otherwise, hiding the other badge. For a pair the badge follows its thumbnail: with
         * spine 1 hit 1 is on the left and hit 0 on the right, matching bind. The pair branch
         * never hides a badge, leaving that to bind, resetViews and hideBadges. Counts other than
         * 1 and 2 change nothing.
         */
        public void updateBadges() {
            if (currentPages == null) {
                return;
            }
            int pageCount = currentPages.size();
            if (pageCount == 1) {
                if (!highlightedIds.containsKey(currentPages.get(0).getTitle())) {
                    return;
                }
                if (spine == 1) {
                    pageBadgeLeft.setVisibility(View.GONE);
                    pageBadgeRight.setVisibility(View.VISIBLE);
                } else {
                    pageBadgeLeft.setVisibility(View.VISIBLE);
                    pageBadgeRight.setVisibility(View.GONE);
                }
            } else if (pageCount == 2) {
                if (spine == 1) {
                    if (highlightedIds.containsKey(currentPages.get(1).getTitle())) {
                        leftPageBadge.setVisibility(View.VISIBLE);
                    }
                    if (!highlightedIds.containsKey(currentPages.get(0).getTitle())) {
                        return;
                    }
                    rightPageBadge.setVisibility(View.VISIBLE);
                } else {
                    if (highlightedIds.containsKey(currentPages.get(0).getTitle())) {
                        leftPageBadge.setVisibility(View.VISIBLE);
                    }
                    if (!highlightedIds.containsKey(currentPages.get(1).getTitle())) {
                        return;
                    }
                    rightPageBadge.setVisibility(View.VISIBLE);
                }
            }
        }

        public void resetViews() {
            // Dropping the hits means a later attach shows no badges for a stale result.
            currentPages = null;

            itemView.setBackgroundColor(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_other_sheet_background));
            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            leftPageImage.setImageDrawable(null);
            rightPageImage.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);
            positionText.setText(null);
            pageNumberText.setText(null);
            hideBadges();
        }

        public void hideBadges() {
            pageBadgeLeft.setVisibility(View.GONE);
            pageBadgeRight.setVisibility(View.GONE);
            leftPageBadge.setVisibility(View.GONE);
            rightPageBadge.setVisibility(View.GONE);
        }

        /**
         * Padding cells are made INVISIBLE rather than GONE so they still take their grid slot and
         * keep the row aligned. Free results show text only, and the rest show one or two
         * thumbnails with a label. currentPages is set here for updateBadges, which runs on
         * attach.
         */
        public void bind(int position) {
            SearchResult page = getPage(position);
            if (page == null) {
                // 行を埋めるダミーの場合
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            // Needed because a holder last used for a padding cell is still INVISIBLE.
            itemView.setVisibility(View.VISIBLE);

            if (page.free) {
                // The result's pageCount becomes an Integer tag, which onClick reads back with an
                // int cast and sends as pageId.
                positionText.setTag(page.pageCount);
                positionText.setOnClickListener(this);
                int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, wrapContent);
                positionText.setLayoutParams(layoutParams);
                // Two lines: coverUrl, then an ellipsis followed by title.
                String sentence = page.coverUrl + System.getProperty("line.separator")
                        + String.format("\u2026%s", page.title);
                positionText.setText(sentence);

                String pageNumber = page.subtitle;
                pageNumberText.setText(String.format("%s", pageNumber));
            } else {
                // Counts other than 1 or 2 leave both image areas hidden but still get a label.
                currentPages = page.pages;
                int pageCount = currentPages.size();
                if (pageCount == 1) {
                    // シングルページ
                    pageImage.setVisibility(View.VISIBLE);
                    pagesLayout.setVisibility(View.GONE);
                    pageBadgeLeft.setVisibility(View.GONE);
                    pageBadgeRight.setVisibility(View.GONE);

                    SearchResult.SearchHit hit = currentPages.get(0);
                    loadThumbnail(hit, pageImage);
                } else if (pageCount == 2) {
                    // ダブルページ
                    pageImage.setVisibility(View.GONE);
                    pagesLayout.setVisibility(View.VISIBLE);
                    leftPageBadge.setVisibility(View.GONE);
                    rightPageBadge.setVisibility(View.GONE);

                    // spine が 1 の時は反転する
                    if (spine == 1) {
                        // With spine 1, hit 1 goes on the left and hit 0 on the right, the same
                        // sides updateBadges uses for their badges.
                        loadThumbnail(currentPages.get(1), leftPageImage);
                        loadThumbnail(currentPages.get(0), rightPageImage);
                    } else {
                        loadThumbnail(currentPages.get(0), leftPageImage);
                        loadThumbnail(currentPages.get(1), rightPageImage);
                    }
                }

                String pageNumber = buildPageLabel(currentPages);
                pageNumberText.setText(String.format("%s", pageNumber));
            }
            pageNumberText.setVisibility(View.VISIBLE);
        }

        /**
         * Only positionText is registered for clicks. Its tag from bind is sent as "pageId",
         * and a view with no tag sends nothing.
         */
        @Override
        public void onClick(View view) {
            if (listener == null) {
                return;
            }

            Object tag = view.getTag();
            if (tag != null) {
                Bundle args = new Bundle();
                args.putString("issueId", issueId);
                // viewのタグに指定してある数値をBundleに追加 (the receiver reads the position as "pageId")
                args.putString("pageId", String.valueOf((int) tag));
                listener.notifyResult(34, args);
            }
        }

        /**
         * Tints the touched thumbnail while the finger is down and restores it on release or
         * cancel. Only ACTION_UP sends code 34, with the view's tag as pageId. Returning true
         * consumes the whole gesture, so MOVE and UP keep arriving here.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ImageView imageView = (ImageView) view;

            Bitmap bitmap = null;
            try {
                // The original is captured on the first event of a gesture, so later events copy
                // the unchanged bitmap, not the tinted copy now on screen. The cast expects the
                // image to hold a BitmapDrawable.
                if (thumbnailBitmap == null) {
                    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                    if (drawable != null) {
                        thumbnailBitmap = drawable.getBitmap();
                    }
                }

                if (thumbnailBitmap != null) {
                    // Canvas needs a mutable bitmap, hence a mutable RGB_565 copy. The rectangle
                    // covers the whole copy, so the highlight shown is the select fill colour.
                    bitmap = thumbnailBitmap.copy(Bitmap.Config.RGB_565, true);
                    try {
                        Canvas canvas = new Canvas(bitmap);
                        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                        Paint paint = new Paint();
                        Context context = AppContext.getInstance().getContext();
                        paint.setColor(ContextCompat.getColor(context, R.color.mrsw_thumbnail_select_page_fill));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(rect, paint);
                    } catch (OutOfMemoryError e) {
                        // 塗りつぶしに失敗してもコピーしたビットマップはそのまま使う
                    }
                }
            } catch (OutOfMemoryError e) {
                // On memory failure no copy exists, so DOWN and MOVE leave the image as it is.
                bitmap = null;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Restores the original and clears the cache so the next gesture captures its
                    // bitmap afresh.
                    imageView.setImageBitmap(thumbnailBitmap);
                    thumbnailBitmap = null;
                    if (listener != null) {
                        Bundle args = new Bundle();
                        args.putString("issueId", issueId);
                        // The tag is the hit title set in loadThumbnail.
                        args.putString("pageId", (String) view.getTag());
                        listener.notifyResult(34, args);
                    }
                    break;
                default:
                    // Cancel and any other action restore the image without reporting a page.
                    imageView.setImageBitmap(thumbnailBitmap);
                    thumbnailBitmap = null;
                    break;
            }

            return true;
        }
    }
}
