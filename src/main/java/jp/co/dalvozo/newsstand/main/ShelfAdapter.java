/*
 * Shows issues as shelf cells: a cover thumbnail, a title with a "new" badge while the issue has
 * no recorded read date, and the issue's download progress. A click passes the issue id and the
 * cover view to the ResultCallback, and the fast-scroll bubble shows each issue's formatted
 * release date. Every position indexes filteredItems, a copy of the list taken at construction.
 */
package jp.co.dalvozo.newsstand.main;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.callbacks.ActionCallback;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

class ShelfAdapter extends RecyclerView.Adapter<ShelfAdapter.ShelfViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    private static final String TAG = "h";

    private final List<Issue> items;
    private final ResultCallback listener;
    private final ActionCallback progressTracker;
    /**
     * Copied once in the constructor, so later changes to the caller's list do not show here.
     */
    private List<Issue> filteredItems;

    public class ShelfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView coverImage;
        private TextView titleText;
        private View categoryLayout;
        private ProgressBar cacheProgress;
        private ImageView favoriteIcon;

        /**
         * The holder is its own click listener, and the favorite icon's tint is set once when the
         * holder is created.
         */
        public ShelfViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            categoryLayout = itemView.findViewById(R.id.layout_category);
            cacheProgress = (ProgressBar) itemView.findViewById(R.id.progressbar_cache);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.image_favorite);
            favoriteIcon.setColorFilter(
                    ContextCompat.getColor(AppContext.getInstance().getContext(),
                            R.color.label_accent_favorite));
            resetViews();
        }

        /**
         * Clears a cell before reuse, so a recycled cell does not show the previous cover or title
         * while the new thumbnail loads.
         */
        void resetViews() {
            coverImage.setImageDrawable(null);
            titleText.setText(null);
            categoryLayout.setVisibility(View.GONE);
            favoriteIcon.setTag(false);
        }

        /**
         * Stores the Issue as the item view's tag, which onClick reads back.
         */
        public void bind(int position) {
            Issue item = getIssue(position);
            if (item != null) {
                itemView.setTag(item);

                AppApplication.getPreferences().showScaledThumbnail(
                        item.getCoverArtUrl(), item.getUpdated(), coverImage);

                String id = item.getId();
                String title = item.getTitle();

                titleText.setText(title);

                // A read date means the issue was opened, so the badge is removed; with no date
                // the "new" drawable sits left of the title with 8 px padding.
                if (!TextUtils.isEmpty(ShelfRepository.getLastReadDate(id))) {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    titleText.setCompoundDrawablePadding(0);
                      } else {
                    titleText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.badge_new, 0, 0, 0);
                    titleText.setCompoundDrawablePadding(8);
                }

                // A maximum of 100 means the state holder's download progress is shown as a
                // percentage.
                cacheProgress.setMax(100);
                cacheProgress.setProgress(
                        AppApplication.getStateHolder().getDownloadProgress(id));

                favoriteIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Reports result code 1 with the issue id under "issueId" and the cover image view; does
         * nothing without a listener.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                Issue item = (Issue) v.getTag();
                Bundle args = new Bundle();
                args.putString("issueId", item.getId());
                View cover = v.findViewById(R.id.image_cover);
                listener.notifyResultWithView(
                        1, args,
                        cover);
            }
        }

    }

    ShelfAdapter(List<Issue> items,
                        ResultCallback listener,
                        ActionCallback tracker) {
        this.items = items;
        this.listener = listener;
        this.progressTracker = tracker;
        filteredItems = new ArrayList<>(this.items);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public ShelfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_shelf, parent, false);
        return new ShelfViewHolder(view);
    }

    /**
     * Resetting before the base call keeps stale content out of the recycled holder.
     */
    @Override
    public void onViewRecycled(ShelfViewHolder holder) {
        holder.resetViews();
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(ShelfViewHolder holder, int position) {
        holder.bind(position);
    }

    public Issue getIssue(int position) {
        return filteredItems.get(position);
    }

    /**
     * Supplies the fast-scroll bubble label: the issue's release date, formatted with a flag taken
     * from the library's state.
     */
    @Override
    public String getSectionName(int position) {
        Issue item = getIssue(position);
        if (item != null) {
            return item.getReleasedFormatted(
                    BookLibrary.getInstance().isStateActive());
        }
        return String.valueOf(position);
    }
}
