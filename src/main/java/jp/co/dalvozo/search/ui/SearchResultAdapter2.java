/*
 * RecyclerView adapter that lists text search hits; each row shows page thumbnails and the hit
 * with styled surrounding text. The caller fills the list with addResults, empties it with clear,
 * and sets the thumbnail size. Binding looks up the hit's page in the book session taken from
 * LibraryManager and loads one or two thumbnails through ThumbnailHelper. A tap hands the hit's
 * TextPosition to the click callback in a Bundle.
 */
package jp.co.dalvozo.search.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.model2.TextPosition;
import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.BookLayout;

class SearchResultAdapter2 extends RecyclerView.Adapter<SearchResultAdapter2.ResultViewHolder> {
	private final PageInfo index;
	private final int pageOrder;
	private int thumbWidth;
	private int thumbHeight;
	private final TextAppearanceSpan matchSpan;
	private final TextAppearanceSpan prefixSpan;
	private final TextAppearanceSpan suffixSpan;
	
	private final ThumbnailHelper.BundleCallback clickListener;
	private final ArrayList<SearchResultText> results;
	
	/**
	 * The book session and layout mode are read once here, so later changes in LibraryManager are
	 * not seen by this adapter.
	 */
	SearchResultAdapter2(Context context, ThumbnailHelper.BundleCallback clickListener) {
		LibraryManager m = LibraryManager.getInstance();
		index = m.getBookSession();
		pageOrder = m.getLayoutMode();
		matchSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Match);
		// Prefix and suffix use separate span objects of the same style, because setting one span
		// object twice on a Spannable moves it rather than adding a second range.
		prefixSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
		suffixSpan = new TextAppearanceSpan(context, R.style.Mrsw_TextAppearance_SearchResult_Other_Light);
		this.clickListener = clickListener;
		results = new ArrayList<>();
	}
	
	private SearchResultText getResult(int position) {
		return results.get(position);
	}
	
	@Override
	public int getItemCount() {
		return results.size();
	}
	
	@Override
	public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mrsw_viewholder_search_words, parent, false);
		return new ResultViewHolder(view);
	}
	
	/**
	 * Both sizes stay 0 until this is called, and only rows bound afterwards use the new size.
	 */
	public void setThumbnailSize(int width, int height) {
		thumbWidth = width;
		thumbHeight = height;
	}
	
	/**
	 * Neither addResults nor clear notifies the RecyclerView, so the caller must do so after
	 * changing the list.
	 */
	public void addResults(ArrayList<SearchResultText> results) {
		this.results.addAll(results);
	}
	
	@Override
	public void onViewRecycled(ResultViewHolder holder) {
		holder.reset();
		super.onViewRecycled(holder);
	}
	
	@Override
	public void onBindViewHolder(ResultViewHolder holder, int position) {
		holder.bind(position);
	}
	
	public void clear() {
		results.clear();
	}
	
	public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView pageImage;
		private LinearLayout pagesLayout;
		private ImageView leftImage;
		private ImageView rightImage;
		private TextView resultText;
		
		public ResultViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			this.pageImage = (ImageView) itemView.findViewById(R.id.mrsw_image_page);
			this.pagesLayout = (LinearLayout) itemView.findViewById(R.id.mrsw_layout_pages);
			this.leftImage = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_left);
			this.rightImage = (ImageView) itemView.findViewById(R.id.mrsw_image_pages_right);
			this.resultText = (TextView) itemView.findViewById(R.id.mrsw_text_result);
			// Starts a new holder in the same cleared state that a recycled one gets.
			reset();
		}
		
		public void reset() {
			this.itemView.setBackgroundColor(ContextCompat.getColor(this.itemView.getContext(), R.color.mrsw_thumbnail_other_sheet_background));
			
			this.pageImage.setImageDrawable(null);
			this.pageImage.setVisibility(View.GONE);
			
			this.leftImage.setImageDrawable(null);
			this.rightImage.setImageDrawable(null);
			this.pagesLayout.setVisibility(View.GONE);
			
			this.resultText.setText(null);
		}
		
		public void bind(int position) {
			SearchResultText searchResult = getResult(position);
			
			int pageIndex = index.getPageIndexOf(searchResult.getPosition().getPageId());
			ArrayList<BookLayout.Page.Canvas2.Image> images = index.getEntriesOf(pageIndex);
			// Only one or two images produce thumbnails; any other count, or a null list, leaves
			// the image views cleared.
			if (images != null) {
				int imageCount = images.size();
				
				if (imageCount == 1) {
					ThumbnailHelper.loadImage(images.get(0).getId(), this.pageImage, thumbWidth, thumbHeight);
				}
				else if (imageCount == 2) {
					this.pagesLayout.setVisibility(View.VISIBLE);
					
					// page order 1 puts the first page on the right
					if (pageOrder == 1) {
						ThumbnailHelper.loadImage(images.get(0).getId(), this.rightImage, thumbWidth, thumbHeight);
						ThumbnailHelper.loadImage(images.get(1).getId(), this.leftImage, thumbWidth, thumbHeight);
					}
					else {
						ThumbnailHelper.loadImage(images.get(0).getId(), this.leftImage, thumbWidth, thumbHeight);
						ThumbnailHelper.loadImage(images.get(1).getId(), this.rightImage, thumbWidth, thumbHeight);
					}
				}
			}
			
			// Example: prefix ab, main cd and suffix ef give a prefix span from 0 to 2, a match
			// span from 2 to 4 and a suffix span from 4 to 6. An empty prefix or suffix is
			// skipped, so without a prefix the match starts at 0.
			SpannableStringBuilder result = new SpannableStringBuilder();
			if (!TextUtils.isEmpty(searchResult.getResultTextPrefix())) {
				int start = result.length();
				result.append(searchResult.getResultTextPrefix());
				result.setSpan(prefixSpan, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			int start = result.length();
			result.append(searchResult.getResultTextMain());
			result.setSpan(matchSpan, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (!TextUtils.isEmpty(searchResult.getResultTextSuffix())) {
				start = result.length();
				result.append(searchResult.getResultTextSuffix());
				result.setSpan(suffixSpan, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			this.resultText.setText(result);
			// onClick reads this TextPosition back from the tag.
			this.itemView.setTag(searchResult.getPosition());
		}
		
		@Override
		public void onClick(View v) {
			// Clicks do nothing without a listener. Otherwise the Bundle carries fragmentId 4353
			// and the tapped hit's position as documentState.
			if (clickListener != null) {
				Bundle args = new Bundle();
				args.putInt("fragmentId", 4353);
				args.putSerializable("documentState", (TextPosition) v.getTag());
				
				clickListener.onBundleReceived(args);
			}
		}
	}
	
	private static final String TAG = "d";
}
