/*
 * Feeds a RecyclerView with ListItems of three row kinds: an issue details row, a section header
 * for the issue's articles, and article rows. getItemViewType takes the item's ItemType value, and
 * both onCreateViewHolder and onBindViewHolder classify it with the same ItemType tests, with any
 * unmatched type falling back to the details row. Taps never act directly; each becomes a
 * ResultCallback call with an integer code and a Bundle of ids or titles, and nothing happens when
 * no callback was given. setScreenSize must be called before a details row binds, and a single
 * descriptionExpanded flag is shared by all details rows.
 */
package jp.co.dalvozo.newsstand.main.issue;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.main.ContentFragment.ItemType;
import jp.co.dalvozo.newsstand.main.ContentFragment.ListItem;
import jp.ractive.newsstandhachimaruhero.R;

class BackIssueDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private final Context context;
	private final List<ListItem> items;
	/**
	 * May be null; every click handler checks it and then does nothing.
	 */
	private final ResultCallback listener;
	
	private boolean descriptionExpanded = true;
	/**
	 * Read in DetailsViewHolder.bind for orientation and cover sizing, so it has to be set before
	 * that row first binds or binding throws.
	 */
	private Point screenSize;

	BackIssueDetailsAdapter(Context c, List<ListItem> list, ResultCallback cb)
	{
		context = c;
		items = list;
		listener = cb;
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	public void setScreenSize(Point screenSize)
	{
		this.screenSize = screenSize;
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		// Resets recycled rows so a reused view does not briefly show the previous item's text;
		// section headers hold nothing to clear.
		if (holder instanceof DetailsViewHolder)
			((DetailsViewHolder)holder).clearViews();
		else if (holder instanceof ArticleViewHolder)
			((ArticleViewHolder)holder).clearViews();
		
		super.onViewRecycled(holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// The same ItemType tests that chose the holder in onCreateViewHolder pick the cast here;
		// a type that is neither section nor featured items binds as a details row, as it was also
		// created as one.
		if (ItemType.isSection(getItemViewType(position)))
			((FeaturedSectionViewHolder) holder).bind(position);
		else if (ItemType.isFeaturedItems(getItemViewType(position)))
			((ArticleViewHolder) holder).bind(position);
		else
			((DetailsViewHolder) holder).bind(position);
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).getType().getValue();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (ItemType.isIssueDetails(viewType))
		{
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.viewholder_back_issue_details, parent, false);
			return new DetailsViewHolder(v);
		}
		else if (ItemType.isSection(viewType))
		{
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.viewholder_featured_section, parent, false);
			return new FeaturedSectionViewHolder(v);
		}
		else if (ItemType.isFeaturedItems(viewType))
		{
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.viewholder_articles, parent, false);
			return new ArticleViewHolder(v);
		}
		else
		{
			View v = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.viewholder_back_issue_details, parent, false);
			return new DetailsViewHolder(v);
		}
	}

	public ListItem getItem(int position)
	{
		return items.get(position);
	}
	
	private class DetailsViewHolder extends RecyclerView.ViewHolder
	{
		View leftSpace;
		View rightSpace;
		ImageView cover;
		AppCompatButton subButton;
		AppCompatButton mainButton;
		TextView titleView;
		TextView summaryView;
		TextView descriptionView;
		TextView chaptersView;
		
		DetailsViewHolder(View v)
		{
			super(v);
			
			leftSpace = v.findViewById(R.id.view_space_left);
			rightSpace = v.findViewById(R.id.view_space_right);
			cover = (ImageView) v.findViewById(R.id.image_cover);
			subButton = (AppCompatButton) v.findViewById(R.id.button_action_sub);
			mainButton = (AppCompatButton) v.findViewById(R.id.button_action_main);
			titleView = (TextView) v.findViewById(R.id.text_title);
			summaryView = (TextView) v.findViewById(R.id.text_summary);
			descriptionView = (TextView) v.findViewById(R.id.text_description);
			chaptersView = (TextView) v.findViewById(R.id.text_chapters);
			
			// Starting from the cleared state keeps both side spacers hidden until bind decides
			// the orientation.
			clearViews();
		}
		
		void clearViews()
		{
			// Spacers are only ever made visible in bind, for landscape, so hiding them here lets
			// a reused row fall back to the portrait layout.
			leftSpace.setVisibility(View.GONE);
			rightSpace.setVisibility(View.GONE);
			titleView.setText(null);
			summaryView.setText(null);
			descriptionView.setText(null);
			chaptersView.setText(null);
		}
		
		public void bind(int position)
		{
			// Rows without an issue slot bind nothing and keep the cleared state.
			final Catalog.Shelf.ShelfSlot slot = BackIssueDetailsAdapter.this.getItem(position).getIssue();
			
			if (slot != null)
			{
				// Button roles depend on shelf membership and price. For example, a shelved issue
				// that is not yet downloaded gets main "read" (code 2) and a visible sub
				// "download" (code 3); off the shelf, a free issue gets sub "read" (code 2) and
				// main "get" (code 5), and a paid one gets sub trial (code 1) and main purchase
				// (code 8). Every code goes out with the slot id under "issueId".
				if (ShelfRepository.hasShelfEntry(slot.getId()))
				{
					mainButton.setVisibility(View.VISIBLE);
					mainButton.setText(R.string.action_read);
					mainButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (BackIssueDetailsAdapter.this.listener != null)
							{
								Bundle args = new Bundle();
								args.putString("issueId", slot.getId());

								BackIssueDetailsAdapter.this.listener.notifyResult(2, args);
							}
						}
					});
					
					subButton.setText(R.string.action_download);
					// Once the issue is downloaded, only the read button remains.
					if (AppApplication.getStateHolder().isDownloaded(slot.getId()))
						subButton.setVisibility(View.GONE);
					else
					{
						subButton.setVisibility(View.VISIBLE);
						subButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (BackIssueDetailsAdapter.this.listener != null)
								{
									Bundle args = new Bundle();
									args.putString("issueId", slot.getId());

									BackIssueDetailsAdapter.this.listener.notifyResult(3, args);
								}
							}
						});
					}
				}
				else
				{
					subButton.setVisibility(View.VISIBLE);
					if (slot.isFree())
					{
						subButton.setText(R.string.action_read);
						subButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (BackIssueDetailsAdapter.this.listener != null)
								{
									Bundle args = new Bundle();
									args.putString("issueId", slot.getId());

									BackIssueDetailsAdapter.this.listener.notifyResult(2, args);
								}
							}
						});

						mainButton.setText(R.string.action_get);
						mainButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (BackIssueDetailsAdapter.this.listener != null)
								{
									Bundle args = new Bundle();
									args.putString("issueId", slot.getId());

									BackIssueDetailsAdapter.this.listener.notifyResult(5, args);
								}
							}
						});
					}
					else
					{
						subButton.setText(R.string.action_read_trial);
						subButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (BackIssueDetailsAdapter.this.listener != null)
								{
									Bundle args = new Bundle();
									args.putString("issueId", slot.getId());

									BackIssueDetailsAdapter.this.listener.notifyResult(1, args);
								}
							}
						});
						
						mainButton.setText(R.string.action_purchase);
						mainButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (BackIssueDetailsAdapter.this.listener != null)
								{
									Bundle args = new Bundle();
									args.putString("issueId", slot.getId());

									BackIssueDetailsAdapter.this.listener.notifyResult(8, args);
								}
							}
						});
					}
				}
				
				// A size wider than tall, such as 1920x1080, counts as landscape and shows the
				// side spacers; an equal or taller size leaves them hidden from clearViews.
				if (screenSize.x > screenSize.y)
				{
					leftSpace.setVisibility(View.VISIBLE);
					rightSpace.setVisibility(View.VISIBLE);
				}

				cover.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (BackIssueDetailsAdapter.this.listener != null)
						{
							Bundle args = new Bundle();
							// Code 0 passes the tapped cover view along with the issue's title,
							// cover URL and update date; the parent name is always the
							// latest-issues tab label, not the issue's own.
							args.putString("parentName", AppContext.getInstance().getContext().getString(R.string.tab_name_latest));
							args.putString("issueTitle", slot.getTitle());
							args.putString("url", slot.getCoverArtUrl());
							args.putString("date", slot.getUpdated());

							BackIssueDetailsAdapter.this.listener.notifyResultWithView(0, args, v);
						}
					}
				});
				// Cover width follows the current screen size, and the thumbnail loader receives
				// the update date together with the URL.
				LayoutUtils.setGridItemWidth(screenSize.x, screenSize.y, cover);
				AppApplication.getPreferences().showScaledThumbnail(slot.getCoverArtUrl(), slot.getUpdated(), cover);
				titleView.setText(slot.getTitle());
				summaryView.setText(slot.getSummary());
				descriptionView.setText(slot.formatDescription(context));
				
				// The whole chapters block is hidden when this text is null or empty, not just its
				// TextView.
				String chapters = slot.getFormattedDescription();
				if (TextUtils.isEmpty(chapters))
					itemView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
				else
				{
					itemView.findViewById(R.id.layout_chapters).setVisibility(View.VISIBLE);
					chaptersView.setText(chapters);
				}
				
				// The description starts expanded only on the first bind, and only if the issue has no articles
				if (BookLibrary.getInstance().countArticles(slot.getId()) > 0)
					descriptionExpanded = false;
				
				LayoutUtils.bindExpandToggle(
						(ExtendedExpandableLayout) itemView.findViewById(R.id.layout_expandable),
						(AppCompatButton) itemView.findViewById(R.id.button_expand_collapse),
						descriptionExpanded);
				
				// Cleared after every bind, so only the first details bind in the adapter's life
				// can pass true; later binds, including rebinding after scrolling, start
				// collapsed.
				descriptionExpanded = false;
			}
		}
	}
	
	private class FeaturedSectionViewHolder extends RecyclerView.ViewHolder
	{
		TextView titleView;
		AppCompatButton seeMoreButton;
		
		FeaturedSectionViewHolder(View v)
		{
			super(v);
			
			titleView = (TextView) v.findViewById(R.id.text_title);
			seeMoreButton = (AppCompatButton) v.findViewById(R.id.button_see_more);
		}
		
		/**
		 * position is captured at bind time and read again on click, so the section item must also
		 * carry an issue, whose title and id go out with code 7.
		 */
		public void bind(final int position)
		{
			titleView.setText(R.string.category_articles);
			seeMoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (BackIssueDetailsAdapter.this.listener != null)
					{
						Bundle args = new Bundle();
						args.putString("parentName", BackIssueDetailsAdapter.this.getItem(position).getIssue().getTitle());
						args.putString("issueId", BackIssueDetailsAdapter.this.getItem(position).getIssue().getId());
						
						BackIssueDetailsAdapter.this.listener.notifyResult(7, args);
					}
				}
			});
		}
	}
	
	private class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ImageView cover;
		private View container;
		private TextView titleView;
		private TextView subView;
		private View spaceView;
		
		ArticleViewHolder(View v)
		{
			super(v);
			
			// The holder is its own click listener for the whole row; the clicked item comes from
			// the row's tag set in bind rather than from a stored position.
			v.setOnClickListener(this);
			cover = (ImageView) v.findViewById(R.id.image_cover);
			container = v.findViewById(R.id.layout_container);
			titleView = (TextView) v.findViewById(R.id.text_title);
			subView = (TextView) v.findViewById(R.id.text_sub);
			spaceView = v.findViewById(R.id.view_space);
			
			clearViews();
		}
		
		void clearViews()
		{
			cover.setImageDrawable(null);
			titleView.setText(null);
			subView.setText(null);
		}
		
		public void bind(int position)
		{
			Catalog.Groups.Group section = getItem(position).getSection();
			
			if (section != null)
			{
				// Stored so onClick can find the item without the adapter position.
				itemView.setTag(getItem(position));
				AppApplication.getPreferences().showScaledThumbnail(section.getCoverArtUrl(), section.getUpdated(), cover);
				titleView.setText(section.getTitle());
				section.applyAnnotationStyle(container, subView, spaceView);
			}
		}

		@Override
		public void onClick(View v)
		{
			if (BackIssueDetailsAdapter.this.listener != null)
			{
				ListItem item = (ListItem) v.getTag();
				
				Bundle args = new Bundle();
				args.putString("parentName", item.getSection().getTitle());
                args.putString("issueId", item.getSection().getShelfId());
                // index is the article's position within its issue as BookLibrary reports it,
                // looked up by shelf id and article id at click time.
                args.putInt("index", BookLibrary.getInstance().indexOfArticle(item.getSection().getShelfId(), item.getSection().getId()));

                View cover = v.findViewById(R.id.image_cover);
				// Code 5 is the same code the free-issue get button sends; here it carries an
				// article index and the cover view.
				BackIssueDetailsAdapter.this.listener.notifyResultWithView(5, args, cover);
			}
		}
	}
}
