/*
 * Stacks every page of the book vertically as fixed-size ReaderPageView children of a FrameLayout,
 * with a gap of the cutting-line width after each page and a vertical ScrollIndicator kept at the
 * right edge of the visible area. The constructor calls setupPages, which builds one view per page
 * and selects the start page through setViewOptions. changeCurrentPage logs page start and end,
 * then updatePageVisibility shows the current page and its neighbours and replaces ready pages
 * farther away with new views. Most interface methods forward to the current page or its
 * neighbours, acting only on views whose isReady() is true. The library reference and cutting-line
 * width are static, so all instances share them.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.ScrollIndicator;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.document.BookLayout.Page.Canvas2;
import jp.co.dalvozo.viewer.log.EventLogger;

public class PageScrollView extends FrameLayout implements PageViewer {
	private static final String TAG = "c";
	
	/**
	 * Static and reassigned by every constructor, so all instances share the last value.
	 */
	private static LibraryManager library;
	
	/**
	 * Pixel gap added below each page in onLayout; static, so the value read by the most recent
	 * constructor applies to all instances.
	 */
	private static int cuttingLineWidth;
	
	private ScrollIndicator pageIndicator = null;
	
	private ReaderPageView[] pageViews = null;
	/**
	 * -1 means no page has been selected yet, so the first in-range index passed to
	 * changeCurrentPage counts as a change.
	 */
	private int currentIndex = -1;
	/**
	 * -2 tells changeCurrentPage that no page start has been logged yet, so it sends no page-end
	 * event.
	 */
	private int previousIndex = -2;
	private boolean spreadMode = false;
	/**
	 * Lets changeCurrentPage treat a spread-mode switch at the same index as a page change.
	 */
	private boolean previousSpreadMode = false;
	private Rect pageBounds;
	
	private int bottomMargin = 0;
	private BalloonControl viewerCallback;
	private ViewGroup.LayoutParams pageLayoutParams;
	/**
	 * Set by onLayout after its first centering scroll and cleared by setupPages, so the next
	 * layout centres the current page again.
	 */
	private boolean layoutPending = false;
	private int pageCount;
	
	public PageScrollView(Context context, int page, boolean spread, Rect bounds, final int y, BalloonControl balloon) {
		super(context);
		
		library = LibraryManager.getInstance();
		
		pageIndicator = new ScrollIndicator(getContext());
		pageIndicator.setVertical(true);
		// 14 pixels wide and the full height of this view.
		pageIndicator.setLayoutParams(new FrameLayout.LayoutParams(14, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(pageIndicator);
		
		cuttingLineWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_cutting_line_width);
		
		spreadMode = spread;
		viewerCallback = balloon;
		
		// Only below API 16 is y reserved as a bottom margin and taken off the page height.
		if(Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
			bottomMargin = y;
		}

		setupPages(bounds, page);
	}
	
	private void setupPages(Rect bounds, int pageIndex) {
		layoutPending = false;
		// For example, bounds 0,0,720,1280 with bottomMargin 48 give pages of 720x1232.
		pageBounds = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom - bottomMargin);
		
		pageLayoutParams = new ViewGroup.LayoutParams(pageBounds.width(), pageBounds.height());
		
		pageCount = library.getBookSession().getCount(spreadMode);
		
		// Old views must leave the view hierarchy before the array is replaced.
		releasePages();
		
		pageViews = new ReaderPageView[pageCount];
		
		for(int i=0; i < pageCount; i++) {
			pageViews[i] = createPage(i);
		}
		
		// currentIndex is still -1, so any valid pageIndex counts as a change, which forces the
		// scroll; dismiss is false, so the callback is not called.
		setViewOptions(pageIndex, false, true, false, false);
		
		requestLayout();
	}

	/**
	 * New views are not added as children here; updatePageVisibility adds them when they are first
	 * shown.
	 */
	private ReaderPageView createPage(int page) {
		ReaderPageView rpv = new ReaderPageView(getContext(),
				page, spreadMode, viewerCallback);
		
		rpv.setLayoutParams(pageLayoutParams);
		rpv.setupRegions(pageBounds);
		
		return rpv;
	}

	/**
	 * Returns null for indices outside the array and after releasePages; the neighbour loops rely
	 * on this for currentIndex-1 and currentIndex+1 at the ends.
	 */
	private ReaderPageView getPage(int page) {
		if(pageViews != null) {
			if(page >= 0 && page < pageViews.length) {
				return pageViews[page];
			}
		}
		
		return null;
	}

	private boolean changeCurrentPage (int page) {
		boolean pageChanged = false;
		
		if(page >= 0 && page < pageCount) {
			if(page != currentIndex || previousSpreadMode != spreadMode) {
				if(previousIndex != -2) {
					EventLogger.logPageEnd(getContext(), previousIndex, previousSpreadMode, false);
				}
				EventLogger.logPageStart(getContext(), page, spreadMode);
				
				previousIndex = page;
				previousSpreadMode = spreadMode;
				
				currentIndex = page;
				
				updatePageVisibility();
				
				pageChanged = true;
			}
		}
		
		return pageChanged;
	}
	
	/**
	 * Walks from the current page towards the page that fills the middle of the viewport. When
	 * scrolling down, it keeps moving to the page laid out below while the visible part of the
	 * page is less than two thirds of the height. For example, with height 900 the target is 600,
	 * so a page whose bottom is 400 pixels below the scroll position gives way to the next one. In
	 * layout mode 3, onLayout puts the highest index at the top, so the page below has the lower
	 * index.
	 */
	private int getCenterViewNumber() {
		int center = currentIndex;
		
		ReaderPageView rpv = getPage(currentIndex);
		
		if(rpv != null && rpv.isReady()) {
			int scrollY = getScrollY();
			
			if(rpv.getTop() < scrollY) {
				//scrolling down
				int target = 2 * getMeasuredHeight() / 3;
				
				while(true) {
					int visible = rpv.getBottom() - scrollY;
					if(visible >= target) {
						break;
					}
					
					//index is upside down in scrolling view
					int next;
					if(library.getLayoutMode() == 3) {
						next = center - 1;
					} else {
						next = center + 1;
					}
					
					rpv = getPage(next);
					if(rpv == null) {
						break;
					}
					center = next;
				}
			} else {
				//scrolling up
				int target = getMeasuredHeight() / 3;
				
				while(true) {
					int visible = rpv.getTop() - scrollY;
					if(visible <= target) {
						break;
					}
					
					//index is upside down in scrolling view
					int next;
					if(library.getLayoutMode() == 3) {
						next = center + 1;
					} else {
						next = center - 1;
					}
					
					rpv = getPage(next);
					if(rpv == null) {
						break;
					}
					center = next;
				}
			}
		}
		
		return center;
	}
	
	private void updatePageVisibility () {
		//recreate, show, hide pages
		if(pageViews != null) {
			for(int i=0; i < pageViews.length; i++) {
				// Pages within one index of currentIndex are shown; all others are candidates for
				// recycling.
				if(Math.abs(currentIndex - i) <= 1) {
					//if adjacent, show
					ReaderPageView rpv = getPage(i);
					// Only views that are not ready get show2(), and each is added as a child only
					// once.
					if(rpv != null && !rpv.isReady()) {
						rpv.show2();
						int index = indexOfChild(rpv);
						if(index == -1) {
							addView(rpv);
						}
					}
					
					//show or hide ad
					if(rpv != null) {
						// The ad goes only on the current page, and its two neighbours lose
						// theirs.
						if(Math.abs(currentIndex - i) == 0) {
							rpv.showAd();
						} else {
							rpv.removeAd();
						}
					}
				} else {
					//if not adjacent, hide and recreate
					ReaderPageView rpv = getPage(i);
					// A ready view outside the window is hidden, detached and swapped for a new
					// view that is not attached.
					if(rpv != null && rpv.isReady()) {
						rpv.hide();
						removeView(rpv);
						pageViews[i] = createPage(i);
					}
				}
			}
		}
	}

	private void releasePages() {
		if(pageViews != null) {
			for(int i=0; i < pageViews.length; i++) {
				if(pageViews[i] != null) {
					removeView(pageViews[i]);
					pageViews[i].hide();
					pageViews[i] = null;
				}
			}
			pageViews = null;
		}
	}
	
	/**
	 * Finds the smallest scroll that brings the current page fully into view. y is negative when
	 * the page top is above the viewport and positive when its bottom is below it, and x cancels
	 * any horizontal scroll. For example, with height 1000, a page bottom 1150 pixels below the
	 * scroll position gives y=150.
	 */
	private void scrollToCurrentPage() {
		// animate to the target
		ReaderPageView rpv = getPage(currentIndex);
		if(rpv != null) {
			int x = - getScrollX();
			int y = 0;
			if(rpv.getTop() - getScrollY() < 0) {
				y = rpv.getTop() - getScrollY();
			} else if(rpv.getBottom() - getScrollY() > getMeasuredHeight()) {
				y = rpv.getBottom() - getScrollY() - getMeasuredHeight();
			}
			
			if(x != 0 || y != 0) {
				// The animation starts at offset (x,y) and ends at 0, so after scrollBy moves the
				// content by (x,y), views start at their old on-screen spot and slide to the new
				// one.
				Animation a = new TranslateAnimation(x, 0, y, 0);
				a.setDuration(library.shortAnimDuration);
				
				for(int i=0; i < pageViews.length; i++) {
					rpv = getPage(i);
					if(rpv != null && rpv.isReady()) {
						rpv.clearAnimation();
						// Only ready views that overlap the viewport, widened by y in the scroll
						// direction, are animated.
						if(y >= 0) {
							if(rpv.getTop() - getScrollY() < getMeasuredHeight() + y
									&& rpv.getBottom() - getScrollY() > 0) {
								rpv.startAnimation(a);
							}
						} else {
							if(rpv.getTop() - getScrollY() < getMeasuredHeight()
									&& rpv.getBottom() - getScrollY() > y) {
								rpv.startAnimation(a);
							}
						}
						if(rpv.getIndex() != currentIndex) {
							rpv.hasAssets();
							rpv.resetZoom2();
						}
					}
				}
				
				scrollBy(x, y);
			}
		}
		
		// Runs even when no scroll was needed or there is no current page.
		prevPage();
	}

	private void layoutIndicator() {
	    // Skipped for a single page; the position uses scroll coordinates, so the indicator stays
	    // on the visible right edge.
	    if(pageCount > 1) {
	    	//place
	        pageIndicator.layout(getScrollX() + getMeasuredWidth() - pageIndicator.getMeasuredWidth(), getScrollY(),
	        		getScrollX() + getMeasuredWidth(), getScrollY() + pageIndicator.getMeasuredHeight());
	        pageIndicator.bringToFront();
	        //set range
	        pageIndicator.setRange(getScrollY(), getScrollY() + getMeasuredHeight());
	        //show
	        pageIndicator.show();
	    }
	}

	@Override
	public void toggleMenu() {
		// After this, getPage returns null for every index, so the page-forwarding methods do
		// nothing.
		releasePages();
	}

	@Override
	public void goToPage(int destination) {
		ReaderPageView rpv;
		
		for(int i = currentIndex - 1; i <= currentIndex + 1; i ++){
			rpv = getPage(i);
			if(rpv != null && rpv.isReady()) {
				rpv.onAnimationFrame();
				rpv.hideAssets(destination);
			}
		}
	}

	@Override
	public synchronized void zoomTo(int pageIndex, float macroPointX, float macroPointY) {
		ReaderPageView rpv;
		
		for(int i = currentIndex - 1; i <= currentIndex + 1; i ++){
			rpv = getPage(i);
			if(rpv != null && rpv.isReady()) {
				rpv.onAnimationFrame();
			}
		}
		
		rpv = getPage(pageIndex);
		if(rpv != null && rpv.isReady()) {
			macroPointY = rpv.scrollBy(macroPointX, macroPointY, getScrollY() - rpv.getTop());
			macroPointX = 0;
		}
		scrollBy((int)macroPointX, (int)macroPointY);
	}

	@Override
	public void showLink(final int pageIndex, final String href) {
		// In spread mode only the current view is annotated. Otherwise every image listed under
		// the current page's text is mapped to its page, and that page is annotated. startPlayback
		// and onDestroyView use the same lookup.
		if(spreadMode) {
			ReaderPageView rpv = getPage(currentIndex);
			if(rpv != null && rpv.isReady()) {
				rpv.setAnnotationText(pageIndex, href);
			}
		} else {
			String pageId = library.getBookSession().getPageText(currentIndex, spreadMode);
			ArrayList<Canvas2.Image> images = library.getBookSession().getEntriesByName(pageId);
		
			if(images != null) {
				for(int i=0; i < images.size(); i++) {
					String imageId = images.get(i).getId();
					int page = library.getBookSession().getPageNumberFor(imageId, spreadMode);
					ReaderPageView rpv = getPage(page);
					if(rpv != null && rpv.isReady()) {
						rpv.setAnnotationText(pageIndex, href);
					}
				}
			}
		}
	}

	@Override
	public void showPageContent(int paginationMode, String origin, ArrayList<String> highlights) {
		// Resets the current page before flashing the region on the page at index paginationMode.
		lockSpread();
		
		ReaderPageView rpv = getPage(paginationMode);
		if(rpv != null && rpv.isReady()) {
			rpv.flashRegion(origin, highlights);
		}
	}

	@Override
	public void setViewOptions(final int pageIndex, boolean dismiss, boolean animate, boolean invert, boolean rearrange) {
		//update pages and ad if page changed
		if(changeCurrentPage(pageIndex)) {
			// A real page change always forces scrollToCurrentPage.
			rearrange = true;
			
			if(dismiss) {
				viewerCallback.dismiss();
			}
		}
		
		//animate to position
		if(rearrange) {
			scrollToCurrentPage();
		}
	}

	@Override
	public void openBook(final String tweetId) {
		ReaderPageView rpv = getPage(currentIndex);
		if(rpv != null && rpv.isReady()) {
			rpv.showTweetById(tweetId);
		}
	}

	@Override
	public void showPageWithTags(int pageIndex, String origin, ArrayList<String> tags) {
		lockSpread();
		
		ReaderPageView rpv = getPage(pageIndex);
		if(rpv != null && rpv.isReady()) {
			rpv.setHighlights(origin, tags);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getCurrentViewNumber() {
		return currentIndex;
	}

	@Override
	public boolean canMoveNext() {
		boolean canMove = false;

		ReaderPageView rpv = getPage(currentIndex);
		if(rpv != null && rpv.isReady()) {
			canMove = rpv.hasAssets();
		}
		
		return canMove;
	}

	@Override
	public boolean canMovePrev() {
		// Makes the page at the viewport centre current, dismissing the callback if the page
		// changed, and always reports true.
		setViewOptions(getCenterViewNumber(), true, false, true, true);
		
		prevPage();
		
		return true;
	}

	@Override
	public void nextPage() {
		ReaderPageView rpv = getPage(currentIndex);
		if(rpv != null && rpv.isReady()) {
			rpv.resetZoom2();
		}
	}

	@Override
	public void prevPage() {
		for(int i = currentIndex - 1; i <= currentIndex + 1; i ++){
			ReaderPageView rpv = getPage(i);
			if(rpv != null && rpv.isReady()) {
				rpv.scheduleAssetHide();
			}
		}
	}

	@Override
	public void lockSpread() {
		ReaderPageView rpv = getPage(currentIndex);
		if(rpv != null && rpv.isReady()) {
			rpv.onPageReset();
		}
	}

	@Override
	public void showMenu() {
		ReaderPageView rpv;
		
		if(pageViews != null) {
			for(int i=0; i < pageViews.length; i++) {
				rpv = getPage(i);
				if(rpv != null && rpv.isReady()) {
					rpv.hasAssets();
				}
			}
	    }
	}

	@Override
	public void hideMenu() {
		// do nothing
	}

	@Override
	public void clearSelection() {
		// current, previous, and next page if loaded
		for(int i = currentIndex - 1; i <= currentIndex + 1; i ++){
			ReaderPageView rpv = getPage(i);
			if(rpv != null && rpv.isReady()) {
				rpv.refreshTweets();
			}
		}
	}

	@Override
	public void reload() {
		// do nothing
	}
	
	@Override
	public void onPause() {
		for(int i = currentIndex - 1; i <= currentIndex + 1; i ++){
			ReaderPageView rpv = getPage(i);
			if(rpv != null && rpv.isReady()) {
				rpv.reloadTweets();
			}
		}
	}

	@Override
	public void stopPlayback() {
		ReaderPageView rpv = getPage(currentIndex);
		if(rpv != null && rpv.isReady()) {
			rpv.hideTapFeedback(false);
		}
	}

	@Override
	public void startPlayback() {
		if(spreadMode) {
			ReaderPageView rpv = getPage(currentIndex);
			if(rpv != null && rpv.isReady()) {
				rpv.clearAnnotation();
			}
		} else {
			String pageId = library.getBookSession().getPageText(currentIndex, spreadMode);
			ArrayList<Canvas2.Image> images = library.getBookSession().getEntriesByName(pageId);
		
			if(images != null) {
				for(int i=0; i < images.size(); i++) {
					String imageId = images.get(i).getId();
					int page = library.getBookSession().getPageNumberFor(imageId, spreadMode);
					ReaderPageView rpv = getPage(page);
					if(rpv != null && rpv.isReady()) {
						rpv.clearAnnotation();
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		if(spreadMode) {
			ReaderPageView rpv = getPage(currentIndex);
			if(rpv != null && rpv.isReady()) {
				rpv.finishAnnotation();
			}
		} else {
			String pageId = library.getBookSession().getPageText(currentIndex, spreadMode);
			ArrayList<Canvas2.Image> images = library.getBookSession().getEntriesByName(pageId);
		
			if(images != null) {
				for(int i=0; i < images.size(); i++) {
					String imageId = images.get(i).getId();
					int page = library.getBookSession().getPageNumberFor(imageId, spreadMode);
					ReaderPageView rpv = getPage(page);
					if(rpv != null && rpv.isReady()) {
						rpv.finishAnnotation();
					}
				}
			}
		}
	}
	
	/**
	 * Lays pages out top to bottom, each followed by the cutting-line gap; layout mode 3 lays out
	 * from the last index. For example, height 1232 and gap 4 put three pages at 0, 1236 and 2472,
	 * so y ends at 3708, which becomes the indicator maximum.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ReaderPageView pv;
		
		int y = 0;
		if(pageViews != null) {
			if(library.getLayoutMode() == 3) {
				//reverse indexing
				for (int i = pageViews.length - 1; i >= 0; i--) {
					pv = getPage(i);
					pv.layout(0, y, pageBounds.width(), y + pageBounds.height());
					y += pageBounds.height() + cuttingLineWidth;
				}
			} else {
				for(int i=0; i < pageViews.length; i++) {
					pv = getPage(i);
					pv.layout(0, y, pageBounds.width(), y + pageBounds.height());
					y += pageBounds.height() + cuttingLineWidth;
				}
			}
		}
		
		// Centring runs on the first layout after setup or whenever the bounds changed. For
		// example, a viewport of 1280 and a page of 1232 at top 1236 scroll to 1236-24=1212.
		if(!layoutPending || changed) {
			layoutPending = true;
			
			//scroll indicator
			pageIndicator.setMaxPosition(y);
			
			//scroll to center page
			pv = getPage(currentIndex);
			if(pv != null && pv.isReady()) {
				scrollTo(0, pv.getTop() - (getMeasuredHeight() - pv.getMeasuredHeight()) / 2);
			}
		}
	}
	
	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
		
		layoutIndicator();
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		
		layoutIndicator();
	}
	
	@Override
	public void setPageIndicatorView(ScrollIndicator indicator) {
		// do nothing
	}

	@Override
	public int getItemCount() {
		return pageViews.length;
	}

	@Override
	public boolean getSpreadMode() {
		return spreadMode;
	}
}
