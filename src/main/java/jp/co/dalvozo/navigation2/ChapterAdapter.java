/*
 * Shows a list of chapters, one row each, with a colored bar for every ancestor chapter, the
 * chapter's own background and text colors, and its title. Ancestors are looked up in the book
 * session, which is taken from LibraryManager when the adapter is built. Each bind adds bars and
 * sets colors on the row, and detachHolder strips the bars off again when the row is recycled.
 * Tapping a row logs the event and hands the chapter's page, stored as the row's tag, to the
 * callback in a Bundle.
 */
package jp.co.dalvozo.navigation2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.IssueSettings.ChapterIndex.Chapter;
import jp.co.dalvozo.viewer.log.EventLogger;

class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {

    private static final String TAG = "f";

    private final ArrayList<Chapter> chapters;
    /**
     * Book session used to look up parent chapters by id while binding; it is taken once in the
     * constructor.
     */
    private final PageInfo repository;
    private final ThumbnailHelper.BundleCallback listener;
    /**
     * One instance is shared by every color bar: a fixed pixel width from a dimension resource and
     * the full height of the row.
     */
    private final LinearLayout.LayoutParams chapterLayoutParams;

    ChapterAdapter(Context context, ArrayList<Chapter> chapters, ThumbnailHelper.BundleCallback listener) {
        repository = LibraryManager.getInstance().getBookSession();

        int chapterColorWidth = context.getResources().getDimensionPixelSize(R.dimen.mrsw_navigation_chapter_color_width);
        chapterLayoutParams   = new LinearLayout.LayoutParams(chapterColorWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        this.chapters = chapters;
        this.listener = listener;
    }

    private Chapter getChapter(int location) {
        return chapters.get(location);
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.mrsw_viewholder_navigation_chapters, parent, false);
        return new ChapterViewHolder(v);
    }

    @Override
    public void onViewRecycled(ChapterViewHolder holder) {
        detachHolder(holder);
    }

    @Override
    public void onBindViewHolder(ChapterViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Undoes bind: removing every child and re-adding the heading leaves the heading as the
     * container's only child. This keeps the previous chapter's ancestor bars from piling up on
     * the next chapter bound to this holder.
     */
    void detachHolder(ChapterViewHolder holder) {
        holder.container.removeAllViews();
        holder.container.addView(holder.headingView);
        super.onViewRecycled(holder);
    }

    void bindHolder(ChapterViewHolder holder, int position) {
        holder.bind(position);
    }

    public class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout container;
        public TextView headingView;

        public ChapterViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            container = (LinearLayout) view.findViewById(R.id.mrsw_layout_container);
            headingView = (TextView) view.findViewById(R.id.mrsw_text_heading);
        }

        public void bind(int position) {
            Chapter chapter = getChapter(position);
            // onClick reads this tag back as the page id, so it must be set before the row can be
            // tapped.
            itemView.setTag(chapter.getPage());
            if (!TextUtils.isEmpty(chapter.getParentId())) {
                // One color bar per ancestor chapter, outermost first
                for (Chapter parent = repository.getIndexEntry(chapter.getParentId()); parent != null;
                        parent = repository.getIndexEntry(parent.getParentId())) {
                    TextView view = new TextView(itemView.getContext());
                    // Inserting at index 0 puts each newly found ancestor in front of the bars
                    // already added, so the loop's walk from parent upward ends with the outermost
                    // bar first.
                    container.addView(view, 0, chapterLayoutParams);
                    view.setBackgroundColor(ColorHelper.parseColor(parent.getBackgroundColor()));
                }
            }
            // Both branches set a color because a recycled row would otherwise keep the previous
            // chapter's background; the text color below is reset to a default resource for the
            // same reason.
            if (!TextUtils.isEmpty(chapter.getBackgroundColor())) {
                container.setBackgroundColor(ColorHelper.parseColor(chapter.getBackgroundColor()));
            } else {
                container.setBackgroundColor(Color.TRANSPARENT);
            }
            headingView.setText(chapter.getTitle());
            if (!TextUtils.isEmpty(chapter.getColor())) {
                headingView.setTextColor(ColorHelper.parseColor(chapter.getColor()));
            } else {
                headingView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.mrsw_navigation_chapters_default_text));
            }
        }

        @Override
        public void onClick(View v) {
            // String.valueOf turns the tag set in bind into text; a null tag becomes the string
            // "null".
            String pageId = String.valueOf(v.getTag());
            EventLogger.logSearch(v.getContext(), 50, pageId);

            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", 4098);
            bundle.putString("pageId", pageId);
            listener.onBundleReceived(bundle);
        }
    }
}
