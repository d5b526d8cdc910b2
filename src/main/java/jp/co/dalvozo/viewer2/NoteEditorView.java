/*
 * Shows one book page as a stack of views: a tile view, embedded HTML views for overlay elements,
 * and a lazily created NoteLayer on top, with touches routed either to zoom and pan or to
 * annotation editing. The outer onTouchEvent turns two-finger pinches and one-finger drags into
 * changes of currentScale and scrollPosition, then calls onScrollStateChanged, which relayouts the
 * embedded views and refreshes the note layer. When tiles are ready, overlays are built and the
 * NoteLayer is added in a posted runnable; pauseEditing removes it again, so the public methods
 * that reach the layer first check it for null. NoteLayer routes single-finger touches by
 * annotation mode (1 pen strokes and erasing, 2 notes, 3 lines) and by its edit mode, records
 * changes in the shared annotations store through pushEntry and putEntry, and keeps a bitmap
 * snapshot of its own drawing so the stroke being drawn can be painted over it quickly. Results
 * reach the host through the DrawerCallback passed to setBounds.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.annotation.InputData;
import jp.co.dalvozo.annotation.LineInputData;
import jp.co.dalvozo.annotation.NoteInputData;
import jp.co.dalvozo.annotation.PenInputData;
import jp.co.dalvozo.annotation.Sheet;

public class NoteEditorView extends BasePageView
{
	private static final String TAG = "l";

	/**
	 * Set by setBounds; onLoadError, selectNoteTool and the NoteLayer handlers call it without a
	 * null check, so setBounds must run first.
	 */
	private DrawerCallback listener = null;
	/**
	 * Created by ensureNoteLayer once tiles are ready and cleared by removeNoteLayer, so it is
	 * null before the first tile load and after pauseEditing.
	 */
	private NoteLayer noteLayer = null;

	/**
	 * Adds the tile view at child index 0, so the embedded views and the note layer, added later
	 * with addView, stack above it.
	 */
	public NoteEditorView(Context context, int index, boolean spread)
	{
		super(context, index, spread, null);

		//============================================================================
		// Assemble draw layers (bottom to top: tiles → note layer)
		//============================================================================

		tileView = new TileView(getContext());
		tileView.setBackgroundColor(library.getBackgroundColor(getContext()));
		tileView.setLayoutParams(layoutParams);
		addView(tileView, 0);
	}

	//----------------------------------------------------------------------------
	// Notify all embedded overlays of viewport changes to sync their positions
	//----------------------------------------------------------------------------
	private void notifyViewportChanged()
	{
		// pageItems stays null until onOverlaysBuilt creates it, so viewport changes arriving
		// before then are ignored.
		if (pageItems != null)
		{
			// Each embedded view is repositioned from the current scroll offset and scale so it
			// keeps tracking the zoomed page.
			for (PageItem item : pageItems)
				item.layoutView(getScrollPositionX(), getScrollPositionY(), getFineScale());
		}
	}

	//----------------------------------------------------------------------------
	// Detach and dispose the NoteLayer when editing pauses
	//----------------------------------------------------------------------------
	private void removeNoteLayer()
	{
		if (noteLayer != null)
		{
			// The layer is detached before its selection is cleared, and clearing the selection
			// also recycles its cached bitmap; dropping the reference lets the next
			// ensureNoteLayer build a fresh layer.
			removeView(noteLayer);
			noteLayer.clearSelection();
			noteLayer = null;
		}
	}

	/**
	 * Counterpart to pauseEditing; it does not recreate the note layer, which this class adds
	 * again only through onTilesReady.
	 */
	public void resumeEditing()
	{
		ready = true;

		resetZoom();
		unregisterLoadListeners();
	}

	//----------------------------------------------------------------------------
	// Forward load errors to the callback
	//----------------------------------------------------------------------------
	@Override
	protected void onLoadError(int code)
	{
		// Passes the load error code to the host through onPageChanged.
		listener.onPageChanged(code);
	}

	//----------------------------------------------------------------------------
	// Update annotation mode and repaint note layer when tool changes
	//----------------------------------------------------------------------------
	public void updatePageState(int mode, int pageIndex, boolean force)
	{
		// The mode lives in the shared annotations store, so it is stored even when no layer
		// exists and a layer created later starts in it.
		annotations.setMode(mode);

		if (noteLayer != null && force)
		{
			// Only the page whose index matches pageIndex rebuilds its snapshot; other pages just
			// repaint. Mode 0 additionally clears any note selection, which also releases the
			// snapshot.
			if (this.index == pageIndex)
				noteLayer.refreshCache();

			noteLayer.invalidate();
			if (mode == 0)
				noteLayer.clearSelection();
		}

		invalidate();
	}

	public void applyNoteText(int inputId, String text)
	{
		if (noteLayer != null)
			noteLayer.updateAnnotationText(inputId, text);
	}

	//----------------------------------------------------------------------------
	// Apply the operation of the current mode to this page and repaint
	//----------------------------------------------------------------------------
	public void selectNoteTool(int pageIndex, boolean enable)
	{
		if (noteLayer != null)
		{
			// Each branch edits the store only when enable is true and this view shows pageIndex;
			// modes other than 1 then set annotationPage to null, so the next touch reloads the
			// page from the store.
			switch (annotations.getMode())
			{
			case 1:
				// Mode 1: push an undoable entry, update the undo and redo flags, clear or erase
				// this page's range within the spread image, then store the entry; the layer keeps
				// annotationPage for later strokes.
				if (enable && this.index == pageIndex) {
					noteLayer.annotationPage = annotations.pushEntry(getContext(), pageKey);
					listener.setFlags(annotations.canUndo(), annotations.canRedo());

					BookLayout.Page.Canvas2.Image img = library.getBookSession().getEntry(index);
					if (img != null)
						noteLayer.annotationPage.clearOrEraseRange(isSpread, img.getX(), img.getWidth(), img.getHeight());

					annotations.putEntry(noteLayer.annotationPage);
				}
				break;
			case 2:
				// Mode 2: remove type-2 annotations in this page's range from the store, then
				// reload the entry and save it through the layer.
				if (enable && this.index == pageIndex)
				{
					BookLayout.Page.Canvas2.Image img = library.getBookSession().getEntry(index);
					if (img != null)
						annotations.removeAnnotations(pageKey, 2, isSpread, img.getX(), img.getWidth());

					Sheet entry = annotations.getEntry(getContext(), pageKey, true);
					noteLayer.saveAnnotationPage(entry);
				}
				noteLayer.annotationPage = null;
				break;
			case 3:
				// Mode 3 pushes an undo entry as mode 1 does, but removes type-3 annotations
				// through the store instead of clearing the page range.
				if (enable && this.index == pageIndex) {
					noteLayer.annotationPage = annotations.pushEntry(getContext(), pageKey);
					listener.setFlags(annotations.canUndo(), annotations.canRedo());

					BookLayout.Page.Canvas2.Image img = library.getBookSession().getEntry(index);
					if (img != null)
						annotations.removeAnnotations(pageKey, 3, isSpread, img.getX(), img.getWidth());

					annotations.putEntry(noteLayer.annotationPage);
				}
				noteLayer.annotationPage = null;
				break;
			default:
				noteLayer.annotationPage = null;
				break;
			}

			// The snapshot is rebuilt after the store changes so the cached drawing matches them.
			noteLayer.refreshCache();
			noteLayer.invalidate();
		}
	}

	//----------------------------------------------------------------------------
	// Configure the view bounds and scale type, store the listener reference
	//----------------------------------------------------------------------------
	public void setBounds(Rect rect, DrawerCallback listener)
	{
		// Stores the callback that touch handling and the tool methods call, so this must run
		// before they do.
		this.listener = listener;

		setViewRect(rect);
		scaleType = ImageView.ScaleType.FIT_CENTER;
	}

	/**
	 * createNote adds to the layer's current annotationPage without loading it, so the layer must
	 * already hold a page.
	 */
	public void addNoteAt(String text, Point position)
	{
		if (noteLayer != null)
			noteLayer.createNote(text, position);
	}

	/**
	 * A null note keeps the current page and only refreshes the snapshot and repaints;
	 * onScrollStateChanged uses it this way.
	 */
	public void setNoteData(Sheet note)
	{
		if (noteLayer != null)
		{
			if (note != null)
				noteLayer.annotationPage = note;

			noteLayer.refreshCache();
			noteLayer.invalidate();
		}
	}

	@Override
	protected void onScrollStateChanged(boolean tile)
	{
		// Passing tile as true also schedules a delayed tile refresh after the immediate repaint;
		// false only repaints.
		if (tileView != null)
		{
			tileView.invalidate();
			if (tile)
				tileView.scheduleRefreshDelayed();
		}

		notifyViewportChanged();
		setNoteData(null);
	}

	/**
	 * After this the note layer is gone, so note operations do nothing until tiles load again and
	 * onTilesReady adds the layer back.
	 */
	public void pauseEditing()
	{
		ready = false;

		stopScrolling();
		unregisterListener();
		removeNoteLayer();
		releaseBitmaps();
	}

	//----------------------------------------------------------------------------
	// Select a specific note by index in the note layer
	//----------------------------------------------------------------------------
	public void highlightNote(int noteIndex)
	{
		// A noteIndex of -1 is ignored by selectNote.
		if (noteLayer != null)
			noteLayer.selectNote(noteIndex);
	}

	//----------------------------------------------------------------------------
	// Lazily create the NoteLayer view on top of the page
	//----------------------------------------------------------------------------
	protected void ensureNoteLayer()
	{
		// A second call while the layer exists does nothing.
		if (noteLayer == null)
		{
			noteLayer = new NoteLayer(getContext());
			noteLayer.setLayoutParams(layoutParams);
			addView(noteLayer);

			// bringToFront keeps the layer above the tile view and any embedded views added
			// earlier.
			noteLayer.bringToFront();
			noteLayer.invalidate();

			// The snapshot is taken after ViewerConfig.REFRESH_DELAY rather than at once, and the
			// null check skips it if the layer was removed in the meantime.
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (noteLayer != null)
						noteLayer.refreshCache();
				}
			}, ViewerConfig.REFRESH_DELAY);
		}
	}

	//----------------------------------------------------------------------------
	// Build overlays and schedule adding the note layer on the next layout pass
	//----------------------------------------------------------------------------
	@Override
	protected void onTilesReady()
	{
		buildOverlays();
		// The layer is created in a posted runnable that runs after the current message, so it is
		// added after buildOverlays has returned and sits on top.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				ensureNoteLayer();
			}
		});
	}
	/**
	 * Ends any edit in progress on the layer; does nothing when no layer exists.
	 */
	public void clearNoteLayer()
	{
		if (noteLayer != null)
			noteLayer.endEdit();
	}

	//----------------------------------------------------------------------------
	// Create embedded HTML book views for any HTML-package overlay elements
	//----------------------------------------------------------------------------
	@Override
	protected void onOverlaysBuilt()
	{
		// pageItems is built only once; later calls only relayout the existing items.
		if (overlays != null && pageItems == null)
		{
			pageItems = new ArrayList<PageItem>();

			int count = overlays.size();
			for (int i = 0; i < count; i++)
			{
				ElementInfo elem = overlays.get(i);
				// Only type-2 elements that are HTML packages become embedded views; null entries
				// and other elements are skipped.
				if (elem == null || elem.getType() != 2 || !elem.isHtmlPackage())
					continue;

				// An element with no default section for its asset id gets no embedded view.
				ContentsData.Section.Item section = library.getBookSession().getDefaultEntry(elem.getAssetId());
				if (section != null)
				{
					EmbeddedBookView embedded = new EmbeddedBookView(getContext());
					embedded.open(library.getBasePath(), section.getId());

					embedded.setLayoutParams(layoutParams);
					addView(embedded);

					PageItem pageItem = new PageItem(3, embedded, elem, embedded);
					pageItems.add(pageItem);
				}
			}
		}

		// Runs on every call, so the items are positioned even when they were built earlier.
		notifyViewportChanged();
	}

	//----------------------------------------------------------------------------
	// Handle two-finger zoom and pan of the page
	//----------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		switch (e.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			onGestureStart(e);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger enters pinch mode 2, stops any fling velocity and records the finger
			// distance as the pinch baseline.
			animationMode = 2;
			velocity.set(0.0f, 0.0f);
			pinchDistance = DensityUtils.distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
			break;
		case MotionEvent.ACTION_MOVE:
			switch (animationMode)
			{
			case 2:
				// A move in pinch mode with only one finger left is ignored.
				if (e.getPointerCount() < 2)
					break;

				gestureStarted = true;
				/**
				 * We calculate the multi touch gesture according to the scale,
				 * smoothing applied.
				 */
				float factor = DensityUtils.distance(e.getX(0), e.getY(0), e.getX(1), e.getY(1));
				// The change in distance is halved for smoothing. With a baseline of 200 px and
				// fingers 240 px apart, factor becomes 220 and scale 1.1.
				float scale = 0.5f;
				factor = pinchDistance + (factor - pinchDistance) * scale;
				scale = factor / pinchDistance;
	
				// Zoom starts once the smoothed distance differs from the baseline by more than 8
				// dp, unless touchAction is 3; after it starts (touchAction 1), every later move
				// zooms.
				if (touchAction == 1 || (touchAction != 3
						&& Math.abs(factor - pinchDistance) > DensityUtils.dpToPx(getContext(), 8)))
				{
					/** Scale gesture detected */
					touchAction = 1;
	
					// calculating the new scale & bringing it in in-between the
					// range.
					currentScale *= scale;
					// currentScale itself is not clamped; only targetScale is kept between
					// minScale and maxScale.
					targetScale = Math.min(Math.max(currentScale, minScale), maxScale);
	
					/** Calculate the relative scaling focus point. */
					zoomFocus.x = (e.getX(0) + e.getX(1)) / 2.0f + scrollPosition.x;
					zoomFocus.y = (e.getY(0) + e.getY(1)) / 2.0f + scrollPosition.y;
	
					/** Scale the top left accordingly. */
					PointF ref = scrollPosition;
					// ref is the same object as scrollPosition, so it is changed in place.
					// Shifting it by focus times (scale - 1) keeps the content under the fingers
					// fixed: with a focus at 500 and scale 1.1, scroll moves by 50, and the scaled
					// focus 550 minus the new offset lands on the same screen point.
					float delta = (scale - 1.0f);
					ref.offset(zoomFocus.x * delta, zoomFocus.y * delta);
					clampScroll(ref);
	
					/**
					 * Also scale the displacement of the tracked point, so that
					 * we keep it fixed at the center of the two fingers in the
					 * next gesture step.
					 */
					zoomFocus.set(zoomFocus.x * scale, zoomFocus.y * scale);
					// end scale gesture
					
					tileView.startFadeOut();
					tileView.stepFade();
					onScrollStateChanged(true);
	
				}
				else
				{
					// At the default scale there is no panning, and the event is consumed without
					// updating pinchDistance.
					if (isDefaultScale())
						return true;

					// lastPoint is set by the NoteLayer on press and after each drag step, so dx
					// and dy are per-step deltas, and moving the finger right scrolls the view
					// left.
					float dx = lastPoint.x - e.getX();
					float dy = lastPoint.y - e.getY();

					// Dragging starts after 8 dp on either axis; once it has started (touchAction
					// 2), every move pans.
					if (touchAction == 2
							|| Math.abs(dx) >= DensityUtils.dpToPx(getContext(), 8)
							|| Math.abs(dy) >= DensityUtils.dpToPx(getContext(), 8))
					{
						/** Drag gesture detected */
						touchAction = 2;
						gestureStarted = true;
	
						scrollPosition.offset(dx, dy);
						clampScroll(scrollPosition);
					
						tileView.startFadeOut();
						tileView.stepFade();
						onScrollStateChanged(true);

						lastPoint.set(e.getX(), e.getY());
					}
				}
	
				// The baseline follows the smoothed distance, so the halving applies to each step,
				// not to the whole gesture.
				pinchDistance = factor;
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		return true;
	}
	//============================================================================
	// Per-page layer drawing and editing annotations
	//============================================================================
	private final class NoteLayer extends AnnotationView
	{
		private final String tagName = NoteLayer.class.getSimpleName();

		/**
		 * Points of the stroke being drawn, cleared at the start of each stroke and on lift; drawn
		 * live over cachedBitmap.
		 */
		protected ArrayList<Point> strokePoints = null;
		/**
		 * Start point of the line being drawn in mode 3; it hides the outer view's lastPoint,
		 * which holds raw touch coordinates and is reached through NoteEditorView.this.
		 */
		protected Point lastPoint = null;
		/**
		 * Snapshot of this layer's drawing taken by refreshCache; it is recycled before being
		 * replaced and whenever the selection is cleared.
		 */
		protected Bitmap cachedBitmap = null;
		/**
		 * While true, drawPathAnnotation draws every stored stroke instead of using the snapshot.
		 */
		protected boolean redrawCache = true;

		//----------------------------------------------------------------------------
		// Initialize the note layer for drawing annotations on this page
		//----------------------------------------------------------------------------
		public NoteLayer(Context context) {
			super(context, true);
		}

		//----------------------------------------------------------------------------
		// Clear selection state and release cached bitmap
		//----------------------------------------------------------------------------
		@Override
		protected void clearSelection()
		{
			// Clearing the selection also recycles the snapshot.
			super.clearSelection();

			releaseCache();
		}

		//----------------------------------------------------------------------------
		// Select a note by its id
		//----------------------------------------------------------------------------
		public void selectNote(int noteId)
		{
			// -1 means no note. Otherwise the note is looked up by id, set as the selection,
			// removed from annotationPage, and the page is saved; annotationPage must already be
			// loaded.
			if (noteId != -1)
			{
				selectedAnnotation = annotationPage.findNote(noteId);
				annotationPage.removeInput(selectedAnnotation);
				saveAnnotationPage(annotationPage);
				invalidate();
			}
		}

		//----------------------------------------------------------------------------
		// Update the text of the selected note; bring it to front if changed
		//----------------------------------------------------------------------------
		@Override
		protected void updateAnnotationText(int fontId, String text)
		{
			// If the text is unchanged, the page is saved without touching the date or the order.
			// If it changed, the date is updated and the note is moved to the top.
			if (!text.equals(selectedAnnotation.getText()))
			{
				selectedAnnotation.setText(text);
				selectedAnnotation.setTitleDate(new Date());

				annotationPage.bringToFront(selectedAnnotation.getInputId());
			}

			// After saving, annotationPage is dropped so the next touch reloads it from the store,
			// and then editing ends.
			saveAnnotationPage(annotationPage);
			annotationPage = null;
			endEdit();
		}

		//----------------------------------------------------------------------------
		// Create a new note at the specified position, clamped to page bounds
		//----------------------------------------------------------------------------
		protected void createNote(String text, Point where)
		{
			// Centers a 400 by 400 rectangle on the tap and clamps it to the page. A tap at (100,
			// 900) on a 1000 by 1000 page gives left max(-100, 0) = 0 and top min(700, 600) = 600,
			// so the rectangle is (0, 600, 400, 1000). Because the min runs last, a page narrower
			// than 400 yields a negative left.
			int left = where.x - 200;
			int top = where.y - 200;
			left = Math.max(left, 0);
			top = Math.max(top, 0);
			left = Math.min(left, pageWidth - 400);
			top = Math.min(top, pageHeight - 400);

			NoteInputData note = new NoteInputData();

			note.setDrawRect(left, top, left + 400, top + 400);
			note.setText(text);
			note.setTitleDate(new Date());

			annotationPage.addInput(note);
			invalidate();
		}

		//----------------------------------------------------------------------------
		// Draw pen stroke annotation path; returns true when only the cached
		// bitmap and the stroke in progress were drawn
		//----------------------------------------------------------------------------
		@Override
		protected boolean drawPathAnnotation(Canvas canvas, InputData inputData, float scale)
		{
			// Corner radius of the CornerPathEffect that rounds the joints of the path.
			float radius = 20.0f;
			
			if (strokePath == null)
				strokePath = new Path();
			
			strokePath.reset();
			
			// Fast path, used in mode 1 with a valid snapshot and tool 1 inactive: only the
			// snapshot and the stroke in progress are drawn, and true is returned.
			if (!redrawCache && annotations.getMode() == 1
					&& !annotations.isToolActive(1))
			{
				if (cachedBitmap != null)
					canvas.drawBitmap(cachedBitmap, 0, 0, null);
				
				// The live stroke needs at least two points, and it uses the current pen tool
				// color and width rather than a stored input.
				if (strokePoints != null && strokePoints.size() > 1)
				{
					paint.reset();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					if (pathEffect == null)
						pathEffect = new CornerPathEffect(radius);
					paint.setPathEffect(pathEffect);

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeCap(Paint.Cap.ROUND);

					int color = annotations.getToolColor(getContext(), 1);
					float strokeWidth = annotations.getToolStrokeWidth(getContext(), 1);
					paint.setColor(color);
					paint.setStrokeWidth(strokeWidth * scale);
					
					int count = strokePoints.size();
					// Each consecutive pair of points becomes one segment. tempRect only carries
					// both endpoints through the page offset and transformRect into view
					// coordinates, and only the first segment's start gets a moveTo.
					for (int i = 0; i < count - 1; ++i)
					{
						Point point1 = strokePoints.get(i);
						Point point2 = strokePoints.get(i+1);
						tempRect.set(point1.x, point1.y, point2.x, point2.y);
						tempRect.offset(-offsetX, -offsetY);
						transformRect(tempRect, tempRect);
						if (i == 0)
							strokePath.moveTo(tempRect.left, tempRect.top);
						strokePath.lineTo(tempRect.right, tempRect.bottom);
					}
					canvas.drawPath(strokePath, paint);
				}

				return true;
			}
			else
			{
				// Slow path: draws the stored input with its own color and with its stroke width
				// scaled to the view.
				paint.reset();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				if (pathEffect == null)
					pathEffect = new CornerPathEffect(radius);
				paint.setPathEffect(pathEffect);
					
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setColor(inputData.getColor());
				paint.setStrokeWidth(inputData.getStroke() * scale);
				
				boolean firstPoint = true;
				ArrayList<Point> pointList = inputData.getPoints();
				ArrayList<Boolean> eraseList = inputData.getErasedFlags();

				// An input with fewer than two points draws nothing.
				if (pointList.size() <= 1)
					return false;
				
				for (int i = 0; i < pointList.size() - 1; i++)
				{
					// An erased flag at index i breaks the line: the path built so far is drawn,
					// and a new sub-path starts at the next kept segment. Flags [F, T, F] over
					// four points draw segment 0-1 and segment 2-3 as separate pieces. The flag
					// list needs at least one entry per segment.
					if (eraseList.get(i))
					{
						// erased point - stop path and draw current path
						
						canvas.drawPath(strokePath, paint);
						
						strokePath.reset();
						firstPoint = true;
					}
					else
					{
						// not erased point - add point to path
						
						Point point1 = pointList.get(i);
						Point point2 = pointList.get(i+1);
						tempRect.set(point1.x, point1.y, point2.x, point2.y);
						tempRect.offset(-offsetX, -offsetY);
						transformRect(tempRect, tempRect);
						if (firstPoint)
						{
							strokePath.moveTo(tempRect.left, tempRect.top);
							firstPoint = false;
						}
						strokePath.lineTo(tempRect.right, tempRect.bottom);
					}
				}
				canvas.drawPath(strokePath, paint);
			}
						
			return false;
		}

		//----------------------------------------------------------------------------
		// Release the cached ink bitmap to free memory
		//----------------------------------------------------------------------------
		protected void releaseCache() {
			// Safe to call repeatedly; the null check makes later calls do nothing.
			if (cachedBitmap != null)
			{
				cachedBitmap.recycle();
				cachedBitmap = null;
			}
		}

		private synchronized void refreshCache()
		{
			// A snapshot is taken only in mode 1 while no zoom or pan gesture has started;
			// otherwise the snapshot is simply released.
			if (annotations.getMode() == 1
					&& !gestureStarted)
			{
				// redrawCache is true while the drawing cache renders, so drawPathAnnotation draws
				// the stored strokes into it instead of the old snapshot. It is reset to false
				// afterwards so normal draws use the new snapshot.
				redrawCache = true;

				setDrawingCacheEnabled(true);
				Bitmap bitmap = getDrawingCache();
				if (bitmap != null) {
					releaseCache();
					// Copies the drawing cache into a bitmap held by this layer before the cache
					// bitmap is recycled and the drawing cache is disabled.
					cachedBitmap = Bitmap.createBitmap(bitmap);
					bitmap.recycle();
				}
				setDrawingCacheEnabled(false);

				redrawCache = false;
			}
			else
			{
				releaseCache();
			}
		}

		//----------------------------------------------------------------------------
		// Handle pen drawing and erasing
		//----------------------------------------------------------------------------
		private void handleInkEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				// With the eraser tool active, a press pushes a new undoable entry for the erasing
				// that follows.
				if (annotations.isToolActive(1))
				{
					annotationPage = annotations.pushEntry(getContext(), pageKey);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Build ink path for the current stroke
				Point point = toScreenPoint(event.getX(), event.getY(), true);

				// eraseAt returning false means nothing was erased, and the repaint is skipped.
				if (annotations.isToolActive(1))
				{
					// erase annotations
					if (!annotationPage.eraseAt(point.x, point.y, currentScale))
						break;
				}
				else
				{
					// The first move of a stroke creates the pen input, pushes an undo entry,
					// updates the undo and redo flags, adds the input and resets strokePoints;
					// later moves only append points.
					if(focusedAnnotation == null)
					{
						focusedAnnotation = new PenInputData(getContext());
						annotationPage = annotations.pushEntry(getContext(), pageKey);
						listener.setFlags(annotations.canUndo(), annotations.canRedo());
						annotationPage.addInput(focusedAnnotation);
						if (strokePoints == null)
							strokePoints = new ArrayList<Point>();
						else
							strokePoints.clear();
					}
					if (focusedAnnotation instanceof PenInputData)
					{
						((PenInputData)focusedAnnotation).addPoint(point);
						// Each point goes both to the stored input and to strokePoints, which the
						// fast draw path paints.
						strokePoints.add(point);
					}
				}

				invalidate();
				break;
			case MotionEvent.ACTION_UP:	
				// Finish the stroke and refresh the cached bitmap
				focusedAnnotation = null;
				if (strokePoints != null)
					strokePoints.clear();

				redrawCache = false;
				refreshCache();

				invalidate();
				break;
			}
		}
		
		//----------------------------------------------------------------------------
		// Handle text annotation: a tap clears the selection or requests a new note
		//----------------------------------------------------------------------------
		private void handleTextEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
			// Only the lift is handled. A tap while a note is selected just deselects it, and with
			// tool 2 active no note is requested.
			case MotionEvent.ACTION_UP:
				if (selectedAnnotation != null)
				{
					selectedAnnotation = null;
					break;
				}
				
				if (annotations.isToolActive(2))
					break;

				// An undo entry is pushed before the limit is checked; at 10 notes a toast is
				// shown and no position is sent.
				annotationPage = annotations.pushEntry(getContext(), pageKey);
				if (annotationPage.getNoteCount() >= 10)
				{
					Toast.makeText(getContext(), R.string.mrsw_editor_message_cannot_create_note, Toast.LENGTH_LONG)
							.show();
					break;
				}

				Point position = toScreenPoint(event.getX(), event.getY(), true);
				// The tap point is passed to the host through setPosition; no note is added here.
				listener.setPosition(position.x, position.y);

				break;
			}
		}
		

		//----------------------------------------------------------------------------
		// Create and delete line annotations
		//----------------------------------------------------------------------------
		private void handleShapeEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				// Each press pushes an undo entry and prepares a line input that starts at the
				// touch point.
				annotationPage = annotations.pushEntry(getContext(), pageKey);				
				focusedAnnotation = new LineInputData(getContext());
				lastPoint = toScreenPoint(event.getX(), event.getY(), true);

				// With tool 3 active, the press instead deletes a line near the point, repaints
				// only if one was removed, and calls setVisible(false) on the host; the prepared
				// line is never added.
				if (annotations.isToolActive(3))
				{
					if (annotationPage.removeLineNear(lastPoint.x, lastPoint.y))
					{
						invalidate();
					}
					listener.setVisible(false);
					break;
				}				
				
				if (focusedAnnotation instanceof LineInputData)
				{
					LineInputData line = (LineInputData)focusedAnnotation;
					// The line starts with zero length and is added to the page at once, so moves
					// only move its end point.
					line.setStartPoint(lastPoint.x, lastPoint.y);
					line.setEndPoint(lastPoint.x, lastPoint.y);
					listener.setFlags(annotations.canUndo(), annotations.canRedo());
					annotationPage.addInput(line);
				}
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (lastPoint != null && focusedAnnotation instanceof LineInputData)
				{
					LineInputData line = (LineInputData)focusedAnnotation;
					
					Point pressPoint = toScreenPoint(event.getX(), event.getY(), true);
					// The line snaps to the dominant axis. From (100, 100) to (180, 130), dx 80
					// exceeds dy 30, so the end becomes (180, 100); moving to (120, 200) instead
					// gives (100, 200).
					if (Math.abs(lastPoint.x - pressPoint.x) > Math.abs(lastPoint.y - pressPoint.y))
					{
						// horizontal line
						line.setEndPoint(pressPoint.x, lastPoint.y);
					}
					else
					{
						// vertical line
						line.setEndPoint(lastPoint.x, pressPoint.y);
					}
				}
				else
				{
					break;
				}
								
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// Lift ends the line and rebuilds the snapshot so it includes the new line.
				focusedAnnotation = null;
				refreshCache();
				invalidate();
				break;						
			}
		}

		//----------------------------------------------------------------------------
		// Main touch dispatcher: routes touch events to the active tool mode handler
		//----------------------------------------------------------------------------
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int action = event.getActionMasked();

			if (MotionEvent.ACTION_DOWN == action)
			{
				// A press starts a gesture on the outer view and records the raw point that the
				// outer drag uses for its deltas.
				onGestureStart(event);
				NoteEditorView.this.lastPoint.set(event.getX(), event.getY());
			}
			if (MotionEvent.ACTION_UP == action)
			{
				// Lift marks the snapshot as stale before the gesture ends.
				redrawCache = true;
				onGestureEnd(event);
			}
			if(MotionEvent.ACTION_POINTER_DOWN == action)
			{
				// A second finger sets modified, which sends the rest of the gesture to the
				// multi-finger branch below until lift.
				if(event.getPointerCount() == 2)
					modified = true;
			}

			if(event.getPointerCount() == 1 && !modified) {
				// annotationPage is reloaded from the store when an earlier step has set it to
				// null.
				if (annotationPage == null)
					annotationPage = annotations.getEntry(getContext(), pageKey);

				ArrayList<NoteInputData> inputList = annotationPage.getNotes();
				int count = inputList.size();

				// In modes 0 and 2, a press hit-tests the notes from last to first and stops at
				// the first hit.
				if ((annotations.getMode() == 0 || annotations.getMode() == 2)
						&& MotionEvent.ACTION_DOWN == action) {
					Point position = toScreenPoint(event.getX(), event.getY(), true);

					for (int i = count - 1; i >= 0; i--) {
						NoteInputData item = inputList.get(i);
						int result = item.hitTest(position.x, position.y, currentScale);
						if (result != -1) {
							selectedAnnotation = item;

							// With tool 2 active, any hit only selects the note (editMode 16) and
							// reports its id to the host.
							if (annotations.isToolActive(2)) {
								editMode = 16;
								listener.selectItem(selectedAnnotation.getInputId());
								break;
							}

							// Result 1 starts a move (11) and 3 a resize (12), both from a copy of
							// the note's rectangle. Result 2 asks the host for a title edit (13).
							// Results 5 and 10 turn the note's flag on or off. Moves, resizes and
							// flag changes all bring the note to the front and save the page.
							switch (result) {
							case 1:
								editMode = 11;
								dragStart = new Point(position.x, position.y);
								dragRect = new Rect(selectedAnnotation.getDrawRect());
								annotationPage.bringToFront(selectedAnnotation.getInputId());
								saveAnnotationPage(annotationPage);
								break;
							case 3:
								editMode = 12;
								dragStart = new Point(position.x, position.y);
								dragRect = new Rect(selectedAnnotation.getDrawRect());
								annotationPage.bringToFront(selectedAnnotation.getInputId());
								saveAnnotationPage(annotationPage);
								break;
							case 2:
								editMode = 13;
								listener.setTitle(selectedAnnotation.getInputId(), selectedAnnotation.getText());
								break;
							case 5:
								annotations.setFlagEnabled(selectedAnnotation.getInputId(), true);
								annotationPage.bringToFront(selectedAnnotation.getInputId());
								saveAnnotationPage(annotationPage);
								break;
							case 10:
								annotations.setFlagEnabled(selectedAnnotation.getInputId(), false);
								annotationPage.bringToFront(selectedAnnotation.getInputId());
								saveAnnotationPage(annotationPage);
								break;
							}

							invalidate();
							break;
						}
					}
				}

				// Order of handling: an active move or resize first, then the mode's tool handler.
				// Text handling runs only when no note is selected. With no selection, other
				// events go to dispatchTouch. A selected note ends its edit on lift unless a title
				// edit or a tool-2 selection is pending.
				if (editMode == 11) {
					moveSelection(event);
				} else if (editMode == 12) {
					resizeSelection(event);
				} else if (annotations.getMode() == 1) {
					handleInkEvent(event);
				} else if (selectedAnnotation == null && annotations.getMode() == 2) {
					handleTextEvent(event);
				} else if (annotations.getMode() == 3) {
					handleShapeEvent(event);
				} else if (selectedAnnotation == null) {
					dispatchTouch(event);
				} else {
					if (MotionEvent.ACTION_UP == action
							&& editMode != 13
							&& editMode != 16) {
						endEdit();
					}
				}
			}
			else {
				// Multi-finger events bypass the tools. On the final lift, modified is reset, the
				// pending stroke is dropped and the snapshot is rebuilt.
				dispatchTouch(event);
				redrawCache = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					modified = false;
					focusedAnnotation = null;
					if (strokePoints != null)
						strokePoints.clear();
					refreshCache();
				}

				invalidate();
			}

			return true;
		}
	}
}
