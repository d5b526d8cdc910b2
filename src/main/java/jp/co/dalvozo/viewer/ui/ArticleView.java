/*
 * setup sizes the window to its region and starts downloading the region's entry. downloadListener
 * then marks the view ready, shrinks the window to fit the text and composes. compose lays out
 * sheets at baseRect's size starting from position, creates guide on its first run, and gives
 * guide a new SheetAdapter. Each SheetView draws its sheet bitmap with the user's selection and
 * the highlight set by highlightText. Frame changes reach compose through delayFrameUpdate, which
 * keeps only the latest pending run.
 */
package jp.co.dalvozo.viewer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetCharInfo;

/**
 * Floating window showing a text region's article, composed by MeCL into sheets of the window's
 * size and paged in a ViewPager. A tap on a link follows it; a long press selects text from there
 * to where the finger is lifted and offers it to the search.
 */
public class ArticleView extends FloatWindow {
	/**
	 * This is the text position the article is composed from. setup sets it, and compose refreshes
	 * it from the top of the visible sheet, so a resize keeps the reader's place.
	 */
	private int position = 0;
	private int sheetWidth = 0;
	private int sheetHeight = 0;
	/**
	 * Holds the sheets the pager currently has attached, so highlightText can redraw them;
	 * destroyItem removes sheets from it and compose empties it.
	 */
	private final ArrayList<SheetView> sheets = new ArrayList<>();
	/**
	 * highlightSheet is the 1-based sheet number that highlight belongs to; a SheetView draws
	 * highlight only when its own sheetNo matches.
	 */
	private int highlightSheet = 0;
	private Rect[] highlight = null;
	/**
	 * delayFrameUpdate posts this runnable, so the article is recomposed once the frame stops
	 * changing.
	 */
	private final Runnable frameUpdate = new Runnable() {
		@Override
		public void run() {
			compose();
		}
	};

	private class SheetAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int index) {
			// Adapter positions go through toDisplayIndex, so reversed text reads from the right.
			SheetView sheet = new SheetView(getContext(), guide.toDisplayIndex(index) + 1);
			// SheetView takes 1-based sheet numbers, hence the +1 above; each view has the
			// composed sheet's size, so its bitmap draws unscaled at 0,0.
			container.addView(sheet, new ViewGroup.LayoutParams(sheetWidth, sheetHeight));
			sheets.add(sheet);
			return sheet;
		}

		@Override
		public void destroyItem(ViewGroup container, int index, Object object) {
			container.removeView((View) object);
			sheets.remove(object);
		}

		@Override
		public int getCount() {
			// Clamped at 0 so a negative maximum gives an empty pager instead of a negative count.
			return Math.max(guide.getMaxPosition(), 0);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int index) {
			// The pager index is converted before it is stored, so guide's current position is
			// always in reading order.
			guide.setCurrentPosition(guide.toDisplayIndex(index));
			updateIndicatorToPage();
		}

		@Override
		public void onPageScrolled(int index, float offset, int offsetPixels) {
			float f = index + offset;
			// Example: with 5 reversed sheets, index 1 at offset 0.5 gives 1.5, and the indicator
			// is set to 5 - 1.5 - 1 = 2.5.
			if (guide.isReversed()) {
				f = guide.getMaxPosition() - f - 1;
			}
			setIndicatorPosition(f);
		}
	};

	/**
	 * One sheet, drawn by MeCL, with the selected text highlighted over it.
	 */
	private class SheetView extends View {
		private final int sheetNo;
		/**
		 * The accent color at alpha 80 of 255 is translucent, so the text stays readable under
		 * both the selection and the highlight.
		 */
		private final Paint paint = new Paint();
		/**
		 * The bitmap is rendered on the first draw and kept for the life of the view; a recompose
		 * builds new SheetViews instead.
		 */
		private Bitmap bitmap = null;
		private Rect[] selection = null;
		private String selectedText = null;
		private float startX;
		private float startY;
		private boolean selecting = false;
		private PopupMenu menu = null;
		private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent event) {
				// Returning true on down lets the detector go on to report taps and long presses.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				openAnchor((int) event.getX(), (int) event.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				// The pager must not take the finger's moves from here on.
				guide.setDisallowTouchIntercept(true);
				selecting = true;
				startX = event.getX();
				startY = event.getY();
				select(event.getX(), event.getY());
			}
		});

		SheetView(Context context, int sheetNo) {
			super(context);
			this.sheetNo = sheetNo;
			paint.setColor(ContextCompat.getColor(context, R.color.mrsw_colorAccent));
			paint.setAlpha(80);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// After a long press this view takes every event itself. A move extends the selection,
			// a lift shows the menu, and a cancel stops selecting but leaves the area drawn.
			if (selecting) {
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					select(event.getX(), event.getY());
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					selecting = false;
					showMenu();
				} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					selecting = false;
				}
				return true;
			}
			return detector.onTouchEvent(event);
		}

		private void openAnchor(int x, int y) {
			clearSelection();
			// Positions are looked up on the composed sheet, so this one is composed first.
			meclSupporter.getSheetInfoByIndex(sheetNo);
			AnchorInfo anchor = meclSupporter.getAnchorInfo(0, x, y);
			// A tap outside any anchor, or with no listener, ends here after the selection has
			// already been cleared.
			if (anchor == null || listener == null) {
				return;
			}
			// Web, mail and phone anchors go out as a link with index -1; every other anchor is
			// passed on whole.
			switch (anchor.attribute) {
				case SheetCharInfo.ANCHOR_ATTR_HTTP:
				case SheetCharInfo.ANCHOR_ATTR_EMAIL:
				case SheetCharInfo.ANCHOR_ATTR_TEL:
					listener.onLinkSelected(-1, getLink(anchor));
					break;
				default:
					listener.onAnchorSelected(anchor);
					break;
			}
		}

		private void select(float x, float y) {
			// The selected area is computed on the current composed sheet, so this sheet is
			// composed first, as in openAnchor.
			meclSupporter.getSheetInfoByIndex(sheetNo);
			String[] texts = new String[1];
			// The selection runs from the long-press point to the current finger; the text comes
			// back in texts[0], and the int[2] result is not read.
			selection = meclSupporter.getSelectedArea(0, (int) startX, (int) startY, (int) x, (int) y, texts, new int[2]);
			// selectedText stays null while no area is found, so showMenu drops the selection.
			selectedText = selection != null ? texts[0] : null;
			invalidate();
		}

		private void clearSelection() {
			if (menu != null) {
				menu.dismiss();
				menu = null;
			}
			selection = null;
			selectedText = null;
			invalidate();
		}

		private void showMenu() {
			// A selection that is empty or only whitespace is cleared instead of offered to the
			// search.
			if (selection == null || selectedText == null || selectedText.trim().isEmpty()) {
				clearSelection();
				return;
			}
			// The menu points at the selection, in screen coordinates.
			int[] location = new int[2];
			getLocationOnScreen(location);
			// The first rect is joined with all the others, so the menu points at the bounding box
			// of every selected line.
			Rect anchorRect = new Rect(selection[0]);
			for (Rect rect : selection) {
				anchorRect.union(rect);
			}
			// The rects are in view coordinates, and the view's screen offset moves them into the
			// coordinates the popup uses.
			anchorRect.offset(location[0], location[1]);
			// This trimmed copy is final, so the click uses the text as it was when the menu
			// opened.
			final String text = selectedText.trim();
			PopupMenu.MenuItem2 search = new PopupMenu.MenuItem2();
			search.title = getContext().getString(R.string.mrsw_drawer_item_search);
			search.onClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSelection();
					if (listener != null) {
						listener.onTextSelected(text);
					}
				}
			};
			menu = new PopupMenu(getContext(), this, anchorRect);
			menu.addItem(search);
			menu.show();
		}

		@Override
		protected void onDetachedFromWindow() {
			// Clearing here keeps the menu from outliving the sheet when the pager drops it.
			clearSelection();
			super.onDetachedFromWindow();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) {
				bitmap = meclSupporter.getSheetBitmap(sheetNo, sheetWidth, sheetHeight);
			}
			canvas.drawBitmap(bitmap, 0, 0, null);
			if (selection != null) {
				for (Rect rect : selection) {
					canvas.drawRect(rect, paint);
				}
			}
			// highlight is shared by every sheet, so only the sheet it was computed for draws it.
			if (highlight != null && highlightSheet == sheetNo) {
				for (Rect rect : highlight) {
					canvas.drawRect(rect, paint);
				}
			}
		}
	}

	private final Callbacks.OnTextSelectedListener downloadListener = new Callbacks.OnTextSelectedListener() {
		@Override
		public void onTextSelected(String entryName, int index, int result) {
			// Any nonzero result leaves ready unset, and nothing is composed.
			if (result != 0) {
				return;
			}
			ready = true;
			// The window shrinks to the text when it needs less than the tapped region. Composing
			// first applies the current text settings to the fit.
			int[] size = new int[2];
			meclSupporter.getSheetInfoByTextPosition(pageInfo.getId(), pageInfo.toMeclTables(), baseRect.width(), baseRect.height(), position);
			if (meclSupporter.getArticleFitSize(pageInfo.getId(), pageInfo.toMeclTables(),
					baseRect.width(), baseRect.height(), baseRect.width(), baseRect.height(), 0, size) == 0) {
				// getArticleFitSize returning 0 means size holds a fit, and the window keeps its
				// top-left corner. Example: a 600x800 region with a 600x300 fit becomes a rect
				// from left,top to left+600, top+300.
				workRect.set(baseRect.left, baseRect.top, baseRect.left + size[0], baseRect.top + size[1]);
				clampRect(workRect);
				applyRect(workRect, false);
			}
			compose();
			// The window's text is ready, as the other windows report once their content is.
			if (listener != null) {
				listener.onReset();
			}
		}
	};

	public ArticleView(Context context) {
		super(context);
	}

	/**
	 * The link an anchor's xhtml points to (its href), or the xhtml itself without one.
	 */
	public static String getLink(AnchorInfo anchor) {
		// The search skips the six characters of href= and its quote, then takes text up to the
		// next quote. Example: an anchor with href set to tel:123 returns tel:123.
		int start = anchor.xhtml.indexOf("href=\"");
		if (start < 0) {
			return anchor.xhtml;
		}
		start += 6;
		return anchor.xhtml.substring(start, anchor.xhtml.indexOf('"', start));
	}

	/**
	 * Composes the article at the window's size from the text at the top of the sheet shown, and
	 * pages its sheets.
	 */
	private void compose() {
		// compose does nothing until the download has succeeded, or while the window has no area.
		if (!ready || baseRect.isEmpty()) {
			return;
		}
		if (guide == null) {
			// guide is created only once; article direction 1 gives "right" and any other value
			// gives "left".
			guide = new GuideLayout(getContext(), meclSupporter.getArticleDirection() == 1 ? "right" : "left");
			borderLayout.addView(guide, new RelativeLayout.LayoutParams(-1, -1));
		} else if (guide.getMaxPosition() > 0) {
			// On a recompose, position becomes the first text of the sheet being shown, so the new
			// layout opens at the same text.
			position = meclSupporter.getTopTextPositionByPageIndex(guide.getCurrentPosition() + 1);
		}
		sheetWidth = baseRect.width();
		sheetHeight = baseRect.height();
		// If composing fails, the earlier sheets and pager are left untouched.
		if (meclSupporter.getSheetInfoByTextPosition(pageInfo.getId(), pageInfo.toMeclTables(), sheetWidth, sheetHeight, position) == null) {
			return;
		}
		// The old SheetViews are forgotten here, because the new adapter creates fresh ones.
		sheets.clear();
		// The guide's position must be set before the pager, which scrolls to it.
		guide.setMaxPosition(meclSupporter.getArticleSheetCount());
		guide.setCurrentPosition(meclSupporter.getArticleSheetNo() - 1);
		guide.setupPager(new SheetAdapter(), pageChangeListener);
		guide.showGuides();
		updateIndicatorToPage();
	}

	/**
	 * Highlights the text from one text position to the other (the text being read aloud), and
	 * turns to its sheet.
	 */
	public void highlightText(int from, int to) {
		// Nothing happens before the download succeeds, or when from maps to no sheet (a sheet
		// number below 1).
		int sheetNo = ready ? meclSupporter.getSheetNoFromTextPosition(from) : -1;
		if (guide == null || sheetNo < 1) {
			return;
		}
		// The page turns only when the text lies on another sheet; guide positions are 0-based and
		// sheet numbers 1-based.
		if (sheetNo - 1 != guide.getCurrentPosition()) {
			guide.setCurrentPosition(sheetNo - 1);
			guide.scrollToPage(sheetNo - 1, true);
		}
		meclSupporter.getSheetInfoByIndex(sheetNo);
		highlightSheet = sheetNo;
		// The rects are computed on the sheet composed just above.
		highlight = meclSupporter.getTextRangeArea(0, from, to, null, null);
		// Every attached sheet is redrawn, so the sheet that held the previous highlight clears
		// it.
		for (SheetView sheet : sheets) {
			sheet.invalidate();
		}
	}

	@Override
	protected void delayFrameUpdate(long delay) {
		// Removing the pending run first merges a burst of frame changes into a single compose
		// after the last delay.
		removeCallbacks(frameUpdate);
		postDelayed(frameUpdate, delay);
	}

	@Override
	public boolean canMoveFrame() {
		return true;
	}

	@Override
	public boolean canResizeFrame() {
		return true;
	}

	@Override
	public void setup(ElementInfo element, int mode, Rect frameRect, Rect viewRect, boolean rightToLeft,
			int bottomOffset, Listener listener) {
		super.setup(element, mode, frameRect, viewRect, rightToLeft, bottomOffset, listener);
		// The window starts out covering the whole region, and downloadListener may shrink it
		// later.
		applyRect(baseRect, false);
		pageInfo = appSettings.getBookSession().getDefaultEntry(contentId);
		if (pageInfo != null) {
			// The article is read from the start of the region's range, as the speech viewer does.
			position = appSettings.getBookSession().getIntValue(contentId, contentName);
			// Until this download reports result 0 to downloadListener, ready is not set there, so
			// compose and highlightText do nothing.
			appSettings.downloadFile(pageInfo.getId(), 30000, downloadListener);
		}
	}
}
