/*
 * Shows a paged, zoomable slideshow of images listed in a layout index, inside a floating window.
 * setup finds the default entry and takes its directory as label, then downloads it after a delay.
 * downloadListener parses the entry into document, creates the guide once, sets the page count and
 * the stored current position, and then builds the pager in addPositionIndicator. Each page is a
 * SlideView that downloads its own image and decodes it on completion; its caption is visible only
 * near the minimum zoom. The page-change listener keeps scrollState, maps pager positions through
 * the guide's reversed order, reports the shown image's identifier through listener.onQuery and
 * moves the indicator.
 */
package jp.co.dalvozo.viewer.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.widgets.ZoomScrollLayout;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.library.document.SpineInfo;

public class SlideshowView extends FloatWindow {
	private static final String TAG3 = "c";
	/**
	 * Stays null until the index file has been loaded; the idle handler checks for this.
	 */
	private SpineInfo document = null;
	private SlideAdapter pagerAdapter;
	/**
	 * Mirrors the pager's scroll state; canResizeFrame allows resizing only while it is idle.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	private class SlideAdapter extends PagerAdapter {
		/**
		 * Live page views, kept so the idle handler can reset the zoom of pages that are not
		 * current.
		 */
		private List<SlideView> pages = new ArrayList<SlideView>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			SlideView pageView = new SlideView(getContext(), position);
			pageView.setLayoutParams(new FrameLayout.LayoutParams(
					baseRect.width(), baseRect.height()));
			pageView.setViewSize(baseRect.width(), baseRect.height());
			// The pager position goes through guide.toDisplayIndex before the image lookup. The
			// image path is resolved against label, the directory of the index entry.
			SpineInfo.SpineImage image = document.getImage(guide.toDisplayIndex(position));
			String path = FileUtils.joinPath(label, image.getSrc());
			pageView.setCaption(image.getCaption());
			// The page view itself is the download callback, so its onTextSelected decodes the
			// image once the download completes.
			appSettings.downloadFile(path,
					30000, pageView);
			container.addView(pageView);
			pages.add(pageView);
			return pageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof SlideView) {
				SlideView pageView = (SlideView) object;
				// Frees the page's bitmap before the view leaves the pager.
				pageView.recomputeScales();
			}
			container.removeView((View) object);
			pages.remove(object);
		}

		@Override
		public int getCount() {
			return guide.getMaxPosition();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager recreate every page when the data set changes, instead
			// of reusing them.
			return POSITION_NONE;
		}
		
	}

	private class SlideView extends ZoomScrollLayout
			implements Callbacks.OnTextSelectedListener {
		private final String TAG = SlideView.class.getSimpleName();
		private final int position;
		private final Paint paint = new Paint();
		private final Rect srcRect = new Rect();
		private final RectF dstRect = new RectF();
		private Bitmap bitmap = null;
		private View caption = null;
		private boolean captionVisible = false;

		public SlideView(Context context, int position) {
			super(context);
			this.position = position;
			setOverScrollableHorizontal(false);
			setOverScrollableVertical(false);
			setFitReviseBaseScale(true);
			setScaleStageCount(2);
			setMaxScaleRate(4.0f);
			setMinScaleRate(2.0f);
		}

		public void recomputeScales() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		@Override
		public boolean interceptTouch(MotionEvent event) {
			return false;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// The bitmap is drawn by hand, scaled and shifted by the scroll position. For example,
			// a 500x400 bitmap at scale 2 fills 1000x800 moved by -scroll. Children such as the
			// caption are then drawn on top.
			if (bitmap != null) {
				paint.reset();
				PointF offset = getScrollPos();
				float scale = getScale();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				srcRect.set(0, 0, width, height);
				dstRect.set(
						0, 0,
						width * scale, height * scale);
				dstRect.offset(-offset.x, -offset.y);
				canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			}
			super.dispatchDraw(canvas);
		}

		@Override
		public void onOverScroll(float x, float y) {
		}

		@Override
		public boolean onSingleTap(MotionEvent event) {
			// A tap in the first half of the page gives 1 and a tap in the second half gives -1;
			// the sign is flipped unless the guide is reversed. For example, a horizontal,
			// non-reversed tap on the right half moves to the next page. Any other orientation
			// keeps dir at 0, so the target is the current page.
			int dir = 0;
			int orientation = guide.getOrientation();
			// orientation 1 pages vertically, 0 horizontally
			if (orientation == 1) {
				if (event.getY() < baseRect.height() / 2) {
					dir = 1;
				} else {
					dir = -1;
				}
			} else if (orientation == 0) {
				if (event.getX() < baseRect.width() / 2) {
					dir = 1;
				} else {
					dir = -1;
				}
			} else {
				dir = 0;
			}
			if (!guide.isReversed()) {
				dir = -dir;
			}
			int dest = guide.getCurrentPosition() + dir;
			// Returns false for a target outside 0 to getMaxPosition()-1, so taps at either end do
			// not move the pager.
			if (dest >= 0 && dest < guide.getMaxPosition()) {
				guide.setCurrentPosition(dest);
				guide.scrollToPage(dest, true);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onContentLongPress(MotionEvent event) {
		}

		/**
		 * Returns to the first zoom stage, centered on the bitmap. Does nothing before a bitmap is
		 * set.
		 */
		public void resetScale() {
			if (bitmap != null) {
				setScale(getStageScale(0));
				centerOn(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			}
		}

		@Override
		public void onTextSelected(String resPath, int rubyPathId, int questionBank) {
			// Decodes to twice the smaller viewport side; a 600x900 viewport gives 1200x1200
			// bounds. Only a zero third argument decodes anything, so any other value leaves the
			// page empty.
			int size = Math.min(viewportRect.width(), viewportRect.height());
			size *= 2;
			if (questionBank == 0) {
				setBitmap(BitmapCache.getInstance().decodeSized(
						appSettings.resolvePath(resPath),
						size, size));
			}
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			if (this.bitmap != null) {
				// The content size is set first so that centerOn and setScale work in bitmap
				// coordinates.
				setContentSize(bitmap.getWidth(), bitmap.getHeight());
				centerOn(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				setScale(getStageScale(0));
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The view size comes from baseRect, not from w and h.
			setViewSize(baseRect.width(), baseRect.height());
			updateCaptionMargin();
			super.onSizeChanged(w, h, oldw, oldh);
			resetScale();
		}

		@Override
		public void onTransformChanged(float scale, float offsetX, float offsetY) {
			showCaption(false);
		}

		private void showCaption(boolean animate) {
			if (caption != null) {
				Animator.AnimatorListener listener = null;
				ViewPropertyAnimator anim =  null;
				// The caption shows only while the scale is within 1% of the minimum. For example,
				// with a minimum of 1.0, a scale of 1.005 shows it and 1.02 hides it.
				// captionVisible prevents repeating the same change.
				if (getScale() < getMinScale() * 1.01f) {
					if (captionVisible) {
						return;
					}
					captionVisible = true;
					if (animate) {
						anim = caption.animate().alpha(1.0f);
						listener = new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								// When fading in, the caption becomes visible at the start of the
								// animation; when fading out, it becomes invisible only at the
								// end, so it stays visible for the whole fade.
								caption.setVisibility(View.VISIBLE);
							}
							@Override public void onAnimationRepeat(Animator animation) {}
							@Override public void onAnimationEnd(Animator animation) {}
							@Override public void onAnimationCancel(Animator animation) {}
						};
					} else {
						caption.setVisibility(View.VISIBLE);
					}
				} else {
					if (!captionVisible) {
						return;
					}
					captionVisible = false;
					if (animate) {
						anim = caption.animate().alpha(0.0f);
						listener = new Animator.AnimatorListener() {
							@Override public void onAnimationStart(Animator animation) {}
							@Override public void onAnimationRepeat(Animator animation) {}
							@Override
							public void onAnimationEnd(Animator animation) {
								caption.setVisibility(View.INVISIBLE);
							}
							@Override public void onAnimationCancel(Animator animation) {}
						};
					} else {
						caption.setVisibility(View.INVISIBLE);
					}
				}
				if (anim != null) {
					anim.setListener(listener);
				}
			}
		}

		/**
		 * Replaces any existing caption. Null or empty text leaves the page with no caption and a
		 * zero bottom margin.
		 */
		public void setCaption(String text) {
			if (caption != null) {
				removeView(caption);
				caption = null;
			}
			if (!TextUtils.isEmpty(text)) {
				caption = View.inflate(getContext(), R.layout.mrsw_slideshow_caption, null);
				caption.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
				View v = caption.findViewById(R.id.mrsw_slideshow_caption_text);
				if (v instanceof TextView) {
					TextView t = (TextView) v;
					t.setText(text);
				}
				addView(caption);
				captionVisible = true;
			}
			updateCaptionMargin();
		}

		private void updateCaptionMargin() {
			// When a caption exists, a third of the base height is kept free at the bottom.
			setBottomMargin((caption != null) ? (baseRect.height() / 3) : 0);
		}
	}

	private final ViewPager.OnPageChangeListener pageChangeListener
			= new ViewPager.OnPageChangeListener() {
		// Last position reported by onPageScrolled; the idle handler uses it as the settled page.
		private int currentPage;
		@Override
		public void onPageScrollStateChanged(int position) {
			scrollState = position;
			switch (position) {
				case ViewPager.SCROLL_STATE_IDLE:
					guide.hideGuides();
					if (document != null) {
						int displayPage = guide.toDisplayIndex(currentPage);
						SpineInfo.SpineImage image = document.getImage(displayPage);
						if (image != null) {
							contentName = appSettings.getBookSession().findIdentifierValue(contentId, image.getId());
							ArrayList<String> refs = new ArrayList<String>();
							refs.add(contentName);
							listener.onQuery(contentId, refs);
						}
					}
					// Converts the pager position to the guide position. With the guide reversed,
					// 10 pages and currentPage 2, the result is 7.
					int page2 = currentPage;
					if (guide.isReversed()) {
						page2 = guide.getMaxPosition() - currentPage - 1;
					}
					if (page2 >= 0 && page2 < guide.getMaxPosition()) {
						guide.setCurrentPosition(page2);
					}
					if (pagerAdapter != null) {
						for (SlideView pageView:pagerAdapter.pages) {
							// Only the pages other than the settled one have their zoom reset.
							if (pageView.position != currentPage) {
								pageView.resetScale();
							}
						}
					}
					updateIndicatorToPage();
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					guide.updateGuideVisibility();
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					guide.hideGuides();
					break;
				default:
					break;
			}
		}

		@Override
		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			currentPage = position;
			float f;
			// A fractional position for the indicator. With the guide reversed and 10 pages,
			// position 2 with offset 0.25 becomes 6.75.
			f = position + positionOffset;
			if (guide.isReversed()) {
				f = guide.getMaxPosition() - f - 1;
			}
			setIndicatorPosition(f);
		}
	};

	public SlideshowView(Context context) {
		super(context);
		// Shows the guides while a finger is down and hides them on up or cancel. Returning false
		// lets the touch continue to other handlers.
		userTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						if (guide != null) {
							guide.updateGuideVisibility();
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (guide != null) {
							guide.hideGuides();
						}
						break;
				}
				return false;
			}
		};
	}

	/**
	 * Must run after downloadListener has set the page count and current position, because the
	 * adapter's count comes from the guide.
	 */
	private void addPositionIndicator() {
		pagerAdapter = new SlideAdapter();
		guide.setupPager(pagerAdapter, pageChangeListener);
		guide.showGuides();
		updateIndicatorToPage();
		requestLayout();
		if (listener != null) {
			listener.onReset();
		}
	}

	private final Callbacks.OnTextSelectedListener downloadListener
			= new Callbacks.OnTextSelectedListener() {
		@Override
		public void onTextSelected(String entryName, int rubyPathId, int questionBank) {
			if (questionBank == 0) {
				entryName = appSettings.resolvePath(entryName);
				document = BitmapCache.getInstance().loadLayoutIndex(entryName);
				if (document != null) {
					// A spine of "top" or "bottom" is passed to GuideLayout as "inherit".
					String orientation = document.getSpine();
					if (orientation.equals("top") || orientation.equals("bottom")) {
						orientation = "inherit";
					}
					// The guide is created only once; later loads reuse it.
					if (guide == null) {
						guide = new GuideLayout(getContext(), orientation);
						borderLayout.addView(guide, new RelativeLayout.LayoutParams(-1, -1));
					}

					// The stored integer is turned into a string and compared with image ids. If
					// none matches, the current position is left unchanged.
					String position = String.valueOf(appSettings.getBookSession().getIntValue(contentId, contentName));
					// 現在のコンテンツ位置を判断する
					ArrayList<SpineInfo.SpineImage> images = document.getImages();
					int count = images.size();
					guide.setMaxPosition(count);
					for (int i = 0; i < count; i++) {
						if (position.equals(images.get(i).getId())) {
							guide.setCurrentPosition(i);
							break;
						}
					}
					addPositionIndicator();
				}
			} else {
				// A non-zero third argument is forwarded unchanged as a page selection.
				listener.onPageSelected(questionBank);
			}
		}
	};

	@Override
	public boolean canMoveFrame() {
		return true;
	}

	@Override
	public boolean canResizeFrame() {
		return (scrollState == ViewPager.SCROLL_STATE_IDLE);
	}

	@Override
	protected void applyRect(Rect rect, boolean landscape) {
		super.applyRect(rect, landscape);
	}

	@Override
	public void setup(ElementInfo element, int initialProgressPage,
			Rect frameRect, Rect viewRect, boolean rightToLeft,
			int keepOrientation, Listener listener) {
		super.setup(element, initialProgressPage,
				frameRect, viewRect, rightToLeft, keepOrientation,
				listener);
		// reverseDirection is the inherited flag, read after super.setup.
		if (reverseDirection) {
			centerRect(baseRect);
		}
		applyRect(baseRect, false);
		pageInfo = appSettings.getBookSession().getDefaultEntry(contentId);
		if (pageInfo != null) {
			borderLayout.requestLayout();
			// The download is deferred by mediumAnimDuration. label becomes the directory part of
			// the entry id, so "a/b/index" gives "a/b"; without a separator, label keeps its
			// previous value.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					String path = pageInfo.getId();
					int index = path.lastIndexOf(File.separator);
					if (index != -1) {
						label = path.substring(0, index);
					}
					appSettings.downloadFile(path,
							30000,
							downloadListener);
				}
			}, appSettings.mediumAnimDuration);
		}
	}

	/**
	 * Unregisters downloadListener so that a pending index download no longer calls back into this
	 * view.
	 */
	public void createViews() {
		appSettings.unregisterListener(downloadListener);
	}
}
