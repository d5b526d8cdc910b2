/*
 * Shows one category's back issues as a grid of cells with a cover, title and subtitle, and
 * reports a tapped issue to a ResultCallback. The fragment passes in the category id, the slot
 * list and the callback. On bind, each holder stores the slot id as its item view's tag, and a
 * click reads that tag back. The fast-scroll bubble text is built from the same slots.
 */
package jp.co.dalvozo.newsstand.main;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Categories.Category;
import jp.co.dalvozo.newsstand.main.config.Catalog.Shelf.ShelfSlot;
import jp.ractive.newsstandhachimaruhero.R;

class BackIssueAdapter extends RecyclerView.Adapter<BackIssueAdapter.BackIssueViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
	private static final String TAG = "a";
	
	private final ResultCallback listener;
	private final String categoryId;
	/**
	 * Kept as the reference passed in, so getItemCount and getItem follow whatever this list
	 * holds.
	 */
	private final List<ShelfSlot> issues;

    BackIssueAdapter(String categoryId, List<ShelfSlot> issues, ResultCallback listener) {
		this.categoryId = categoryId;
		this.issues = issues;
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return this.issues.size();
	}
	
	@Override
	public BackIssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_back_issue, parent, false);
		return new BackIssueViewHolder(v);
	}
	
	@Override
	public void onViewRecycled(BackIssueViewHolder holder) {
		// Clears the cover, title and subtitle so a recycled cell does not keep the previous
		// issue; this matters because bind leaves them untouched when the slot is null.
		holder.resetViews();
		super.onViewRecycled(holder);
	}
	
	@Override
	public void onBindViewHolder(BackIssueViewHolder holder, int position) {
		holder.bind(position);
	}
	
	public ShelfSlot getItem(int position) {
		return this.issues.get(position);
	}
	
	@Override
	public String getSectionName(int position) {
		ShelfSlot item = getItem(position);
		if (item != null) {
			return item.getReleasedFormatted(BookLibrary.getInstance().isStateActive());
		}
		return String.valueOf(position);
	}
	
	public class BackIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private View container;
		private ImageView cover;
		private TextView title;
		private TextView subtitle;
		private View space;
		
		public BackIssueViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			this.container = itemView.findViewById(R.id.layout_container);
			this.cover = (ImageView)itemView.findViewById(R.id.image_cover);
			this.title = (TextView)itemView.findViewById(R.id.text_title);
			this.subtitle = (TextView)itemView.findViewById(R.id.text_sub);
			this.space = itemView.findViewById(R.id.view_space);
			this.resetViews();
		}
		
		void resetViews() {
			this.cover.setImageDrawable(null);
			this.title.setText(null);
			this.subtitle.setText(null);
		}

		public void bind(int position) {
			ShelfSlot item = getItem(position);
			if (item != null) {
				// The click handler reads this id back as the issueId argument.
				this.itemView.setTag(item.getId());
				AppApplication.getPreferences().showScaledThumbnail(item.getCoverArtUrl(), item.getUpdated(), cover);
				this.title.setText(item.getTitle());
				// The slot styles the container, subtitle and spacer itself; resetViews does not
				// clear these.
				item.applyAnnotationStyle(container, subtitle, space);
			}
		}
		
		@Override
		public void onClick(View view) {
			if (BackIssueAdapter.this.listener != null) {
				// Looked up at click time, so if the category is no longer found the tap does
				// nothing.
				Category category = BookLibrary.getInstance().getSubscription(categoryId);
				if (category != null) {
					Bundle args = new Bundle();
					args.putString("parentName", category.getName());
					args.putString("categoryId", category.getId());
					args.putString("issueId", (String)view.getTag());
					View cover = view.findViewById(R.id.image_cover);
					// Sends the tapped cover view along with the arguments, under the literal
					// result code 3.
					BackIssueAdapter.this.listener.notifyResultWithView(3, args, cover);
				}
			}
		}
	}
}
