/*
 * Lists word-search results one per row, each row showing the text around the match with the
 * matched part styled, plus one or two page thumbnails. addWords appends results, and bind sets
 * the text and stores the page hits. Thumbnails are drawn only when a row is attached: first as a
 * scaled default image, then through the application state holder. A row tap sends code 34 to the
 * listener with the result's issueTitle as pageId. setThumbnailSize must run before rows attach,
 * since it builds the placeholder drawable.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.BitmapUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

class WordSearchAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {

    private static final String TAG = "c";

    private final String issueId;
    private final int spine;
    private final ArrayList<SearchResult> items;
    /**
     * Three style objects built once and reused on every bind; leading and trailing use the same
     * light style.
     */
    private final TextAppearanceSpan matchSpan, leadingSpan, trailingSpan;
    private final ResultCallback listener;

    private int thumbnailSize;
    /**
     * Placeholder shown until the real thumbnail loads; it is null until setThumbnailSize runs.
     */
    private Drawable defaultThumbnail;

    WordSearchAdapter(String issueId, int spine, ResultCallback listener) {
        this.issueId = issueId;
        this.spine = spine;
        this.listener = listener;

        Context context = AppContext.getInstance().getContext();
        matchSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Match);
        leadingSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        trailingSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
        items = new ArrayList<>();
    }

    /**
     * Throws for an out-of-range position rather than returning null, so the callers' null checks
     * only catch null elements in items.
     */
    private SearchResult getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the item's hashCode, which the fragment relies on after enabling
        // setHasStableIds.
        return getItem(position).hashCode();
    }

    // ホルダーの表示を初期化する
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        clearViewHolder((WordViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWordViewHolder((WordViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWordViewHolder(parent, viewType);
    }

    // サムネイルを読み込む
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        refreshViewHolder((WordViewHolder) holder);
    }

    public WordViewHolder createWordViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_search_owned_words, parent, false);
        return new WordViewHolder(view);
    }

    public void bindWordViewHolder(WordViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    public void clearViewHolder(WordViewHolder holder) {
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    public void refreshViewHolder(WordViewHolder viewHolder) {
        viewHolder.showThumbnails();
        super.onViewAttachedToWindow(viewHolder);
    }

    /**
     * Synchronized on the adapter, but notifyDataSetChanged still has to run on the UI thread,
     * which the fragment ensures with runOnUiThread. Results are appended, never replaced or
     * deduplicated.
     */
    synchronized void addWords(ArrayList<SearchResult> words) {
        items.addAll(words);
        notifyDataSetChanged();
    }

    /**
     * Decodes the default thumbnail and scales it to the given width once, so every row can share
     * one drawable. Rows already on screen keep their old placeholder until they attach again.
     */
    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;

        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.thumbnail_default);
        Bitmap scaledBitmap = BitmapUtils.scaleToWidth(bitmap, this.thumbnailSize);
        defaultThumbnail = new BitmapDrawable(AppContext.getInstance().getContext().getResources(), scaledBitmap);
    }

    /**
     * Same bubble text rule as the page grid: the subtitle for free results, otherwise the
     * formatted page string from issueTitle.
     */
    @Override
    public String getSectionName(int position) {
        SearchResult result = getItem(position);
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
     * The whole row is the click target, and its tag holds the page key from bind.
     */
    public class WordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView pageImage;
        private LinearLayout pagesLayout;
        private ImageView leftPageImage, rightPageImage;
        private TextView resultText;

        private ArrayList<SearchResult.SearchHit> currentPages;
        private Handler handler = new Handler(Looper.getMainLooper());

        public WordViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);

            pageImage = (ImageView) view.findViewById(R.id.mrsw_image_page);
            pagesLayout = (LinearLayout) view.findViewById(R.id.mrsw_layout_pages);
            leftPageImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_left);
            rightPageImage = (ImageView) view.findViewById(R.id.mrsw_image_pages_right);

            resultText = (TextView) view.findViewById(R.id.mrsw_text_result);

            resetViews();
        }

        /**
         * Unlike the page grid, no tag is set on the image, since clicks come from the row.
         */
        private void loadThumbnail(SearchResult.SearchHit page, ImageView imageView) {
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
         * Placeholders are set first, so a reused row shows the placeholder, not the previous
         * image, while the posted load is pending. Counts other than 1 and 2 leave both image
         * areas as resetViews left them.
         */
        public void showThumbnails() {
            if (currentPages == null) {
                return;
            }
            int pageCount = currentPages.size();
            if (pageCount == 1) {
                pageImage.setVisibility(View.VISIBLE);
                pagesLayout.setVisibility(View.GONE);

                pageImage.setImageDrawable(defaultThumbnail);
                loadThumbnail(currentPages.get(0), pageImage);
            } else if (pageCount == 2) {
                pageImage.setVisibility(View.GONE);
                pagesLayout.setVisibility(View.VISIBLE);

                leftPageImage.setImageDrawable(defaultThumbnail);
                rightPageImage.setImageDrawable(defaultThumbnail);

                // spine が 1 の時は反転する
                if (spine == 1) {
                    loadThumbnail(currentPages.get(0), rightPageImage);
                    loadThumbnail(currentPages.get(1), leftPageImage);
                } else {
                    loadThumbnail(currentPages.get(0), leftPageImage);
                    loadThumbnail(currentPages.get(1), rightPageImage);
                }
            }
        }

        public void resetViews() {
            currentPages = null;

            itemView.setBackgroundColor(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_other_sheet_background));
            pageImage.setImageDrawable(null);
            pageImage.setVisibility(View.GONE);
            leftPageImage.setImageDrawable(null);
            rightPageImage.setImageDrawable(null);
            pagesLayout.setVisibility(View.GONE);

            resultText.setText(null);
        }

        /**
         * Only the text and the page key are set here. Thumbnails wait for showThumbnails on
         * attach, which needs currentPages set first. Example: categoryId "the ", publishDate
         * "cat" and shelfName " sat" give "the cat sat" with "cat" in the match style. An empty
         * categoryId or shelfName is left out, while publishDate is always appended.
         */
        public void bind(int position) {
            SearchResult page = getItem(position);
            if (page == null) {
                itemView.setVisibility(View.INVISIBLE);
                return;
            }
            currentPages = page.pages;

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // 一致箇所の前の文字列
            if (!TextUtils.isEmpty(page.categoryId)) {
                int start = builder.length();
                builder.append(page.categoryId);
                int end = builder.length();
                // Each span covers exactly the text just appended, taken from the length before
                // and after.
                builder.setSpan(leadingSpan, start, end, 33);
            }
            // 一致箇所
            int start = builder.length();
            builder.append(page.publishDate);
            int end = builder.length();
            builder.setSpan(matchSpan, start, end, 33);
            // 一致箇所の後の文字列
            if (!TextUtils.isEmpty(page.shelfName)) {
                start = builder.length();
                builder.append(page.shelfName);
                end = builder.length();
                builder.setSpan(trailingSpan, start, end, 33);
            }
            // 結果を設定
            resultText.setText(builder);

            // ページIDをタグに記録しておく
            itemView.setTag(page.issueTitle);
        }

        /**
         * The pageId is the issueTitle tag set in bind, sent with the same code 34 the page grid
         * uses.
         */
        @Override
        public void onClick(View view) {
            if (listener != null) {
                Bundle args = new Bundle();
                args.putString("issueId", issueId);
                args.putString("pageId", (String) view.getTag());
                listener.notifyResult(34, args);
            }
        }
    }
}
