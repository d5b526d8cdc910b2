/*
 * Lists all visible articles of one issue in a fast-scroll RecyclerView. Each row shows a scaled
 * thumbnail, a title and the article's annotation styling. The article list is taken from
 * BookLibrary once, at construction, so later library changes need a new adapter. A tapped row
 * reports code 5 with the parent name, the issue id and the article's index in the library, plus
 * the row's cover image for a transition. The fast-scroll bubble shows each article's formatted
 * release date.
 */
package jp.co.dalvozo.newsstand.main.issue.article;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Groups.Group;
import jp.ractive.newsstandhachimaruhero.R;

class ArticleAdapter extends RecyclerView.Adapter
    implements FastScrollRecyclerView.SectionedAdapter {
    private static final String TAG = "a";

    /**
     * Snapshot taken in the constructor; getItemCount and getArticle both read this same list.
     */
    private final ArrayList<Group> articles;
    private final String issueId;
    private final String parentName;

    private final ResultCallback listener;

    public class ArticleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        private ImageView coverImage;
        private View container;
        private TextView titleView;
        private TextView subtitleView;
        private View spaceView;

        public ArticleViewHolder(View itemView) {
            super(itemView);

            // The holder is its own click handler, so clicks use the tag set by the most recent
            // bind.
            itemView.setOnClickListener(this);

            coverImage = (ImageView) itemView.findViewById(R.id.image_cover);
            container = itemView.findViewById(R.id.layout_container);
            titleView = (TextView) itemView.findViewById(R.id.text_title);
            subtitleView = (TextView) itemView.findViewById(R.id.text_sub);
            spaceView = itemView.findViewById(R.id.view_space);

            // Starts blank so a new holder never shows leftover layout content before its first
            // bind.
            clearViews();
        }

        //--------------------------------------------------------------------------------
        // Callback

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("parentName", ArticleAdapter.this.parentName);
                bundle.putString("issueId", ArticleAdapter.this.issueId);
                // The row's tag holds the article id, set in bindArticle; the index is looked up
                // by that id, so it reflects the library's current ordering.
                bundle.putInt("index", BookLibrary.getInstance().indexOfArticle(issueId, (String) v.getTag()));

                View imageView = v.findViewById(R.id.image_cover);
                // The cover view is sent alongside the bundle so the host can use it as a shared
                // element.
                listener.notifyResultWithView(5, bundle, imageView);
            }
        }

        //--------------------------------------------------------------------------------
        // Methods

        void bindArticle(int position) {
            Group article = getArticle(position);
            // The null check skips a null entry in the list; an out-of-range position would
            // already have thrown in getArticle.
            if (article != null) {
                itemView.setTag(article.getId());

                AppApplication.getPreferences().showScaledThumbnail(article.getCoverArtUrl(),
                        article.getUpdated(),
                        coverImage);

                titleView.setText(article.getTitle());
                article.applyAnnotationStyle(container, subtitleView, spaceView);
            }
        }

        /**
         * Called on creation and on recycling, so a reused holder does not flash the previous
         * article's image or text.
         */
        void clearViews() {
            coverImage.setImageDrawable(null);
            titleView.setText(null);
            subtitleView.setText(null);
        }
    }

    //--------------------------------------------------------------------------------
    // Methods

    ArticleAdapter(String issueId, String parentName, ResultCallback listener) {
        super();

        this.issueId = issueId;
        this.parentName = parentName;

        BookLibrary library = BookLibrary.getInstance();
        articles = library.getVisibleArticles(issueId);

        this.listener = listener;
    }

    private Group getArticle(int position) {
        return articles.get(position);
    }

    //--------------------------------------------------------------------------------
    // Callback

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ArticleViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((ArticleViewHolder) holder);
    }

    @Override
    public String getSectionName(int position) {
        Group article = getArticle(position);
        if (article != null) {
            BookLibrary library = BookLibrary.getInstance();
            // Labels the fast-scroll bubble with the release date; the formatting depends on the
            // library's active state.
            return article.getReleasedFormatted(library.isStateActive());
        }
        // Falls back to the position number when the entry is null.
        return String.valueOf(position);
    }

    //--------------------------------------------------------------------------------
    // Methods

    public ArticleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_articles, parent, false);

        return new ArticleViewHolder(view);
    }

    public void bindViewHolder(ArticleViewHolder holder, int position) {
        holder.bindArticle(position);
    }

    public void recycleViewHolder(ArticleViewHolder holder) {
        holder.clearViews();
        // Views are cleared before the superclass hook runs, so recycling always starts from a
        // blank row.
        super.onViewRecycled(holder);
    }
}
