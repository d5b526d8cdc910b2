/*
 * Shows the page thumbnails of one issue's search result in a RecyclerView grid and turns a tap on
 * a page into a navigation request. The constructor takes the page list from SearchIndex for the
 * given issue id once. Each PageViewHolder loads its page image through GlideHelper, using the
 * shared placeholder drawable that setPlaceholderSize builds. While a finger is down, the holder
 * shows a tinted copy of the current bitmap. On release it restores the original and, when a
 * listener is set, asks it to open the issue with a Bundle of arguments. The RecyclerView
 * callbacks only forward to the public create, bind and recycle helpers.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.BitmapUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.feature.search.index.SearchIndex;
import jp.co.dalvozo.newsstand.feature.search.index.SearchPages;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.network.GlideHelper;
import jp.ractive.newsstandhachimaruhero.R;

class PageAdapter extends RecyclerView.Adapter
{
	private final Context context;
	/**
	 * Taken from SearchIndex in the constructor; the positions given to bind index straight into
	 * it.
	 */
	private final ArrayList<SearchPages.SearchPage> pages;
    private final ResultCallback listener;
    private final String issueId;

    /**
     * Null until setPlaceholderSize runs. bind reads it at bind time, so rows bound earlier keep
     * the value it had then.
     */
    private Drawable placeholder;

    public class PageViewHolder
    	extends RecyclerView.ViewHolder
        implements View.OnTouchListener
	{
        /**
         * Bitmap captured from the ImageView on the first touch event of a gesture. It is cleared
         * on ACTION_UP and on any action other than down or move, so the next gesture captures the
         * image afresh.
         */
        private Bitmap originalBitmap = null;
        private ImageView pageImage;
        private ImageView badgeLeft;
        private ImageView badgeRight;
        private TextView pageNumberText;

        public PageViewHolder(View itemView)
        {
            super(itemView);
            pageImage = itemView.findViewById(R.id.mrsw_image_page);
            pageImage.setOnTouchListener(this);

			badgeLeft = itemView.findViewById(R.id.mrsw_image_page_badge_left);
			badgeRight = itemView.findViewById(R.id.mrsw_image_page_badge_right);
			pageNumberText = itemView.findViewById(R.id.mrsw_text_page_number);

			// Runs reset so a new holder starts in the same blank state as a recycled one.
			reset();
        }

        void reset()
        {
            pageImage.setImageDrawable(null);

			badgeLeft.setVisibility(View.GONE);
			badgeRight.setVisibility(View.GONE);
			pageNumberText.setText(null);
        }

        void bind(final int position)
        {
			final SearchPages.SearchPage page = getPage(position);

			// The request uses the application context rather than the adapter's context, and has
			// animation turned off.
			GlideHelper.getRequestManager(context.getApplicationContext()).load(page.getImageUrl()).setPlaceholderDrawable(placeholder).setDontAnimate().into(pageImage);

			pageNumberText.setText(String.format("%s", page.getPageNumber()));
			pageNumberText.setVisibility(View.VISIBLE);
		}

        /**
         * Handles every touch event on the page image and builds the highlight on each one. The
         * first event of a gesture stores the current bitmap; every event then makes a mutable
         * RGB_565 copy and paints it with the selection fill colour. Down and move show the copy.
         * Up restores the stored bitmap, clears it and, if a listener exists and BookLibrary knows
         * issueId, sends a navigation request; any other action only restores. Returning true
         * consumes every event, so the view gets no click handling of its own.
         */
        @Override
		public boolean onTouch(View view, MotionEvent event)
		{
			ImageView pageImage = (ImageView) view;
			Bitmap highlightBitmap = null;

			try
			{
				if (originalBitmap == null) {
					// The drawable set on the view is expected to be a BitmapDrawable; any other
					// type makes this cast throw ClassCastException.
					BitmapDrawable drawable = (BitmapDrawable) pageImage.getDrawable();
					if (drawable != null) {
						originalBitmap = drawable.getBitmap();
					}
				}

				if (originalBitmap != null) {
					// Works on a copy so the stored original stays untouched and can be put back
					// on release.
					highlightBitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
					try
					{
						Canvas canvas = new Canvas(highlightBitmap);
						Rect rect = new Rect(0, 0, highlightBitmap.getWidth(), highlightBitmap.getHeight());

						Paint paint = new Paint();
						paint.setColor(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.mrsw_thumbnail_select_page_fill));
						paint.setStyle(Paint.Style.FILL);
						// Covers the whole copy with the fill colour; how much of the page still
						// shows depends on that colour's alpha.
						canvas.drawRect(rect, paint);
					}
					catch (OutOfMemoryError e)
					{
						// the unpainted copy is used as is
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				// If even the copy fails, down and move leave the current image in place.
				highlightBitmap = null;
			}

			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (highlightBitmap != null) {
						pageImage.setImageBitmap(highlightBitmap);
					}
					break;
				case MotionEvent.ACTION_UP:
					pageImage.setImageBitmap(originalBitmap);
					originalBitmap = null;
					if (listener != null) {
						// The destination comes from the adapter's issueId, not from the tapped
						// page, so every page in this grid opens the same issue.
						Issue issue = BookLibrary.getInstance().findItem(issueId);
						if (issue != null) {
							Bundle args = new Bundle();
							args.putString("parentName", AppContext.getInstance().getContext().getString(R.string.search_details_result));
							// Article issues pass their access code as issueId and the article's
							// index under that code from BookLibrary, with request code 5. Other
							// issues pass their own id and category id, with request code 3.
							if (issue.isArticles()) {
								String extraIssueId = issue.getAccessCode();
								args.putString("issueId", extraIssueId);
								args.putInt("index", BookLibrary.getInstance().indexOfArticle(extraIssueId, issue.getId()));
								listener.notifyResultWithView(5, args, null);
							} else {
								args.putString("issueId", issue.getId());
								args.putString("categoryId", issue.getCategoryId());
								listener.notifyResultWithView(3, args, null);
							}
						}
					}
					break;
				default:
					pageImage.setImageBitmap(originalBitmap);
					originalBitmap = null;
					break;
			}

			return true;
		}


	}

	/**
	 * Fetches the result for issueId from SearchIndex at once, so a result for that id must
	 * already exist there; a null result throws NullPointerException.
	 */
	PageAdapter(Context context, String issueId, ResultCallback listener)
	{
		this.context = context;
		this.issueId = issueId;
		this.listener = listener;
        pages = SearchIndex.getInstance().getResult(issueId).getPages();
	}

	private SearchPages.SearchPage getPage(int position)
	{
		return pages.get(position);
	}


	@Override
    public int getItemCount()
    {
        return pages.size();
    }

    public PageViewHolder createPageHolder(ViewGroup parent, int type)
	{
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.mrsw_viewholder_search_pages, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // The cast holds because onCreateViewHolder only ever creates PageViewHolder instances.
        recycleHolder((PageViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((PageViewHolder) holder, position);
    }

    /**
     * Clears the holder before handing it back to the base class, so a reused row starts without
     * the previous page's image and number.
     */
    public void recycleHolder(PageViewHolder holder)
    {
        holder.reset();
        super.onViewRecycled(holder);
    }

    public void bindHolder(PageViewHolder holder, int position)
    {
        holder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
    {
        return createPageHolder(parent, type);
    }

    /**
     * Decodes the default thumbnail on every call, scales it to requiredWidth and replaces the
     * shared placeholder. SearchPagesFragment calls it from updateLayout. Rows bound afterwards
     * use the new drawable; existing rows keep theirs until they are rebound.
     */
    public void setPlaceholderSize(int requiredWidth) {
		Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.thumbnail_default);
		bitmap = BitmapUtils.scaleToWidth(bitmap, requiredWidth);
		placeholder = new BitmapDrawable(AppContext.getInstance().getContext().getResources(), bitmap);
	}
}
