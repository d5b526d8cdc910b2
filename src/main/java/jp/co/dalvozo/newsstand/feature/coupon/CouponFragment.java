/*
 * Shows five coupon rows in a one-column grid with a divider under each row. The divider
 * decoration reserves space below every child in getItemOffsets and paints the theme's list
 * divider into that space in onDraw, so both must use the same height.
 */
package jp.co.dalvozo.newsstand.feature.coupon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.ractive.newsstandhachimaruhero.R;

public class CouponFragment extends Fragment {
	private static final String TAG = "b";

	private CouponAdapter adapter;

	public static CouponFragment newInstance() {
		CouponFragment fragment = new CouponFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the fragment take part in its host's options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);

		// Five rows and no listener; the adapter builds each code from its position alone.
		adapter = new CouponAdapter(getActivity().getApplicationContext(), 5, null);
		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);

		RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.widget_recyclerview);
		recyclerView.addItemDecoration(new ListDividerDecoration(getContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);

		return view;
	}

	public class ListDividerDecoration extends RecyclerView.ItemDecoration{

		/**
		 * Resolved against the context's theme in the constructor, where index 0 of the styled
		 * attributes refers to this single attribute.
		 */
		private final int[] dividerAttrs = {android.R.attr.listDivider};
		private Drawable divider;

		public ListDividerDecoration(Context context) {
			final TypedArray styledAttributes = context.obtainStyledAttributes(dividerAttrs);
			divider = styledAttributes.getDrawable(0);
			styledAttributes.recycle();
		}

		@Override
		public void onDraw(Canvas canvas, RecyclerView parent) {
			drawDividers(canvas, parent);
		}

		@Override
		public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
			// Only the bottom edge gets space, equal to the divider's intrinsic height.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		}

		public void drawDividers(Canvas c, RecyclerView parent){
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);

				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

				// Example: a child with bottom 200, bottom margin 8 and a 2px divider gets divider
				// bounds from y=208 to y=210, spanning the list's padded width.
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + divider.getIntrinsicHeight();

				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}
