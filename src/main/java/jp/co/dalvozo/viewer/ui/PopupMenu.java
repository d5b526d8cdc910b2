/*
 * Shows a list of icon-and-title rows in a PopupWindow, placed above or below an anchor rectangle
 * with a speech-bubble arrow pointing at it. Callers collect items with addItem and then call
 * show(). show() rebuilds the rows, measures the content, chooses the side, clamps the horizontal
 * position to the display and sets the arrow offset on the BubbleDrawable background. The anchor
 * rectangle is either the one passed in or the anchor view's on-screen bounds.
 */
package jp.co.dalvozo.viewer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.library.R;

class PopupMenu {
	/**
	 * A plain data holder for one row. A null icon or title hides that part of the row, and a row
	 * with enabled false is drawn disabled with grey text.
	 */
	public static class MenuItem2 {
		public Drawable icon = null;
		public String title = null;
		public View.OnClickListener onClick = null;
		public boolean enabled = true;
	}

	private final ArrayList<MenuItem2> items = new ArrayList<>();
	private final View contentView;
	private final PopupWindow popupWindow;
	private final Context context;
	private final View anchor;
	/**
	 * When this is null, show() uses the anchor view's bounds on screen instead.
	 */
	private final Rect anchorRect;
	private final BubbleDrawable arrowDrawable;
	
	public PopupMenu(Context context, View view, Rect rect) {
		this.context = context;
		anchor = view;
		anchorRect = rect;
		contentView = View.inflate(this.context,
				R.layout.b_mrsw_pw_window_popup_h, null);
		arrowDrawable = new BubbleDrawable(this.context);
		View bg = contentView.findViewById(
				R.id.mrsw_pw_window_popup);
		bg.setBackground(arrowDrawable);
		popupWindow = new PopupWindow(this.context);
		popupWindow.setContentView(contentView);
		// The window background is fully transparent; the visible background is the bubble
		// drawable set on the content view.
		ColorDrawable d = new ColorDrawable(0);
		popupWindow.setBackgroundDrawable(d);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
	}

	/**
	 * Inflates one row and makes it focusable and clickable only when the item is enabled.
	 */
	private View createItemView(MenuItem2 mi) {
		LinearLayout convertView = (LinearLayout) View.inflate(context, R.layout.b_mrsw_pw_item_btn, null);
		convertView.setOnClickListener(mi.onClick);
		if (mi.enabled) {
			convertView.setFocusable(true);
			convertView.setClickable(true);
		} else {
			convertView.setEnabled(false);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.mrsw_pw_item_icon);
		if (mi.icon != null) {
			iv.setImageDrawable(mi.icon);
		} else {
			iv.setVisibility(View.GONE);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.mrsw_pw_item_title);
		if (mi.title != null) {
			tv.setText(mi.title);
		} else {
			tv.setVisibility(View.GONE);
		}
		if (!mi.enabled) {
			tv.setTextColor(Color.GRAY);
		}
		return (View) convertView;
	}

	public void show() {
        // Rows are rebuilt on every call, so each item is listed once per show(). Items
        // added after show() appear only on the next show().
        ViewGroup trackLayout = (ViewGroup) contentView.findViewById(R.id.mrsw_pw_window_tracks);
		trackLayout.removeAllViews();
		for (MenuItem2 mi:items) {
			View itemview = createItemView(mi);
			trackLayout.addView(itemview);
		}
		// With touch exploration on, the popup is made focusable. Nothing in show() sets it back
		// to false.
		AccessibilityManager accessibilityManager = (AccessibilityManager)
				context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager != null &&
				accessibilityManager.isEnabled() &&
				accessibilityManager.isTouchExplorationEnabled()) {
			popupWindow.setFocusable(true);
		}
		int x, y;
		Point size = DisplayUtils.getDisplaySize(context);
		contentView.setLayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.measure(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The measured width is capped at the display width, while the height is used as measured.
		int windowWidth = contentView.getMeasuredWidth();
		if (windowWidth > size.x) {
			windowWidth = size.x;
		}
		int windowHeight = contentView.getMeasuredHeight();

		popupWindow.setWidth(windowWidth);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		Rect rect;
		if (anchorRect != null) {
			rect = anchorRect;
		} else {
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			rect = new Rect(
					location[0], location[1],
					location[0] + anchor.getWidth(),
					location[1] + anchor.getHeight());
		}
		boolean isTop = false;
		// The popup goes above the anchor only if its full height fits above rect.top. For
		// example, a height of 300 with top 250 places it below the anchor.
		if (windowHeight < rect.top) {
			isTop = true;

		}
		// The popup is centered on the anchor and then clamped to the screen. For example, with
		// screen 1080, width 400 and anchor center 1000, x starts at 800 and is clamped to 680.
		x = rect.centerX() - (windowWidth / 2);
		if (x > (size.x - windowWidth)) {
			x = (size.x - windowWidth);
		}
		if (x < 0) {
			x = 0;
		}

		if (isTop) {
			y = rect.top - windowHeight;
		} else {
			y = rect.bottom;
		}

		// The arrow is on the side that faces the anchor: on top when the popup is below it, on
		// the bottom when it is above.
		arrowDrawable.setTopArrow(!isTop);
		arrowDrawable.setBottomArrow(isTop);
		Resources res = context.getResources();
		int m = res.getDimensionPixelSize(R.dimen.mrsw_floatwindow_selection_menu_margin);
		// Distance from the popup's left edge plus margin m to the anchor center. For example,
		// center 20, x 0 and m 30 give -10. The popup is then shifted to x -10 and the arrow sits
		// at offset 0, still aligned with the anchor.
		int arrowOffset = rect.centerX() - x - m;
		if (arrowOffset < 0) {
			x += arrowOffset;
			arrowOffset = 0;
		}
		arrowDrawable.setArrowOffset(arrowOffset);
		popupWindow.setAnimationStyle(R.style.Mrsw_Animation_PopupWindow);
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Items added here appear at the next show() call.
	 */
	public void addItem(MenuItem2 menuItem) {
		items.add(menuItem);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
