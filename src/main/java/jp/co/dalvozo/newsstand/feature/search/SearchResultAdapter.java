/*
 * Shows the text matches for one query from the shared SearchIndex as a list, one row per match on
 * each result page. The constructor flattens SearchIndex.getResult(query) into ResultItem entries
 * once, so later changes to the index are not reflected. Each row loads the page thumbnail through
 * Glide, using the placeholder built by setThumbnailSize, and shows the match text with its prefix
 * and suffix in a lighter style. RecyclerView callbacks delegate to the public createHolder,
 * bindHolder, recycleHolder and detachHolder methods. A row click looks up an issue by the query
 * string and passes a request code and arguments to the ResultCallback.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ractive.newsstandhachimaruhero.R;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.BitmapUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.feature.search.index.SearchIndex;
import jp.co.dalvozo.newsstand.feature.search.index.SearchPages;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.network.GlideHelper;

class SearchResultAdapter extends RecyclerView.Adapter
{
    private static final String TAG = "l";

    private final Context context;

    private final String query;

    private final ResultCallback listener;

    /**
     * Stays null until setThumbnailSize is called; rows bound before then get no placeholder.
     */
    private Drawable thumbnailDrawable;

    /**
     * Filled only in the constructor; getItemCount and bind read it.
     */
    private final ArrayList<ResultItem> items;

    /**
     * The three span objects are created once and shared by every row.
     */
    private final TextAppearanceSpan prefixSpan;

    private final TextAppearanceSpan matchSpan;

    private final TextAppearanceSpan suffixSpan;

    SearchResultAdapter( Context context, String query,
                         ResultCallback listener )
    {
        super();

        this.context = context;
        this.query = query;
        this.listener = listener;

        items = new ArrayList<>();

        // One result row per match on each page
        for ( SearchPages.SearchPage page : SearchIndex.getInstance().getResult( query ).getPages() ) {
            for ( SearchPages.SearchMatch match : page.getMatches() ) {
                // Page id and thumbnail are copied into each match's row, so a page with three
                // matches gives three rows with the same thumbnail.
                items.add( new ResultItem( page.getPageId(), page.getThumbnail(), match ) );
            }
        }

        // Only the parameter is switched to the application context for the spans; the context
        // field keeps the context that was passed in.
        context = context.getApplicationContext();
        matchSpan = new TextAppearanceSpan( context, R.style.Mrsw_TextAppearance_SearchResult_Match );
        prefixSpan = new TextAppearanceSpan( context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light );
        suffixSpan = new TextAppearanceSpan( context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light );
    }

    private ResultItem getItem( int position )
    {
        return items.get( position );
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        return createHolder( parent, viewType );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
    {
        bindHolder( (ResultViewHolder) holder, position );
    }

    @Override
    public void onViewRecycled( RecyclerView.ViewHolder holder )
    {
        recycleHolder( (ResultViewHolder) holder );
    }

    @Override
    public void onViewAttachedToWindow( RecyclerView.ViewHolder holder )
    {
        // The attach callback forwards to detachHolder, which only calls the superclass attach
        // method.
        detachHolder( (ResultViewHolder) holder );
    }

    public ResultViewHolder createHolder( ViewGroup parent, int viewType )
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from( context ).inflate( R.layout.mrsw_viewholder_search_words, parent, false );
        return new ResultViewHolder( view );
    }

    public void bindHolder( final ResultViewHolder holder, int position )
    {
        holder.bind( position );
    }

    public void recycleHolder( ResultViewHolder holder )
    {
        // Views are cleared before the holder returns to the pool, so a reused row does not show
        // an old image or text until it is bound again.
        holder.clearViews();
        super.onViewRecycled( holder );
    }

    public void detachHolder( ResultViewHolder holder )
    {
        super.onViewAttachedToWindow( holder );
    }

    public void setThumbnailSize( int size )
    {
        Bitmap bitmap = BitmapFactory.decodeResource( AppContext.getInstance().getContext().getResources(), R.drawable.thumbnail_default );
        // The default thumbnail is scaled to the given width; only rows bound after this call use
        // the new placeholder.
        bitmap = BitmapUtils.scaleToWidth( bitmap, size );
        thumbnailDrawable = new BitmapDrawable( AppContext.getInstance().getContext().getResources(), bitmap );
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView pageImage;

        private LinearLayout pagesLayout;

        private ImageView leftPageImage;

        private ImageView rightPageImage;

        private TextView titleText;

        public ResultViewHolder( View itemView )
        {
            super( itemView );

            itemView.setOnClickListener( this );

            pageImage = itemView.findViewById( R.id.mrsw_image_page );
            pagesLayout = itemView.findViewById( R.id.mrsw_layout_pages );
            leftPageImage = itemView.findViewById( R.id.mrsw_image_pages_left );
            rightPageImage = itemView.findViewById( R.id.mrsw_image_pages_right );
            titleText = itemView.findViewById( R.id.mrsw_text_result );

            clearViews();
        }

        void clearViews()
        {
            pageImage.setImageDrawable( null );
            leftPageImage.setImageDrawable( null );
            rightPageImage.setImageDrawable( null );
            // bind fills only pageImage and titleText, so the two-page layout stays hidden.
            pagesLayout.setVisibility( View.GONE );
            titleText.setText( null );
        }

        void bind( int position )
        {
            ResultItem item = getItem( position );

            Context context = SearchResultAdapter.this.context.getApplicationContext();

            // The image is loaded with the application context, without animation, and the scaled
            // default drawable shows until it arrives.
            GlideHelper.getRequestManager( context ).load( item.thumbnailUrl ).setPlaceholderDrawable( thumbnailDrawable ).setDontAnimate().into( pageImage );

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // Empty parts are skipped so no zero-length span is added. For prefix "the ", match
            // "cat" and suffix " sat", the spans cover [0,4), [4,7) and [7,11).
            if (!TextUtils.isEmpty( item.details.getPrefix() ) ) {
                int start = builder.length();
                builder.append( item.details.getPrefix() );
                builder.setSpan( prefixSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }

            int start = builder.length();
            builder.append( item.details.getMatch() );
            builder.setSpan( matchSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

            if (!TextUtils.isEmpty( item.details.getSuffix() ) ) {
                start = builder.length();
                builder.append( item.details.getSuffix() );
                builder.setSpan( suffixSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }

            titleText.setText( builder );

            // The row's page id is stored as the view tag.
            itemView.setTag( item.pageId );
        }

        @Override
        public void onClick( View v )
        {
            // With no listener, for example when the host is not a MainBaseActivity, clicks do
            // nothing.
            if ( listener == null )
                return;

            // The lookup uses the adapter's query, not the row's page id, so every row in this
            // adapter resolves to the same issue.
            Issue issue = BookLibrary.getInstance().findItem( query );

            if ( issue == null )
                return;

            Bundle args = new Bundle();
            args.putString( "parentName", AppContext.getInstance().getContext().getString( R.string.search_details_result ) );

            int requestCode;

            // Article issues send the access code as issueId and the article's index with request
            // code 5; other issues send their id and category with request code 3.
            if ( issue.isArticles() ) {
                String issueId = issue.getAccessCode();
                args.putString( "issueId", issueId );
                args.putInt( "index", BookLibrary.getInstance().indexOfArticle( issueId, issue.getId() ) );

                requestCode = 5;
            }
            else {
                args.putString( "issueId", issue.getId() );
                args.putString( "categoryId", issue.getCategoryId() );

                requestCode = 3;
            }

            // The view argument is always null here.
            listener.notifyResultWithView( requestCode, args, null );
        }
    }

    private class ResultItem
    {
        private String pageId;

        private String thumbnailUrl;

        private SearchPages.SearchMatch details;

        ResultItem( String pageId, String thumbnailUrl, SearchPages.SearchMatch details )
        {
            this.pageId = pageId;
            this.thumbnailUrl = thumbnailUrl;
            this.details = details;
        }

        @Override
        public String toString()
        {
            // Lists only the page id and thumbnail URL, not the match text.
            return "{ pageId=" + pageId + ", thumbnail=" + thumbnailUrl + " }";
        }
    }
}
