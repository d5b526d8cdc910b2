/*
 * Feeds a RecyclerView grid with a flat list of bookmark entries that mixes section headers and
 * page entries. getItemViewType maps each entry to type 0 (section) or 1 (page), and
 * onCreateViewHolder and onBindViewHolder branch on that same value, so the three must stay in
 * step. A page holder shows either a thumbnail or a text block, and tapping either one sends the
 * entry's issue and page ids to the ResultCallback. setThumbnailSize sets both the width requested
 * for thumbnails and the placeholder drawable, and holders read both through the outer instance.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.util.BitmapUtils;
import jp.co.dalvozo.newsstand.callbacks.ResultCallback;
import jp.ractive.newsstandhachimaruhero.R;

class BookmarkGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = "b";

	/**
	 * Held by reference, not copied; positions passed to getItem index straight into it.
	 */
	private final List<BookmarkItem> items;
	/**
	 * May be null; onClick then does nothing.
	 */
	private final ResultCallback actionListener;

	/**
	 * Zero until setThumbnailSize runs, and passed as the requested width to showImage on every
	 * thumbnail bind.
	 */
	private int thumbnailSize;
	private Drawable placeholder;

	BookmarkGridAdapter(List<BookmarkItem> items, ResultCallback actionListener) {
		this.items = items;
		this.actionListener = actionListener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// Only page holders carry state to clear; section holders go straight to the superclass.
		if (holder instanceof ItemViewHolder) {
			((ItemViewHolder)holder).reset();
		}

		super.onViewRecycled(holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast relies on getItemViewType() returning 0 exactly for sections, matching the view type chosen
		// when holders are created.
		if (getItemViewType(position) == 0) {
			((SectionViewHolder)holder).bind(position);
		} else {
			((ItemViewHolder)holder).bind(position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		BookmarkItem item = getItem(position);

		return item.isSection ? 0 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.fragment_grid_section_header, parent, false);
			return new SectionViewHolder(itemView);

		} else {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.fragment_grid_section_item, parent, false);
			return new ItemViewHolder(itemView);
		}
	}

	/**
	 * Decodes the default thumbnail resource and scales it to the given width, so the placeholder
	 * matches the column width. Holders keep whatever placeholder was current when their reset()
	 * last ran.
	 */
	public void setThumbnailSize(int size)
	{
		thumbnailSize = size;

		Bitmap bitmap = BitmapUtils.scaleToWidth(
				BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), R.drawable.thumbnail_default),
				thumbnailSize);
		placeholder = new BitmapDrawable(AppContext.getInstance().getContext().getResources(), bitmap);
	}

	public BookmarkItem getItem(int position) {
		return items.get(position);
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView imageView;
		private TextView pageNumberText;
		private TextView positionText;
		private ViewGroup.LayoutParams positionLayoutParams;

		ItemViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView)itemView.findViewById(R.id.image_page);
			positionText = (TextView)itemView.findViewById(R.id.text_position);
			pageNumberText = (TextView)itemView.findViewById(R.id.text_page_number);
			// Saved once so reset() can undo the full-width params that text entries install.
			positionLayoutParams = positionText.getLayoutParams();

			reset();
		}

		void reset() {
			// Reads the adapter's current placeholder, which is null if setThumbnailSize has not
			// yet run.
			imageView.setImageDrawable(placeholder);
			positionText.setText(null);
			positionText.setTag(null);
			positionText.setOnClickListener(null);
			positionText.setLayoutParams(positionLayoutParams);
		}

		void bind(int position) {
			BookmarkItem item = getItem(position);

			// Text entries hide the thumbnail and turn the position text into a full-width,
			// clickable block with the title and subtitle on two lines.
			if (item.isTextEntry) {
				imageView.setVisibility(View.GONE);
				positionText.setTag(item);
				positionText.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				positionText.setOnClickListener(this);
				positionText.setText(item.title + System.getProperty("line.separator") + item.subtitle);
				pageNumberText.setText(item.detail);
			} else {
				// Visibility is set back here because reset() does not restore it after a text
				// entry has used this holder.
				imageView.setVisibility(View.VISIBLE);
				imageView.setTag(item);
				imageView.setOnClickListener(this);

				AppApplication.getStateHolder().showImage(item.issueId, item.pageImagePath, item.pageImageName, imageView, thumbnailSize);
				pageNumberText.setText(item.pageId);
			}
		}

		@Override
		public void onClick(View view)
		{
			// Only views that bind() tagged with a BookmarkItem respond.
			if (actionListener == null || view.getTag() == null) {
				return;
			}

			BookmarkItem item = (BookmarkItem)view.getTag();

			Bundle data = new Bundle();
			data.putString("issueId", item.issueId);
			data.putString("pageId", item.pageId);
			// Code 33 identifies this result to the callback, which reads issueId and pageId from
			// the bundle.
			actionListener.notifyResult(33, data);
		}
	}

	private class SectionViewHolder extends RecyclerView.ViewHolder {
		private TextView sectionNameText;

		SectionViewHolder(View itemView) {
			super(itemView);
			sectionNameText = (TextView)itemView.findViewById(R.id.text_section_name);
		}

		void bind(int position) {
			BookmarkItem item = getItem(position);

			sectionNameText.setText(item.sectionName);
		}
	}
}
