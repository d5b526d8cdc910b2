/*
 * Shows one book page, or a two-page spread, as a zoomable and scrollable view. Thumbnail and
 * full-scale image names come from the book session. Their download results arrive in
 * loadListener, which either builds a tile pyramid for TileView or combines the images into one
 * bitmap. animationTask drives inertial scrolling, animated zoom and scroll-bar fading on the UI
 * thread through the shared scroll and scale fields. buildOverlays turns the page's link data into
 * ElementInfo overlays, which OverlayView draws as balloon text. AnnotationView draws and edits
 * pen, note and line annotations. Subclasses must assign tileView and call setViewRect before
 * results or animation frames arrive, because both dereference them directly.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.PageSet;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.DensityUtils;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.ContentsData;
import jp.co.dalvozo.library.document.TileLayout;
import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.annotation.InputData;
import jp.co.dalvozo.annotation.NoteInputData;
import jp.co.dalvozo.annotation.PenInputData;
import jp.co.dalvozo.annotation.Sheet;

public abstract class BasePageView extends RelativeLayout {
    private static final String TAG = "g";
    /**
     * Both colours have zero alpha; drawScrollBars ORs barAlpha shifted into the top byte, so the
     * fade controls how opaque the bars are.
     */
    private static final int SCROLL_BAR_LIGHT = Color.argb(0, 192, 192, 192);
    private static final int SCROLL_BAR_DARK = Color.argb(0, 64, 64, 64);

    protected final LibraryManager library = LibraryManager.getInstance();
    /**
     * Stays null until an AnnotationView is constructed, which assigns the shared
     * AnnotationSession instance here.
     */
    protected AnnotationSession annotations = null;
    /**
     * Receives clearItems and setItemTag from annotation editing; every use checks it for null
     * first.
     */
    protected final BalloonControl callback;
    /**
     * -1 is MATCH_PARENT in both dimensions.
     */
    protected final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
    /**
     * Unscaled page or spread bounds in page units; its width and height are the content size that
     * every scale, clamp and overlay calculation starts from.
     */
    protected final Rect pageRect = new Rect();
    /**
     * Viewport bounds supplied through setViewRect; its width and height limit scrolling and
     * decide the fit scale.
     */
    protected final Rect viewRect = new Rect();
    protected final int index;
    protected final int pageId;
    protected final int pageWidth;
    protected final int pageHeight;
    /**
     * Position of the single image inside its spread; annotation coordinates are stored in spread
     * space, so drawing subtracts these and toScreenPoint adds them back. Zero in spread mode.
     */
    protected final int offsetX;
    protected final int offsetY;
    /**
     * Page id string used as the key for the annotation Sheet; null when the session has no page
     * for pageId.
     */
    protected final String pageKey;
    /**
     * When true the page is drawn from a multi-level tile set; otherwise from one bitmap combined
     * from all full-scale images.
     */
    private final boolean tiled;
    protected final boolean fixedZoom;
    protected final boolean isSpread;
    /**
     * All images of the spread in spread mode, or at most the one image at this index in
     * single-page mode.
     */
    protected final ArrayList<BookLayout.Page.Canvas2.Image> pageInfos;
    private final FullScaleCache fineCache;
    private final ThumbnailCache thumbCache;
    /**
     * Used by clampScroll to decide where content narrower than the view sits horizontally.
     */
    protected ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * User zoom relative to the fit size, so 1 means fitted. The drawn scale is currentScale times
     * fineCache.fineScale.
     */
    protected float currentScale = 1f;
    protected float targetScale = 1f;
    protected float maxScale = 3f;
    protected float minScale = 1f;
    /**
     * Rebuilt by resetZoom as three geometric steps between minScale and maxScale.
     */
    protected float[] zoomSteps = {1f, 2f, 3f};
    /**
     * Filled by buildOverlays; OverlayView keeps polling once a second while this is still null.
     */
    protected ArrayList<ElementInfo> overlays = null;
    protected ArrayList<PageItem> pageItems = null;
    /**
     * Top-left of the viewport in scaled content pixels. Negative values appear when clampScroll
     * centres or right-aligns content that is smaller than the view.
     */
    protected final PointF scrollPosition = new PointF();
    protected boolean gestureStarted = false;
    /**
     * 1 selects inertial scrolling and 2 selects animated zoom toward targetScale; any other value
     * makes animation steps do nothing.
     */
    protected int animationMode = 0;
    protected int touchAction = 0;
    protected final PointF lastPoint = new PointF();
    protected float pinchDistance = 0f;
    /**
     * Scroll distance applied per 10 ms animation step, in scaled content pixels.
     */
    protected final PointF velocity = new PointF();
    /**
     * Zoom focus relative to the scroll position. It is scaled along with each zoom step so the
     * same content point stays under it.
     */
    protected final PointF zoomFocus = new PointF();
    /**
     * Milliseconds below 10 carried over between animation runs, so uneven frame timing never
     * loses steps.
     */
    private int frameRemainder = 0;
    /**
     * Zero means no animation run is in progress; stopScrolling and the final frame reset it.
     */
    private long lastFrameTime = 0;
    protected TileView tileView = null;
    /**
     * Gates both download handling and drawing; until it is true, successful results are dropped
     * and TileView draws nothing.
     */
    protected boolean ready = false;

    // Download results: categories from 20000 are full-scale images, from 10000 thumbnails.
    private final Callbacks.OnTextSelectedListener loadListener = new Callbacks.OnTextSelectedListener() {
        @Override
        public void onTextSelected(final String itemId, int accessTime, int downloadState) {
            // Any nonzero state is reported to the subclass before the ready check, so errors
            // surface even before the view is ready.
            if (downloadState != 0) {
                onLoadError(downloadState);
                return;
            }
            // A successful result that arrives early is dropped without setting its loaded flag.
            if (!ready) {
                return;
            }
            // The 20000 test must come first, because full-scale codes also satisfy the thumbnail
            // test below.
            if (accessTime >= 20000) {
                // Each matching name sets its flag; work starts only when every flag is set. With
                // two names, the first result leaves [true, false] and returns, and the second
                // completes the set.
                for (int n = 0; n < fineCache.tileNames.length; n++) {
                    if (itemId.equals(fineCache.tileNames[n])) {
                        fineCache.tileLoaded[n] = true;
                        boolean allLoaded = true;
                        for (int i = 0; i < fineCache.tileLoaded.length; i++) {
                            if (!fineCache.tileLoaded[i]) {
                                allLoaded = false;
                                break;
                            }
                        }
                        if (allLoaded) {
                            // Tiled pages build the tile pyramid synchronously and ask TileView to
                            // pick and request visible tiles.
                            if (tiled) {
                                buildTiles();
                                if (tileView != null) {
                                    tileView.scheduleRefresh();
                                }
                            } else {
                                // Combining runs on a worker thread; the result is handed back
                                // through post, so fullBitmap and fineScale are only written on
                                // the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final Bitmap bitmap = BitmapCache.getInstance().combineBitmaps(library.getBasePath(), fineCache.tileNames, 1.0f, library.getLayoutMode());
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                fineCache.fullBitmap = bitmap;
                                                if (fineCache.fullBitmap != null) {
                                                    // The fit scale is recomputed from the combined
                                                    // bitmap's own dimensions, so the bitmap fills the
                                                    // same area that pageRect would.
                                                    fineCache.fineScale = fitScale(fineCache.fullBitmap.getWidth(), fineCache.fullBitmap.getHeight());
                                                    tileView.invalidate();
                                                } else {
                                                    // When combining yields nothing, only the name that
                                                    // completed the set is requested again. The whole
                                                    // check repeats when that result returns.
                                                    library.downloadFile(itemId, 20000, loadListener);
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                            // Runs right after the build is started; on the combined path this is
                            // before the bitmap exists.
                            onTilesReady();
                        }
                        return;
                    }
                }
                // A full-scale result whose name matches nothing is ignored and never reaches the
                // thumbnail branch.
                return;
            }
            // Thumbnails follow the same completion check but are always combined into one bitmap,
            // whether or not the page is tiled.
            if (accessTime >= 10000) {
                for (int n = 0; n < thumbCache.thumbNames.length; n++) {
                    if (itemId.equals(thumbCache.thumbNames[n])) {
                        thumbCache.thumbLoaded[n] = true;
                        boolean allLoaded = true;
                        for (int i = 0; i < thumbCache.thumbLoaded.length; i++) {
                            if (!thumbCache.thumbLoaded[i]) {
                                allLoaded = false;
                                break;
                            }
                        }
                        if (allLoaded) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Bitmap bitmap = BitmapCache.getInstance().combineBitmaps(library.getBasePath(), thumbCache.thumbNames, 1.0f, library.getLayoutMode());
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            thumbCache.thumbnail = bitmap;
                                            if (thumbCache.thumbnail != null) {
                                                thumbCache.thumbScale = fitScale(thumbCache.thumbnail.getWidth(), thumbCache.thumbnail.getHeight());
                                                tileView.invalidate();
                                            } else {
                                                library.downloadFile(itemId, 10000, loadListener);
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                        return;
                    }
                }
            }
        }
    };

    private final Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            // The hook runs once per posting, even when no 10 ms step is due yet.
            onAnimationFrame();
            long now = System.currentTimeMillis();
            // The first run after a stop counts as exactly one step instead of measuring from an
            // old timestamp.
            if (lastFrameTime == 0L) {
                frameRemainder = 10;
            } else {
                frameRemainder = frameRemainder + (int) (now - lastFrameTime);
            }
            // One animation step per 10 ms elapsed.
            int steps = frameRemainder / 10;
            // Example: 3 ms carried over plus 27 ms elapsed gives 30, which is three steps with
            // nothing left over.
            frameRemainder = frameRemainder % 10;
            lastFrameTime = now;
            boolean scheduled = false;
            // When no step is due the task reposts itself and waits; otherwise running ends up as
            // the last updateScrollBars result.
            boolean running = steps == 0;
            boolean zoomed = false;
            boolean moved = false;
            for (int step = 0; step < steps; step++) {
                switch (animationMode) {
                    case 1: {
                        // Friction of 0.96 per step. A velocity of 10 falls to about 6.6 after ten
                        // steps (0.96^10 ≈ 0.665). Movement stops once both axes drop below 0.05.
                        velocity.x *= 0.96f;
                        velocity.y *= 0.96f;
                        if (Math.abs(velocity.x) >= 0.05f || Math.abs(velocity.y) >= 0.05f) {
                            scrollPosition.offset(velocity.x, velocity.y);
                            moved = true;
                        }
                        // clampScroll writes the clamped values into scrollPosition itself and
                        // returns that same object, so the position stays inside the page bounds
                        // after every step.
                        PointF clamped = clampScroll(scrollPosition);
                        float x = clamped.x;
                        float y = clamped.y;
                        if (Math.round(x - scrollPosition.x) != 0) {
                            scrollPosition.x = zoomed ? x : DensityUtils.approach(scrollPosition.x, x, 0.1f);
                            velocity.x = 0.0f;
                            moved = true;
                        }
                        if (Math.round(y - scrollPosition.y) != 0) {
                            scrollPosition.y = zoomed ? y : DensityUtils.approach(scrollPosition.y, y, 0.1f);
                            velocity.y = 0.0f;
                            moved = true;
                        }
                        break;
                    }
                    case 2: {
                        // Scaling by ratio moves a content point at zoomFocus to zoomFocus*ratio.
                        // Shifting the scroll by zoomFocus*(ratio-1) keeps it on screen. Example:
                        // ratio 1.1 and focus (100, 50) shift the scroll by (10, 5), and the focus
                        // becomes (110, 55).
                        if (Math.abs(currentScale - targetScale) > 0.0005f) {
                            float ratio = DensityUtils.approach(currentScale, targetScale, 0.1f) / currentScale;
                            float delta = ratio - 1.0f;
                            scrollPosition.offset(zoomFocus.x * delta, zoomFocus.y * delta);
                            zoomFocus.set(zoomFocus.x * ratio, zoomFocus.y * ratio);
                            currentScale = currentScale * ratio;
                        } else {
                            // Within 0.0005 the scale snaps to the target; once the two are
                            // exactly equal, the step changes nothing more.
                            if (Math.abs(currentScale - targetScale) == 0.0f) {
                                break;
                            }
                            currentScale = targetScale;
                        }
                        clampScroll(scrollPosition);
                        zoomed = true;
                        moved = true;
                        break;
                    }
                    default:
                        break;
                }
                if (moved) {
                    // Every moving step restarts the scroll-bar fade-in, so the bars stay visible
                    // while content moves.
                    showScrollBars();
                }
                // Continuation depends only on the scroll-bar fade. After the last movement, the
                // fade counter lasts two steps (50, then 10, then below zero) and alpha falls from
                // 255 in five steps of 51. The run therefore ends about seven steps (70 ms) later.
                running = updateScrollBars();
            }
            if (running) {
                postDelayed(animationTask, 10L);
                scheduled = true;
            } else {
                // Timing is reset so the next start counts its first run as one step.
                frameRemainder = 0;
                lastFrameTime = 0L;
                hideAssets(getResources().getInteger(R.integer.mrsw_animation_duration_hide_asset_with_scroll));
                onAnimationStop();
            }
            // Only the busy state is reported here; stopping is signalled through onAnimationStop
            // instead.
            if (scheduled) {
                onScrollStateChanged(true);
            }
        }
    };

    /**
     * Spread mode shows every image of the spread with zero offsets. Single-page mode shows one
     * image and records its spread position in offsetX and offsetY.
     */
    public BasePageView(Context context, int pageIndex, boolean spread, BalloonControl viewCallback) {
        super(context);
        callback = viewCallback;
        index = pageIndex;
        isSpread = spread;
        if (isSpread) {
            pageRect.set(library.getBookSession().getPageRect(pageIndex));
            pageInfos = library.getBookSession().getEntriesOf(pageIndex);
            offsetX = 0;
            offsetY = 0;
        } else {
            pageRect.set(library.getBookSession().getEntryRect(pageIndex));
            pageInfos = new ArrayList<>();
            BookLayout.Page.Canvas2.Image pageInfo = library.getBookSession().getEntry(pageIndex);
            if (pageInfo != null) {
                pageInfos.add(pageInfo);
                offsetX = pageInfo.getX();
                offsetY = pageInfo.getY();
            } else {
                offsetX = 0;
                offsetY = 0;
            }
        }
        // A missing page leaves pageKey null and the page size zero, which later limits note
        // dragging and resizing to zero width and height.
        pageId = library.getBookSession().getPageNumberFor(pageIndex, spread);
        BookLayout.Page page = library.getBookSession().getPage(pageId);
        if (page != null) {
            pageKey = page.getId();
            pageWidth = page.getWidth();
            pageHeight = page.getHeight();
        } else {
            pageKey = null;
            pageWidth = 0;
            pageHeight = 0;
        }
        tiled = library.getBookSession().hasSlices(pageId);
        fixedZoom = library.getBookSession().isViewportPage(pageId);
        // Both caches take their names from the same pageInfos: entry names for thumbnails and
        // entry values for full-scale images. ThumbnailCache requires a non-null array.
        thumbCache = new ThumbnailCache(library.getBookSession().getEntryNames(pageInfos));
        fineCache = new FullScaleCache(library.getBookSession().getEntryValues(pageInfos));
    }

    public static Bitmap decodeBitmap(Resources resources, int resId) {
        // Decodes a new bitmap on every call; nothing is cached.
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Maps a named zone to a Rect in page coordinates, returning null for an empty id or an
     * unknown zone. A zone whose getIndex is 1 holds percentages of the visible area, not page
     * units.
     */
    private Rect annotationRect(String regionId) {
        if (TextUtils.isEmpty(regionId)) {
            return null;
        }

        Rect rect = null;
        BookLayout.Page.Zone region = library.getBookSession().getAttributeByName(pageId, regionId);
        if (region != null) {
            if (region.getIndex() != 1) {
                rect = region.toRect();
                if (!isSpread) {
                    // Zones are stored in spread coordinates, so single-page views shift them by
                    // the image's offset.
                    rect.offset(-offsetX, -offsetY);
                }
            } else {
                // Converts the view size into page units at the fit scale. Example: a 1000x800
                // view over a 500x800 page gives scale min(2, 1) = 1, so pw = 1000 and ph = 800.
                float scale = Math.min((float) viewRect.width() / pageRect.width(), (float) viewRect.height() / pageRect.height());
                int pw = Math.round(viewRect.width() / scale);
                int ph = Math.round(viewRect.height() / scale);
                float pwf = pw;
                float phf = ph;
                // Percentages are applied to the visible area. With pw = 1000, a zone at x = 10
                // and width 20 spans 100 to 300.
                rect = new Rect(Math.round(region.getX() * pwf / 100f),
                        Math.round(region.getY() * phf / 100f),
                        Math.round(pwf * (region.getX() + region.getWidth()) / 100f),
                        Math.round(phf * (region.getY() + region.getHeight()) / 100f));
                if (!isSpread) {
                    rect.offset(-offsetX, -offsetY);
                }
                // Centres the visible area over the page. In the example above the shift is (500 -
                // 1000) / 2 = -250, so the zone ends up spanning -150 to 50.
                rect.offset((pageRect.width() - pw) / 2, (pageRect.height() - ph) / 2);
            }
        }
        return rect;
    }

    /**
     * Left and top are inclusive, right and bottom exclusive: for (0, 0, 10, 10), x = 10 lies
     * outside.
     */
    public static boolean isInRect(int l, int t, int r, int b, int x, int y) {
        return ((x >= l) && (x < r) && (y >= t) && (y < b));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Builds overlays in this order: media (type 1), assets (type 2), page links (type 3), jumps
     * (type 4). Zones that no link used come last but are inserted at the front. regionIds starts
     * with every zone name, and each processed link removes its own.
     */
    public void buildOverlays() {
        ElementInfo overlay;
        overlays = new ArrayList<>();
        HashMap<String, Object> regionIds = new HashMap<>();
        HashMap<String, BookLayout.Page.Zone> zones = library.getBookSession().getAttributeMap(pageId);
        if (zones != null) {
            for (String regionId : zones.keySet()) {
                regionIds.put(regionId, null);
            }
        }

        int jumpCount = 0;
        // Only links whose region intersects the page area at the origin become overlays.
        Rect canvasRect = new Rect(0, 0, pageRect.width(), pageRect.height());

        ContentsData.Section section;
        ArrayList<BookLayout.Page.Media> media = library.getBookSession().getLinks(pageId);
        if (media != null) {
            for (BookLayout.Page.Media m : media) {
                section = library.getBookSession().getTableByName(m.getAsset());
                if (section != null) {
                    Rect region = annotationRect(m.getRegion());
                    // The overlay is added once, at the first item whose source type passes. Mecl
                    // types pass only when the library is authenticated; others pass unless
                    // isNone. setSourceType overwrites the same object, so the added overlay
                    // carries the first passing item's type.
                    if (DisplayUtils.intersects(canvasRect, region)) {
                        overlay = new ElementInfo();
                        overlay.setType(1);
                        overlay.setAssetId(m.getAsset());
                        overlay.setRangeId(m.getRange());
                        overlay.setRegionId(m.getRegion());
                        overlay.setRegionRect(region);
                        overlay.setDestinationRect(annotationRect(m.getDestination()));
                        overlay.setTarget(m.getTarget());

                        ArrayList<ContentsData.Section.Item> items = section.getItems();
                        if (items != null) {
                            for (ContentsData.Section.Item sourceItem : items) {
                                overlay.setSourceType(sourceItem.getType());
                                boolean skip = overlay.isMecl() ? !library.isAuthenticated() : overlay.isNone();
                                if (!skip) {
                                    overlays.add(overlay);
                                    break;
                                }
                            }
                        }
                    }
                    // Zones are released only when the asset table exists. A media link with a
                    // missing table leaves its zone to be turned into a plain type-4 overlay
                    // below.
                    if (regionIds.containsKey(m.getRegion())) {
                        regionIds.remove(m.getRegion());
                    }
                }
            }
        }

        ArrayList<BookLayout.Page.Asset> assets = library.getBookSession().getLinkList(pageId);
        if (assets != null) {
            for (BookLayout.Page.Asset a : assets) {
                section = library.getBookSession().getTableByName(a.getAsset());
                if (section != null) {
                    Rect region = annotationRect(a.getRegion());
                    if (DisplayUtils.intersects(canvasRect, region)) {
                        overlay = new ElementInfo();
                        overlay.setType(2);
                        overlay.setAssetId(a.getAsset());
                        overlay.setRegionId(a.getRegion());
                        overlay.setRegionRect(region);

                        ArrayList<ContentsData.Section.Item> items = section.getItems();
                        if (items != null) {
                            for (ContentsData.Section.Item sourceItem : items) {
                                overlay.setSourceType(sourceItem.getType());
                                // Asset links skip isNone types, with no authentication check.
                                if (overlay.isNone()) {
                                    continue;
                                }
                                overlays.add(overlay);
                                break;
                            }
                        }
                    }
                    if (regionIds.containsKey(a.getRegion())) {
                        regionIds.remove(a.getRegion());
                    }
                }
            }
        }

        ArrayList<BookLayout.Page.PageLink> pageLinks = library.getBookSession().getAnnotations(pageId);
        if (pageLinks != null) {
            for (BookLayout.Page.PageLink l : pageLinks) {
                // Page links and jumps need no asset table, and they always release their zone,
                // visible on the page or not.
                if (DisplayUtils.intersects(canvasRect, annotationRect(l.getRegion()))) {
                    overlay = new ElementInfo();
                    overlay.setType(3);
                    overlay.setPageId(l.getPage());
                    overlay.setRegionId(l.getRegion());
                    overlay.setRegionRect(annotationRect(l.getRegion()));
                    overlays.add(overlay);
                }
                if (regionIds.containsKey(l.getRegion())) {
                    regionIds.remove(l.getRegion());
                }
            }
        }

        ArrayList<BookLayout.Page.Jump> jumps = library.getBookSession().getSections(pageId);
        if (jumps != null) {
            for (BookLayout.Page.Jump j : jumps) {
                if (DisplayUtils.intersects(canvasRect, annotationRect(j.getRegion()))) {
                    overlay = new ElementInfo();
                    overlay.setType(4);
                    overlay.setRegionId(j.getRegion());
                    overlay.setRegionRect(annotationRect(j.getRegion()));
                    overlay.setDestinationRect(annotationRect(j.getDestination()));
                    overlays.add(overlay);
                }
                if (regionIds.containsKey(j.getRegion())) {
                    regionIds.remove(j.getRegion());
                }
            }
        }

        if (zones != null) {
            for (String regionId : regionIds.keySet()) {
                // Keys came from zones, so get never misses. Each visible leftover zone is
                // inserted at index jumpCount, which puts all of them ahead of every link overlay
                // in HashMap iteration order.
                if (zones.get(regionId).isVisible()) {
                    overlay = new ElementInfo();
                    overlay.setType(4);
                    overlay.setRegionId(regionId);
                    overlay.setRegionRect(annotationRect(regionId));
                    overlays.add(jumpCount, overlay);
                    jumpCount++;
                }
            }
        }

        // The hook runs from a later UI-thread message, after the list is complete.
        post(new Runnable() {
            @Override
            public void run() {
                onOverlaysBuilt();
            }
        });
    }

    /**
     * Both scroll-bar helpers delegate to tileView, which must be assigned before any animation
     * runs.
     */
    protected void showScrollBars() {
        tileView.startFadeIn();
    }

    protected boolean updateScrollBars() {
        return tileView.stepFade();
    }

    /**
     * Recycles and clears the combined and thumbnail bitmaps; the tile set is told to recycle but
     * stays referenced.
     */
    protected void releaseBitmaps() {
        if (fineCache.tileSet != null) {
            fineCache.tileSet.recycle();
        }
        if (fineCache.fullBitmap != null) {
            fineCache.fullBitmap.recycle();
            fineCache.fullBitmap = null;
        }
        if (thumbCache.thumbnail != null) {
            thumbCache.thumbnail.recycle();
            thumbCache.thumbnail = null;
        }
    }

    /**
     * Issues downloadFile for every thumbnail name with code 10000 and every full-scale name with
     * code 20000, all bound to loadListener. Each result therefore lands in the completion checks
     * above.
     */
    protected void unregisterLoadListeners() {
        if (thumbCache != null) {
            for (String name : thumbCache.thumbNames) {
                library.downloadFile(name, 10000, loadListener);
            }
        }
        if (fineCache != null) {
            for (String name : fineCache.tileNames) {
                library.downloadFile(name, 20000, loadListener);
            }
        }
    }

    /**
     * Removes loadListener from the library's listener registry.
     */
    protected void unregisterListener() {
        library.unregisterListener(loadListener);
    }

    boolean isDefaultScale() {
        // Exact float comparison; true right after resetZoom sets the scale to 1.
        return currentScale == 1.0f;
    }

    /**
     * Returns to the fitted view and recomputes the zoom limits. maxScale is min(baseScale,
     * max(zoom scale, 3)): baseScale 5 with zoom scale 2 gives 3, and baseScale 2 gives 2. Without
     * page size information baseScale is 3, so maxScale is always 3.
     */
    protected void resetZoom() {
        currentScale = 1f;
        fineCache.level = 0;
        clampScroll(scrollPosition);
        float fitScale = getZoomScale();
        Pair restInfo = library.getBookSession().getPageSize(pageId);
        float baseScale;
        // When first is true, second holds a size in dp. It is converted to pixels and corrected
        // by the page-size factors, and the width and height factors against the view are
        // averaged.
        if ((Boolean) restInfo.first) {
            PointF restScaleRate = (PointF) restInfo.second;
            int viewWidth = DensityUtils.dpToPx(getContext(), restScaleRate.x);
            int viewHeight = DensityUtils.dpToPx(getContext(), restScaleRate.y);
            // 原稿サイズとページサイズから実ページサイズを取得.
            float orgWidthRateToPage = DensityUtils.scaleFactor(pageWidth, pageRect.width());
            float orgHeightRateToPage = DensityUtils.scaleFactor(pageHeight, pageRect.height());
            int actualPageWidth = Math.round(viewWidth * orgWidthRateToPage);
            int actualPageHeight = Math.round(viewHeight * orgHeightRateToPage);
            float widthRate = DensityUtils.scaleFactor(viewRect.width(), actualPageWidth);
            float heightRate = DensityUtils.scaleFactor(viewRect.height(), actualPageHeight);
            baseScale = (widthRate + heightRate) / 2f;
        } else {
            baseScale = 3f;
        }
        maxScale = Math.min(baseScale, Math.max(fitScale, 3f));
        // 表示倍率ステップを生成.
        float scale2 = maxScale / minScale;
        for (int n = 0; n < 3; n++) {
            // Geometric steps minScale * (max/min)^(n/2). With min 1 and max 4 they are 1, 2 and
            // 4.
            zoomSteps[n] = (float) Math.pow(scale2, n / 2f) * minScale;
        }
    }

    /**
     * Builds the tile pyramid from each image's TileLayout. Width accumulates across images and
     * height takes the maximum. Each level's tiles from later images are appended after earlier
     * ones, so tile indices run through pageInfos in order.
     */
    void buildTiles() {
        fineCache.tileSet = new PageSet();
        int tileOffset = 0;
        for (BookLayout.Page.Canvas2.Image pageInfo : pageInfos) {
            String name = pageInfo.getSrc();
            TileLayout layout = BitmapCache.getInstance().loadLayout(library.resolvePath(name));
            if (layout != null) {
                String directory = StringUtils.nullToEmpty(FileUtils.getParentPath(name));
                fineCache.tileSet.setWidth(fineCache.tileSet.getWidth() + layout.getWidth());
                fineCache.tileSet.setHeight(Math.max(fineCache.tileSet.getHeight(), layout.getHeight()));
                if (isSpread) {
                    // Horizontal position of this image within the spread, in tile coordinates.
                    tileOffset = pageInfo.getX() * layout.getWidth() / pageInfo.getWidth();
                }
                ArrayList<TileLayout.Layer> levels = layout.getLayers();
                int levelCount = levels.size();
                PageSet.Page[] pages = fineCache.tileSet.getPages();
                // Level pages are created once, from the first image's level count; later images
                // add to the same pages.
                if (pages == null) {
                    pages = new PageSet.Page[levelCount];
                    for (int i = 0; i < levelCount; i++) {
                        pages[i] = new PageSet.Page();
                    }
                    fineCache.tileSet.setPages(pages);
                }
                for (int i = 0; i < levelCount; i++) {
                    TileLayout.Layer level = levels.get(i);
                    PageSet.Page page = pages[i];
                    // Each level halves the size again. A 2000-wide layout at level 3 gives 2000 /
                    // 4 = 500.
                    int levelWidth = layout.getWidth() / (int) Math.pow(2.0, level.getLevel() - 1);
                    int levelHeight = layout.getHeight() / (int) Math.pow(2.0, level.getLevel() - 1);
                    // The pageIndex and columnCount fields of each level page hold the summed
                    // level width and the largest level height.
                    page.setPageIndex(page.getPageIndex() + levelWidth);
                    page.setColumnCount(Math.max(page.getColumnCount(), levelHeight));
                    ArrayList<TileLayout.Layer.LayerImage> tileInfos = level.getImages();
                    int tileCount = tileInfos.size();
                    PageSet.Tile[] tiles = new PageSet.Tile[tileCount];
                    for (int t = 0; t < tileCount; t++) {
                        TileLayout.Layer.LayerImage tileInfo = tileInfos.get(t);
                        PageSet.Tile tile = new PageSet.Tile();
                        tiles[t] = tile;
                        // Tile files live in the same directory as the image's layout file.
                        tile.setLabel(FileUtils.joinPath(directory, tileInfo.getSrc()));
                        // Ceiling division: a level 1000 wide with 256-wide tiles gives 999 / 256
                        // + 1 = 4 columns. Tiles are numbered row by row, and the spread offset is
                        // halved per level like the sizes.
                        int columns = (levelWidth - 1) / layout.getTileWidth() + 1;
                        int left = t % columns * layout.getTileWidth() + tileOffset / (int) Math.pow(2.0, level.getLevel() - 1);
                        int top = t / columns * layout.getTileHeight();
                        tile.setBounds(left, top,
                                (layout.getTileWidth() + left > pageInfo.getWidth() + tileOffset ? pageInfo.getWidth() + tileOffset - left : layout.getTileWidth()) + left,
                                (layout.getTileHeight() + top > pageInfo.getHeight() ? pageInfo.getHeight() - top : layout.getTileHeight()) + top);
                    }
                    PageSet.Tile[] existing = page.getTiles();
                    PageSet.Tile[] merged;
                    if (existing != null) {
                        merged = new PageSet.Tile[existing.length + tiles.length];
                        System.arraycopy(existing, 0, merged, 0, existing.length);
                        System.arraycopy(tiles, 0, merged, existing.length, tiles.length);
                    } else {
                        merged = tiles;
                    }
                    page.setTiles(merged);
                }
            }
        }
    }

    /**
     * onAnimationStop fires only when a run was actually in progress. Clearing the timing makes
     * the next run start fresh.
     */
    void stopScrolling() {
        if (lastFrameTime != 0) {
            onAnimationStop();
        }
        removeCallbacks(animationTask);
        frameRemainder = 0;
        lastFrameTime = 0;
    }

    void startZoomAnimation() {
        animationMode = 2;
        startAnimation();
    }

    void startAnimation() {
        // Removing first guarantees at most one pending animation task.
        removeCallbacks(animationTask);
        post(animationTask);
    }

    /**
     * Converts view coordinates to page coordinates through the integer scroll and the total
     * scale. With withOffset in single-page mode the image's spread offset is added, so the result
     * is comparable with stored note rectangles.
     */
    Point toScreenPoint(float x, float y, boolean withOffset) {
        Point point = new Point();
        float fineScale = getFineScale();
        point.x = DensityUtils.toContentCoordinate(x, getScrollPositionX(), fineScale);
        point.y = DensityUtils.toContentCoordinate(y, getScrollPositionY(), fineScale);
        if (withOffset && !isSpread) {
            point.offset(offsetX, offsetY);
        }
        return point;
    }

    /**
     * Works in place on the argument and also returns it. Content narrower than the view is placed
     * by scaleType. Example: scaled width 600 in a 1000-wide view gives x = -200 for FIT_CENTER, 0
     * for FIT_START and -400 for FIT_END; other types leave x alone. Wider content is clamped to
     * 0..(scaled - view). Vertically, smaller content is always centred.
     */
    protected PointF clampScroll(PointF point) {
        int width = viewRect.width();
        int height = viewRect.height();
        float fineScale = getFineScale();
        int scaledWidth = Math.round(pageRect.width() * fineScale);
        int scaledHeight = Math.round(pageRect.height() * fineScale);
        if (scaledWidth <= width) {
            if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                point.x = (scaledWidth - width) / 2;
            } else if (scaleType == ImageView.ScaleType.FIT_START) {
                point.x = 0.0f;
            } else if (scaleType == ImageView.ScaleType.FIT_END) {
                point.x = scaledWidth - width;
            }
        } else if (!(point.x <= 0.0f)) {
            float maxX = scaledWidth - width;
            if (point.x > maxX) {
                point.x = maxX;
            }
        } else {
            point.x = 0.0f;
        }
        if (scaledHeight <= height) {
            point.y = (scaledHeight - height) / 2;
        } else if (point.y <= 0.0f) {
            point.y = 0.0f;
        } else {
            float maxY = scaledHeight - height;
            if (point.y > maxY) {
                point.y = maxY;
            }
        }
        return point;
    }

    protected abstract void onLoadError(int status);

    protected void onDrawOverlay(Canvas canvas) {
    }

    void transformRect(Rect src, Rect dst) {
        // Maps a page-space rect to view pixels with the total scale and integer scroll.
        // Annotation drawing passes the same Rect as both arguments.
        DisplayUtils.scaleRect(src, dst, getFineScale(), getScrollPositionX(), getScrollPositionY());
    }

    void transformRectF(RectF rectF, Rect rect) {
        DisplayUtils.scaleRect(rectF, rect, getFineScale(), getScrollPositionX(), getScrollPositionY());
    }

    /**
     * A new touch halts any fling or zoom and selects inertial mode, so the next animation starts
     * from zero velocity.
     */
    protected void onGestureStart(MotionEvent e) {
        gestureStarted = false;
        animationMode = 1;
        touchAction = 0;
        velocity.set(0.0f, 0.0f);
        stopScrolling();
    }

    protected abstract void onScrollStateChanged(boolean busy);

    public void hideAssets(int duration) {
    }

    /**
     * Must run before fit-based values are used. It also resets fineScale to the page's own fit,
     * replacing any value computed from a combined bitmap.
     */
    protected void setViewRect(Rect rect) {
        viewRect.set(rect);
        fineCache.fineScale = fitScale(pageRect.width(), pageRect.height());
    }

    boolean isInPage(int x, int y) {
        return isInRect(0, 0, pageRect.width(), pageRect.height(), x, y);
    }

    protected boolean onGestureEnd(MotionEvent e) {
        boolean handled = true;
        // A recorded touch action restarts the animation for inertia; scrolling (2) and swiping
        // (3) report false. With no action, an active zoom calls onAnimationEnd2. touchAction is
        // always cleared.
        if (touchAction != 0) {
            if (touchAction == 2 || touchAction == 3) {
                handled = false;
            }
            startAnimation();
        } else if (animationMode == 2) {
            onAnimationEnd2();
        } else {
            handled = false;
        }
        touchAction = 0;
        return handled;
    }

    float scaleForLevel(int level) {
        // Each pyramid index doubles the factor. Example: scale 1.5, fit 0.5 and index 2 give 1.5
        // * 0.5 * 4 = 3.
        return currentScale * fineCache.fineScale * (int) Math.pow(2.0, level);
    }

    float fitScale(int width, int height) {
        // Takes the smaller of the width and height factors, with the view reduced by the margin
        // on both sides, so the whole page fits.
        return Math.min(DensityUtils.scaleFactor(width, viewRect.width() - getViewMargin() * 2),
                DensityUtils.scaleFactor(height, viewRect.height() - getViewMargin() * 2));
    }

    protected void onAnimationEnd2() {
    }

    protected boolean dispatchTouch(MotionEvent event) {
        // Forwards to this page view's own touch handling. AnnotationView uses it when it is not
        // editable.
        return onTouchEvent(event);
    }

    protected void onAnimationStop() {
    }

    protected abstract void onTilesReady();

    protected void onPageReset() {
    }

    float getCurrentScale() {
        return currentScale;
    }

    float getFineScale() {
        return currentScale * fineCache.fineScale;
    }

    public int getIndex() {
        return index;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    int getScrollPositionX() {
        return (int) scrollPosition.x;
    }

    int getScrollPositionY() {
        return (int) scrollPosition.y;
    }

    String getStringAction() {
        // Readable names for the touchAction codes; unknown values fall back to the number itself.
        switch (touchAction) {
            case 0:
                return "TOUCH_ACTION_NONE";
            case 1:
                return "TOUCH_ACTION_PINCHING";
            case 2:
                return "TOUCH_ACTION_SCROLLING";
            case 3:
                return "TOUCH_ACTION_SWIPING";
            case 4:
                return "TOUCH_ACTION_FLING";
            default:
                return String.valueOf(touchAction);
        }
    }

    float getThumbnailScale() {
        // The thumbnail's own fit scale times the user zoom makes a small thumbnail cover the same
        // area as the full page.
        return currentScale * thumbCache.thumbScale;
    }

    protected int getViewMargin() {
        return 0;
    }

    float getZoomScale() {
        // Averages the width and height factors between view and page.
        return (DensityUtils.scaleFactor(viewRect.width(), pageRect.width())
                + DensityUtils.scaleFactor(viewRect.height(), pageRect.height())) / 2.0f;
    }

    public void onAnimationFrame() {
    }

    protected void onOverlaysBuilt() {
    }

    static class PageScaleInfo {
        public final int pageIndex;
        public final ImageView.ScaleType defaultScaleType;

        /**
         * In single-page mode on a page with several images, the image at x ≤ 0 (or a missing one)
         * gets FIT_END and any other image gets FIT_START. Through clampScroll, the first is
         * aligned to the view's right edge and the others to its left edge. Every other case uses
         * FIT_CENTER.
         */
        PageScaleInfo(int displayIndex, boolean useDouble, int targetIndex) {
            pageIndex = targetIndex;
            LibraryManager library = LibraryManager.getInstance();
            int pageId = library.getBookSession().getPageNumberFor(displayIndex, useDouble);
            ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
            if (!useDouble) {
                ArrayList<BookLayout.Page.Canvas2.Image> pageInfos = library.getBookSession().getEntriesOf(pageId);
                if (pageInfos != null && pageInfos.size() > 1) {
                    BookLayout.Page.Canvas2.Image pageInfo = library.getBookSession().getEntry(displayIndex);
                    scaleType = (pageInfo == null || pageInfo.getX() <= 0) ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START;
                }
            }
            defaultScaleType = scaleType;
        }
    }

    protected final class OverlayView extends View {
        /**
         * Laid-out text lines per overlay, filled by BalloonTextLayout.layoutText and read when
         * drawing.
         */
        private final Map<ElementInfo, List<BalloonTextLayout.TextLine>> overlayMap = new HashMap<>();

        private final Runnable redrawTask = new Runnable() {
            @Override
            public void run() {
                // Requests each displayable overlay's default source item with code 30000. Until
                // buildOverlays has run, it retries every second.
                if (overlays != null) {
                    refreshOverlays();
                } else {
                    removeCallbacks(redrawTask);
                    postDelayed(redrawTask, 1000L);
                }
            }
        };

        private final Callbacks.OnTextSelectedListener overlayListener = new Callbacks.OnTextSelectedListener() {
            @Override
            public void onTextSelected(String itemId, int accessTime, int downloadState) {
                // Successful downloads coalesce into one pending invalidateTask, so a burst of
                // results triggers a single re-layout.
                if (downloadState == 0) {
                    removeCallbacks(invalidateTask);
                    post(invalidateTask);
                }
            }
        };

        private final Runnable invalidateTask = new Runnable() {
            @Override
            public void run() {
                updateOverlays();
            }
        };

        public OverlayView(Context context) {
            super(context);
        }

        private void refreshOverlays() {
            if (overlays != null) {
                for (ElementInfo overlay : overlays) {
                    if (overlay != null && BalloonTextLayout.isDisplayable(overlay)) {
                        ContentsData.Section.Item sourceItem = library.getBookSession().getDefaultEntry(overlay.getAssetId());
                        if (sourceItem != null) {
                            library.downloadFile(sourceItem.getId(), 30000, overlayListener);
                        }
                    }
                }
            }
        }

        public void scheduleRedraw() {
            removeCallbacks(redrawTask);
            postDelayed(redrawTask, 1000L);
        }

        public void stopListening() {
            removeCallbacks(redrawTask);
            library.unregisterListener(overlayListener);
        }

        /**
         * Text is laid out with the current density and font scale; postInvalidate lets the redraw
         * be requested from any thread.
         */
        protected void updateOverlays() {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Configuration config = getResources().getConfiguration();
            BalloonTextLayout.layoutText(metrics.density, config.fontScale, overlayMap, BasePageView.this);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The preference is a percentage; 60 gives 60 * 255 / 100 = 153.
            int alpha = library.getViewerPreferences().getFloatAlpha() * 255 / 100;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Configuration config = getResources().getConfiguration();
            BalloonTextLayout.drawBalloonText(canvas, metrics.density, config.fontScale, BasePageView.this, overlayMap, alpha);
            // Balloon text is drawn first, then the page's overlay hook, with scroll bars on top.
            // This needs tileView to be assigned.
            BasePageView.this.onDrawOverlay(canvas);
            BasePageView.this.tileView.drawScrollBars(canvas);
        }
    }

    protected class AnnotationView extends RelativeLayout {
        protected final Paint paint = new Paint();
        protected final Rect tempRect = new Rect();
        protected Rect bitmapSrc = null;
        protected Rect bitmapDst = null;
        protected Path strokePath = null;
        protected CornerPathEffect pathEffect = null;
        protected Sheet annotationPage = null;
        protected List<InputData> annotationList = null;
        protected InputData focusedAnnotation = null;
        protected NoteInputData selectedAnnotation = null;
        // 11: move, 12: resize, 13: edit text, 14: minimize, 15: maximize.
        protected int editMode = 0;
        /**
         * The pointer position and note rectangle at touch down, in page coordinates. Move and
         * resize compute from these rather than from accumulated deltas.
         */
        protected Point dragStart = null;
        protected Rect dragRect = null;
        protected boolean modified = false;
        private final boolean editable;
        private final GestureDetector gestureDetector;

        public AnnotationView(Context context, boolean interactive) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            // Sets the outer view's shared annotation session, which other annotation code then
            // relies on.
            annotations = AnnotationSession.getInstance();
            editable = interactive;
            gestureDetector = new GestureDetector(getContext(), new AnnotationGestureHandler());
        }

        protected void clearSelection() {
            // Dropping the cached sheet makes the next draw or touch reload it from the session.
            annotationPage = null;
            annotationList = null;
            focusedAnnotation = null;
            selectedAnnotation = null;
            dragStart = null;
            dragRect = null;
        }

        /**
         * Text, date and stacking order change only when the text differs. The sheet is saved and
         * callback items cleared in either case.
         */
        protected void updateAnnotationText(int noteId, String updated) {
            Sheet page = annotations.getEntry(getContext(), pageKey);
            if (page != null) {
                NoteInputData currentNote = page.findNote(noteId);
                if (currentNote != null) {
                    if (!updated.equals(currentNote.getText())) {
                        currentNote.setText(updated);
                        currentNote.setTitleDate(new Date());
                        page.bringToFront(currentNote.getInputId());
                    }
                    saveAnnotationPage(page);
                    if (callback != null) {
                        callback.clearItems();
                    }
                }
            }
        }

        protected void moveSelection(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Action 1 is ACTION_UP and 2 is ACTION_MOVE. Releasing saves the moved note and
                // leaves edit mode.
                case 1:
                    if ((selectedAnnotation != null) && (annotationPage != null)) {
                        saveAnnotationPage(annotationPage);
                        invalidate();
                    }
                    endEdit();
                    break;

                case 2:
                    if (selectedAnnotation != null) {
                        Point pt = toScreenPoint(event.getX(), event.getY(), true);
                        int selectionWidth = dragRect.width();
                        int selectionHeight = dragRect.height();
                        // New position = original rect + pointer delta, kept between 0 and the
                        // page size minus the note size. Example: left 100, start x 300, now 250
                        // gives left 50; with page width 1000 and note width 400, left cannot
                        // exceed 600.
                        int offsetX = (dragRect.left + pt.x) - dragStart.x;
                        int offsetY = (dragRect.top + pt.y) - dragStart.y;
                        int left = Math.max(offsetX, 0);
                        int top = Math.max(offsetY, 0);
                        int newLeft = Math.min(left, pageWidth - selectionWidth);
                        int newTop = Math.min(top, pageHeight - selectionHeight);
                        selectedAnnotation.setDrawRect(newLeft, newTop, selectionWidth + newLeft, selectionHeight + newTop);
                        invalidate();
                    }
                    break;

                default:
                    break;
            }
        }

        protected void saveAnnotationPage(Sheet page) {
            // Each edit is written through to the session and persisted immediately.
            library.setSecondaryFlag(true);
            annotations.putEntry(page);
            annotations.save(getContext());
        }

        protected boolean drawPathAnnotation(Canvas canvas, InputData input, float scale) {
            ArrayList<Point> points = input.getPoints();
            ArrayList<Boolean> eraser = input.getErasedFlags();

            // Fewer than two points draws nothing. Every path returns false, so onDraw never stops
            // early.
            if (points.size() <= 1) {
                return false;
            }
            paint.reset();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            if (pathEffect == null) {
                pathEffect = new CornerPathEffect(20f);
            }
            paint.setPathEffect(pathEffect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(input.getColor());
            // Stroke width follows the zoom, so lines keep their page-relative thickness.
            paint.setStrokeWidth(input.getStroke() * scale);
            if (strokePath == null) {
                strokePath = new Path();
            }
            strokePath.reset();
            boolean first = true;
            for (int i = 0; i < points.size() - 1; i++) {
                // An eraser flag at a point ends the current stroke: what has accumulated is drawn
                // and a new subpath begins at the next segment.
                if (eraser.get(i)) {
                    canvas.drawPath(strokePath, paint);
                    strokePath.reset();
                    first = true;
                } else {
                    Point p1 = points.get(i);
                    Point p2 = points.get(i + 1);
                    // Both segment endpoints are packed into one Rect as left/top and
                    // right/bottom, so one offset and one transformRect call map both.
                    tempRect.set(p1.x, p1.y, p2.x, p2.y);
                    tempRect.offset(-offsetX, -offsetY);
                    transformRect(tempRect, tempRect);
                    if (first) {
                        strokePath.moveTo(tempRect.left, tempRect.top);
                        first = false;
                    }
                    strokePath.lineTo(tempRect.right, tempRect.bottom);
                }
            }
            canvas.drawPath(strokePath, paint);
            return false;
        }

        protected void endEdit() {
            // Clears all drag state, notifies the callback and lets the page react through
            // onPageReset.
            editMode = 0;
            selectedAnnotation = null;
            dragStart = null;
            dragRect = null;
            if (callback != null) {
                callback.clearItems();
            }
            onPageReset();
        }

        protected void drawNoteAnnotation(Canvas canvas, InputData input, float scale) {
            if (bitmapSrc == null) {
                bitmapSrc = new Rect();
            }
            if (bitmapDst == null) {
                bitmapDst = new Rect();
            }
            // Minimized notes draw only their icon at the note's top-left corner, scaled with the
            // page, and the icon bitmap is recycled after drawing.
            if (annotations.isFlagEnabled(input.getInputId())) {
                Bitmap bitmap = input.getIconBitmap(getContext());
                if (bitmap == null) {
                    return;
                }
                tempRect.set(input.getDrawRect().left, input.getDrawRect().top, input.getDrawRect().left + bitmap.getWidth(), input.getDrawRect().top + bitmap.getHeight());
                tempRect.offset(-offsetX, -offsetY);
                transformRect(tempRect, tempRect);
                bitmapSrc.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                bitmapDst.set(tempRect.left, tempRect.top, tempRect.left + (int) (bitmap.getWidth() * scale), tempRect.top + (int) (bitmap.getHeight() * scale));
                canvas.drawBitmap(bitmap, bitmapSrc, bitmapDst, null);
                bitmap.recycle();
                return;
            }
            tempRect.set(input.getDrawRect().left, input.getDrawRect().top, input.getDrawRect().right, input.getDrawRect().bottom);
            tempRect.offset(-offsetX, -offsetY);
            transformRect(tempRect, tempRect);
            Drawable drawable = ContextCompat.getDrawable(getContext(), input.getFrameColorRes());
            drawable.setBounds(tempRect);
            drawable.draw(canvas);
            // Text sizes follow the ratio of on-screen width to page width. A 400-unit note drawn
            // 600 px wide gives 1.5, so the title text is 30 px and the body text 60 px.
            double titleRate = ((float) tempRect.right - tempRect.left) / ((float) input.getDrawRect().right - input.getDrawRect().left);
            int textSize = (int) (titleRate * 20.0);
            String fullDateText = input.getDateText(getContext());
            paint.reset();
            paint.setTextSize(textSize);
            paint.setColor(Color.WHITE);
            int maxTextWidth = (tempRect.right - tempRect.left) - (textSize + 4);
            Drawable drawable2 = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_frame_title);
            // The title bar is textSize + 25 tall. The date is cut to fit 100 px less than the
            // text width, leaving room for the minimize button at the right.
            drawable2.setBounds(tempRect.left, tempRect.top, tempRect.right, tempRect.top + (textSize + 25));
            drawable2.draw(canvas);
            canvas.drawText(fullDateText.substring(0, paint.breakText(fullDateText, true, maxTextWidth - 100, null)), tempRect.left + 5, tempRect.top + (textSize + 5), paint);
            Bitmap bitmap2 = BasePageView.decodeBitmap(getResources(), R.drawable.mrsw_edit_note_minimize);
            bitmapSrc.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
            bitmapDst.set((tempRect.right - (textSize + 40)), tempRect.top, (tempRect.right - 20), tempRect.top + (textSize + 20));
            canvas.drawBitmap(bitmap2, bitmapSrc, bitmapDst, null);
            int offset = DensityUtils.dpToPx(getContext(), 4);
            Bitmap edgeImage = BasePageView.decodeBitmap(getResources(), R.drawable.mrsw_edit_frame_edge);
            paint.reset();
            paint.setColorFilter(ColorHelper.createGreyColorFilter(getContext()));
            bitmapSrc.set(0, 0, edgeImage.getWidth(), edgeImage.getHeight());
            // A grey-filtered resize handle sits in the bottom-right corner, inset by 4 dp.
            bitmapDst.set((tempRect.right - ((int) ((edgeImage.getWidth() * scale) + offset))), (tempRect.bottom - ((int) ((edgeImage.getWidth() * scale) + offset))), (tempRect.right - offset), (tempRect.bottom - offset));
            canvas.drawBitmap(edgeImage, bitmapSrc, bitmapDst, paint);
            double noteRate = ((float) tempRect.right - tempRect.left) / ((float) input.getDrawRect().right - input.getDrawRect().left);
            int noteTextSize = (int) (noteRate * 40.0);
            String noteText = input.getText();
            paint.reset();
            paint.setTextSize(noteTextSize);
            paint.setColor(Color.BLACK);
            int lineOffset = noteTextSize;
            int position = 0;
            boolean afterBreak = false;
            int breakLen = Integer.MAX_VALUE;
            // Each pass draws one wrapped line below the title bar, until the text runs out
            // (breakText returns 0) or the next line would reach within 40 px of the bottom.
            while (breakLen != 0 && (tempRect.top + lineOffset) + noteTextSize <= tempRect.bottom - 40) {
                String noteTail = noteText.substring(position);
                breakLen = paint.breakText(noteTail, true, maxTextWidth, null);
                int newLine = noteTail.indexOf("\n");
                // A leading line break is skipped; a second one in a row adds an empty line. For
                // "a\n\nb", "b" lands two lines below "a".
                if (newLine == 0) {
                    position++;
                    // A second consecutive line break leaves an empty line.
                    if (afterBreak) {
                        lineOffset += noteTextSize;
                        continue;
                    }
                    afterBreak = true;
                    continue;
                }
                // Lines are cut at the first line break when it comes before the width limit.
                if (newLine > 0 && breakLen > newLine) {
                    breakLen = newLine;
                }
                if (breakLen != 0) {
                    int end = position + breakLen;
                    String segment = noteText.substring(position, end);
                    int segmentPos = 0;
                    while (true) {
                        int length = segment.length();
                        if (segmentPos <= length) {
                            String line = segment.substring(segmentPos, length);
                            int lineBreak = line.indexOf("\n");
                            if (lineBreak == 0) {
                                if ((tempRect.top + lineOffset) + noteTextSize <= tempRect.bottom - 40) {
                                    segmentPos++;
                                    continue;
                                }
                            } else {
                                if (lineBreak >= 0) {
                                    line = line.substring(0, lineBreak);
                                }
                                if (line.length() != 0) {
                                    canvas.drawText(line, tempRect.left + 10, tempRect.top + lineOffset + (textSize + 15), paint);
                                    lineOffset += noteTextSize;
                                    if ((tempRect.top + lineOffset) + noteTextSize <= tempRect.bottom - 40 && lineBreak >= 0) {
                                        segmentPos += lineBreak;
                                        continue;
                                    }
                                }
                            }
                        }
                        position = end;
                        break;
                    }
                }
                afterBreak = false;
            }
        }

        protected void resizeSelection(MotionEvent event) {
            switch (event.getActionMasked()) {
                // Releasing saves the resized note and leaves edit mode.
                case MotionEvent.ACTION_UP:
                    if ((selectedAnnotation != null) && (annotationPage != null)) {
                        saveAnnotationPage(annotationPage);
                        invalidate();
                    }
                    endEdit();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (selectedAnnotation != null) {
                        Point pt = toScreenPoint(event.getX(), event.getY(), true);
                        // The top-left stays fixed. Size = original + delta, at least 400 units
                        // and at most up to the page edge. Example: 500 wide with delta -200 gives
                        // 300, which is raised to 400; with left 100 on an 800-wide page, the
                        // width is capped at 700.
                        int targetWidth = dragRect.width() + pt.x - dragStart.x;
                        int targetHeight = dragRect.height() + pt.y - dragStart.y;
                        int newWidth = Math.max(targetWidth, 400);
                        int newHeight = Math.max(targetHeight, 400);
                        newWidth = Math.min(newWidth, pageWidth - dragRect.left);
                        newHeight = Math.min(newHeight, pageHeight - dragRect.top);
                        selectedAnnotation.setDrawRect(dragRect.left, dragRect.top, dragRect.left + newWidth, dragRect.top + newHeight);
                        invalidate();
                    }
                    break;

                default:
                    break;
            }
        }

        protected void drawLineAnnotation(Canvas canvas, InputData input, float scale) {
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(input.getColor());
            paint.setStrokeWidth(input.getStroke() * scale);
            Point startPt = input.getStartPoint();
            Point endPt = input.getEndPoint();
            tempRect.set(startPt.x, startPt.y, endPt.x, endPt.y);
            // The offset comes from the entry at this index, the same source the constructor uses
            // for offsetX and offsetY.
            if (!isSpread) {
                BookLayout.Page.Canvas2.Image info2 = library.getBookSession().getEntry(index);
                if (info2 != null) {
                    tempRect.offset(-info2.getX(), -info2.getY());
                }
            }
            transformRect(tempRect, tempRect);
            canvas.drawLine(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getFineScale();
            // Clips to the page's on-screen area, so annotations beyond the page are not drawn.
            tempRect.set(0, 0, Math.round(pageRect.width() * scale), Math.round(pageRect.height() * scale));
            tempRect.offset(-getScrollPositionX(), -getScrollPositionY());
            canvas.save();
            canvas.clipRect(tempRect);
            if (annotationPage == null) {
                annotationPage = annotations.getEntry(getContext(), pageKey);
            }
            if (annotationList == null) {
                annotationList = new ArrayList<>();
            } else {
                // The list is rebuilt from the sheet on every draw. List order is drawing order,
                // so later items appear on top.
                annotationList.clear();
            }
            annotationList.addAll(annotationPage.getInputs());
            if (focusedAnnotation != null) {
                // A focused pen annotation is moved to the front and drawn first. With nothing
                // focused and a non-pen first item, a blank PenInputData is inserted at the front.
                if ((focusedAnnotation.getType() == 1) && annotationList.contains(focusedAnnotation)) {
                    annotationList.remove(focusedAnnotation);
                    annotationList.add(0, focusedAnnotation);
                }
            } else if ((annotationList.size() > 0) && (annotationList.get(0).getType() != 1)) {
                PenInputData blankPen = new PenInputData(getContext());
                annotationList.add(0, blankPen);
            }

            for (InputData input : annotationList) {
                boolean stop = false;
                switch (input.getType()) {
                    case 1:
                        stop = drawPathAnnotation(canvas, input, scale);
                        break;

                    case 2:
                        drawNoteAnnotation(canvas, input, scale);
                        break;

                    case 3:
                        drawLineAnnotation(canvas, input, scale);
                        break;

                    default:
                        break;
                }
                if (stop) {
                    break;
                }
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int i = event.getActionMasked();
            // Action 0 (down) and 1 (up) always reset or finish the page's gesture state, whether
            // or not editing is enabled.
            if (i == 0) {
                onGestureStart(event);
            }
            if (1 == i) {
                onGestureEnd(event);
            }
            if (editable) {
                if (i == 0) {
                    if (annotationPage == null) {
                        annotationPage = annotations.getEntry(getContext(), pageKey);
                    }

                    if (annotationPage != null) {
                        ArrayList<NoteInputData> noteList = annotationPage.getNotes();
                        // Notes are hit-tested only in annotation modes 0 and 2, from last to
                        // first, so the topmost note wins.
                        if ((annotations.getMode() == 0) || (annotations.getMode() == 2)) {
                            Point pt = toScreenPoint(event.getX(), event.getY(), true);
                            for (int n = noteList.size() - 1; n >= 0; n--) {
                                NoteInputData note = noteList.get(n);
                                int section = note.hitTest(pt.x, pt.y, currentScale);
                                if (section != -1) {
                                    selectedAnnotation = note;
                                    // Hit sections map to edit modes: 1 move, 2 edit text, 3
                                    // resize, 5 minimize, 10 maximize. Move and resize record the
                                    // start state, then raise and save the note at once.
                                    switch (section) {
                                        case 1:
                                            editMode = 11;
                                            dragStart = new Point(pt.x, pt.y);
                                            dragRect = new Rect(selectedAnnotation.getDrawRect());
                                            annotationPage.bringToFront(selectedAnnotation.getInputId());
                                            saveAnnotationPage(annotationPage);
                                            break;
                                        case 2:
                                            editMode = 13;
                                            break;
                                        case 3:
                                            editMode = 12;
                                            dragStart = new Point(pt.x, pt.y);
                                            dragRect = new Rect(selectedAnnotation.getDrawRect());
                                            annotationPage.bringToFront(selectedAnnotation.getInputId());
                                            saveAnnotationPage(annotationPage);
                                            break;
                                        case 5:
                                            editMode = 14;
                                            break;
                                        case 10:
                                            editMode = 15;
                                            break;
                                        default:
                                            break;
                                    }
                                    invalidate();
                                    break;
                                }
                            }
                        }
                    }
                }
                if (editMode == 0) {
                    // Without an edit mode the touch is not consumed, even though a note may have
                    // been selected.
                    return false;
                }
                // The detector sees the event before the switch, so a tap-up reaches onSingleTapUp
                // while selectedAnnotation is still set. The default branch then ends editing.
                gestureDetector.onTouchEvent(event);
                switch (editMode) {
                    case 11:
                        moveSelection(event);
                        break;

                    case 12:
                        resizeSelection(event);
                        break;

                    default:
                        if (i == 1) {
                            endEdit();
                        }
                        break;
                }
                return true;
            }
            // Non-editable views pass every touch to the page and always consume it.
            dispatchTouch(event);
            return true;
        }

        private class AnnotationGestureHandler implements GestureDetector.OnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (selectedAnnotation != null) {
                    int flagEnable;
                    switch (editMode) {
                        // Edit-text taps hand the note's id and text to the callback; mode 14
                        // minimizes and 15 restores. Toggling also raises and saves the note.
                        case 13:
                            if (callback != null) {
                                callback.setItemTag(selectedAnnotation.getInputId(), selectedAnnotation.getText());
                            }
                            return false;

                        case 14:
                            flagEnable = 1;
                            annotations.setFlagEnabled(selectedAnnotation.getInputId(), flagEnable != 0);
                            break;

                        case 15:
                            flagEnable = 0;
                            annotations.setFlagEnabled(selectedAnnotation.getInputId(), flagEnable != 0);
                            break;

                        default:
                            return false;
                    }
                    annotationPage.bringToFront(selectedAnnotation.getInputId());
                    saveAnnotationPage(annotationPage);
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent arg0) {
            }

            @Override
            public boolean onDown(MotionEvent arg0) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }
        }
    }

    final class TileView extends View {
        private final Paint paint = new Paint();
        private final Rect srcRect = new Rect();
        private final RectF destRect = new RectF();
        private final RectF barRect = new RectF();
        /**
         * fadeCounter and barAlpha drive the scroll-bar fade through stepFade.
         */
        private int fadeCounter = 0;
        private int barAlpha = 0;
        /**
         * Decode requests shared by UI callbacks and the loader thread, guarded by its own lock.
         */
        private final LinkedList<TileRequest> loadQueue = new LinkedList<>();

        private final Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                if (fineCache == null || fineCache.tileSet == null || fineCache.tileSet.getPages() == null) {
                    return;
                }
                // The tile set is locked because the loader thread and drawing read the same
                // tiles.
                synchronized (fineCache.tileSet) {
                    // Drops a pending delayed refresh, since this run covers it.
                    removeCallbacks(refreshTask);
                    // Find current level.
                    int level = 0;
                    float scale = currentScale;
                    // Picks the pyramid index that brings the zoom to at least 0.8. Example: 0.3
                    // becomes 0.6, then 1.2, giving index 2, clamped to the levels that exist.
                    while (scale < 0.8f) {
                        scale *= 2.0f;
                        level++;
                    }
                    if (level > fineCache.tileSet.getPages().length - 1) {
                        level = fineCache.tileSet.getPages().length - 1;
                    }
                    if (level < 0) {
                        level = 0;
                    }

                    fineCache.level = level;
                    scale = scaleForLevel(level);
                    // Calculate view coordinates.
                    PointF scroll = clampScroll(scrollPosition);
                    int scrollX = Math.round(scroll.x);
                    int scrollY = Math.round(scroll.y);
                    Rect tileRect = new Rect();
                    // A local copy of the viewport shifted by the scroll, so tiles are tested in
                    // scaled content pixels.
                    Rect viewRect = new Rect(BasePageView.this.viewRect);
                    viewRect.offset(scrollX, scrollY);
                    // Check each tile on the current level for cancellation and loading.
                    PageSet.Page page = fineCache.tileSet.getPage(level);
                    for (int i = 0; i < page.getTiles().length; i++) {
                        PageSet.Tile tile = page.getTiles()[i];
                        tileRect.set(Math.round(tile.getBounds().left * scale), Math.round(tile.getBounds().top * scale), Math.round(tile.getBounds().right * scale), Math.round(tile.getBounds().bottom * scale));
                        if (Rect.intersects(viewRect, tileRect)) {
                            // Visible tiles marked 2 (off screen) return to 0, off-screen tiles
                            // become 2, and tiles at 0 are requested, which sets them to 1.
                            if (tile.getSourceIndex() == 2) {
                                tile.setSourceIndex(0);
                            }
                        } else {
                            tile.setSourceIndex(2);
                        }
                        if (tile.getSourceIndex() == 0) {
                            requestTile(level, i);
                        }
                    }

                    scheduleFade();
                }
            }
        };

        private final Runnable fadeTask = new Runnable() {
            @Override
            public void run() {
                if (fineCache == null || fineCache.tileSet == null || fineCache.tileSet.getPages() == null) {
                    return;
                }
                synchronized (fineCache.tileSet) {
                    boolean updated = false;
                    for (int level = 0; level <= (fineCache.tileSet.getPages().length - 1); level++) {
                        PageSet.Page page = fineCache.tileSet.getPage(level);
                        for (int i = 0; i < page.getTiles().length; i++) {
                            PageSet.Tile tile = page.getTiles()[i];

                            if (tile.getBitmap() != null) {
                                if (tile.getSourceIndex() == 1) {
                                    if (tile.getTargetIndex() < 255) {
                                        // Tiles at 1 that have a bitmap fade in by 141 per 50 ms
                                        // pass: 0, 141, then 255.
                                        tile.advanceTargetIndex(141);
                                        if (tile.getTargetIndex() >= 255) {
                                            tile.setTargetIndex(255);
                                        }
                                        updated = true;
                                    }
                                    continue;
                                }

                                // Other tiles fade out by 70 per pass, or drop to 0 at once when
                                // off screen (2). A tile at 255 takes four passes (185, 115, 45,
                                // below zero) before its bitmap is recycled and cleared.
                                if (tile.getTargetIndex() > 0) {
                                    if (tile.getSourceIndex() == 2) {
                                        tile.setTargetIndex(0);
                                    } else {
                                        tile.advanceTargetIndex(-70);
                                    }
                                    updated = true;
                                }

                                if (tile.getTargetIndex() <= 0) {
                                    tile.setTargetIndex(0);
                                    tile.getBitmap().recycle();
                                    tile.setBitmap(null);
                                }
                            }
                        }
                    }

                    // The task repeats every 50 ms while any tile is still changing.
                    if (updated) {
                        invalidate();
                        postDelayed(fadeTask, 50L);
                    }
                }
            }
        };

        private Thread loaderThread = null;

        private final Runnable loaderTask = new Runnable() {
            @Override
            public void run() {
                // Peeks at the first request and removes it only after processing. Once the queue
                // is empty it clears loaderThread, so the next request starts a new thread.
                while (true) {
                    TileRequest req;
                    synchronized (loadQueue) {
                        if (loadQueue.size() > 0) {
                            req = loadQueue.getFirst();
                        } else {
                            req = null;
                            loaderThread = null;
                        }
                    }

                    if (req == null || fineCache == null || fineCache.tileSet == null || fineCache.tileSet.getPage(req.pageIndex) == null) {
                        return;
                    }
                    PageSet.Tile tile = fineCache.tileSet.getPage(req.pageIndex).getTiles()[req.tileIndex];
                    if (tile == null) {
                        return;
                    }
                    // Decodes only for the current pyramid index while the tile is still at 1. A
                    // failed decode resets it to 0 and requests it again. A stale request returns
                    // the tile to 0 so a later refresh can ask for it again.
                    if (req.pageIndex == fineCache.level && tile.getSourceIndex() == 1) {
                        if (tile.getBitmap() == null) {
                            Bitmap bitmap = BitmapCache.getInstance().loadBitmap(library.resolvePath(tile.getLabel()));
                            if (bitmap != null) {
                                setTileBitmap(req.pageIndex, req.tileIndex, bitmap);
                            } else {
                                tile.setSourceIndex(0);
                                requestTile(req.pageIndex, req.tileIndex);
                            }
                        }
                    } else {
                        synchronized (fineCache.tileSet) {
                            if (tile.getSourceIndex() == 1) {
                                tile.setSourceIndex(0);
                            }
                        }
                    }
                    synchronized (loadQueue) {
                        loadQueue.remove(req);
                    }
                }
            }
        };

        public TileView(Context context) {
            super(context);
        }

        private void requestTile(final int pageIndex, final int tileIndex) {
            if (fineCache == null || fineCache.tileSet == null) {
                return;
            }
            synchronized (fineCache.tileSet) {
                PageSet.Tile tile = fineCache.tileSet.getPage(pageIndex).getTiles()[tileIndex];
                // Tiles already at 1 are skipped, so each tile has at most one download
                // outstanding.
                if (tile.getSourceIndex() == 1) {
                    return;
                }

                tile.setSourceIndex(1);
                // A successful download queues a decode request and starts the loader thread if it
                // is new. The access time is stored in the request.
                library.downloadFile(tile.getLabel(), 20000, new Callbacks.OnTextSelectedListener() {
                    @Override
                    public void onTextSelected(String filePath, int accessTime, int downloadState) {
                        if (downloadState == 0) {
                            synchronized (loadQueue) {
                                TileRequest req = new TileRequest(pageIndex, tileIndex, accessTime);
                                loadQueue.add(req);
                                if (loaderThread == null) {
                                    loaderThread = new Thread(loaderTask);
                                }
                                synchronized (loaderThread) {
                                    if (loaderThread.getState() == Thread.State.NEW) {
                                        loaderThread.start();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * On every other pyramid index, tiles whose bounds intersect the base tile's bounds return
         * to 0. Those with bitmaps then fade out and are recycled in fadeTask.
         */
        private void updateNeighbors(int pageIndex, int tileIndex) {
            if (fineCache == null || fineCache.tileSet == null) {
                return;
            }
            synchronized (fineCache.tileSet) {
                PageSet.Tile baseTile = fineCache.tileSet.getPage(pageIndex).getTiles()[tileIndex];
                for (int i = pageIndex + 1; i < fineCache.tileSet.getPages().length; i++) {
                    PageSet.Page page = fineCache.tileSet.getPage(i);
                    if (page != null) {
                        PageSet.Tile[] tiles = page.getTiles();
                        if (tiles != null) {
                            for (int n = 0; n < tiles.length; n++) {
                                PageSet.Tile neighbor = tiles[n];
                                if (neighbor != null && Rect.intersects(baseTile.getBounds(), neighbor.getBounds())) {
                                    neighbor.setSourceIndex(0);
                                }
                            }
                        }
                    }
                }

                for (int i = pageIndex - 1; i >= 0; i--) {
                    PageSet.Page page = fineCache.tileSet.getPage(i);
                    if (page != null) {
                        PageSet.Tile[] tiles = page.getTiles();
                        if (tiles != null) {
                            for (int n = 0; n < tiles.length; n++) {
                                PageSet.Tile neighbor = tiles[n];
                                if (neighbor != null && Rect.intersects(baseTile.getBounds(), neighbor.getBounds())) {
                                    neighbor.setSourceIndex(0);
                                }
                            }
                        }
                    }
                }
            }
        }

        private void scheduleFade() {
            removeCallbacks(fadeTask);
            post(fadeTask);
        }

        protected void scheduleRefresh() {
            post(refreshTask);
        }

        /**
         * Called from the loader thread. The new bitmap starts fully transparent, and fadeTask is
         * reposted to fade it in on the UI thread.
         */
        public void setTileBitmap(int pageIndex, int tileIndex, Bitmap bitmap) {
            removeCallbacks(fadeTask);
            if (fineCache != null && fineCache.tileSet != null && fineCache.tileSet.getPage(pageIndex) != null) {
                PageSet.Tile tile = fineCache.tileSet.getPage(pageIndex).getTiles()[tileIndex];
                if (tile != null) {
                    tile.setBitmap(bitmap);
                    tile.setTargetIndex(0);
                    // Neighbours are reset only for the current pyramid index.
                    if (pageIndex == fineCache.level && tile.getSourceIndex() == 1) {
                        updateNeighbors(pageIndex, tileIndex);
                    }
                }
                post(fadeTask);
            }
        }

        protected void drawScrollBars(Canvas canvas) {
            if (barAlpha > 0) {
                float dpi = getContext().getResources().getDisplayMetrics().density;
                int minLen = (int) (24 * dpi);
                int pad = (int) (4 * dpi);
                int radius = (int) (2 * dpi);
                int strokeWidth = (int) (1 * dpi);
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(strokeWidth);
                // Get view and page sizes.
                float scale = getFineScale();
                int viewWidth = viewRect.width();
                int viewHeight = viewRect.height();
                int pageWidth = Math.round(pageRect.width() * scale);
                int pageHeight = Math.round(pageRect.height() * scale);
                // Draw horizontal scroll bar.
                if (Math.round(pageWidth * 0.95f) > viewWidth) {
                    float rate = scrollPosition.x / (pageWidth - viewWidth);
                    if (rate > 1.0f)
                        rate = 1.0f;
                    else if (rate < 0.0f) {
                        rate = 0.0f;
                    }
                    // Bar length is view² / content, at least 24 dp. Example at density 1: view
                    // 1000, content 2000, scroll 500 gives rate 0.5, a 500 px bar and an offset of
                    // round(0.5 * (1000 - 4 - 500)) = 248.
                    int barWidth = viewWidth * viewWidth / pageWidth;
                    if (barWidth < minLen) {
                        barWidth = minLen;
                    }
                    int barTop = Math.round(rate * (viewWidth - radius * 2 - barWidth));
                    barRect.set(barTop + radius, viewHeight - (pad + strokeWidth * 2), barTop + radius + barWidth, viewHeight - strokeWidth);
                    // Each bar is a dark fill plus a light outline, both at the fading alpha.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(SCROLL_BAR_DARK | (barAlpha << 24));
                    canvas.drawRoundRect(barRect, radius, radius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(SCROLL_BAR_LIGHT | (barAlpha << 24));
                    canvas.drawRoundRect(barRect, radius, radius, paint);
                }
                // Draw vertical scroll bar.
                if (Math.round(pageHeight * 0.95f) > viewHeight) {
                    float rate = scrollPosition.y / (pageHeight - viewHeight);
                    if (rate > 1.0f)
                        rate = 1.0f;
                    else if (rate < 0.0f) {
                        rate = 0.0f;
                    }

                    int barHeight = viewHeight * viewHeight / pageHeight;
                    if (barHeight < minLen) {
                        barHeight = minLen;
                    }

                    int barTop = Math.round(rate * (viewHeight - radius * 2 - barHeight));
                    barRect.set(viewWidth - (pad + strokeWidth * 2), barTop + radius, viewWidth - strokeWidth, barTop + radius + barHeight);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(SCROLL_BAR_DARK | (barAlpha << 24));
                    canvas.drawRoundRect(barRect, radius, radius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(SCROLL_BAR_LIGHT | (barAlpha << 24));
                    canvas.drawRoundRect(barRect, radius, radius, paint);
                }
            }
        }

        protected void scheduleRefreshDelayed() {
            postDelayed(refreshTask, 20L);
        }

        protected void startFadeIn() {
            // 50 keeps the fade-in going for two stepFade calls; startFadeOut's 200 keeps it for
            // five.
            fadeCounter = 50;
        }

        protected void startFadeOut() {
            fadeCounter = 200;
        }

        protected boolean stepFade() {
            // While the counter is positive, each call subtracts 40 and raises alpha by 51,
            // reaching 255 after five calls. After that alpha falls by 51 per call. Returning
            // false, with the counter spent and alpha 0, ends animationTask.
            if (fadeCounter > 0) {
                fadeCounter -= 40;
                if (barAlpha < 255) {
                    barAlpha += 51;
                    if (barAlpha > 255) {
                        barAlpha = 255;
                    }
                }
                return true;
            } else if (barAlpha > 0) {
                barAlpha -= 51;
                if (barAlpha < 0) {
                    barAlpha = 0;
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!ready) {
                return;
            }
            int scrollX = getScrollPositionX();
            int scrollY = getScrollPositionY();
            paint.reset();
            paint.setFilterBitmap(true);

            // The thumbnail is drawn first as a backdrop under tiles or the combined bitmap.
            if (thumbCache != null && thumbCache.thumbnail != null) {
                float scale1 = getThumbnailScale();
                paint.setColor(Color.argb(255, 0, 0, 0));
                srcRect.set(0, 0, thumbCache.thumbnail.getWidth(), thumbCache.thumbnail.getHeight());
                destRect.set(0.0f, 0.0f, Math.round(srcRect.width() * scale1), Math.round(srcRect.height() * scale1));
                destRect.offset(-scrollX, -scrollY);
                canvas.drawBitmap(thumbCache.thumbnail, srcRect, destRect, paint);
            }

            if (tiled) {
                if (fineCache != null && fineCache.tileSet != null && fineCache.tileSet.getPages() != null) {
                    synchronized (fineCache.tileSet) {
                        for (int pageIndex = 0; pageIndex < fineCache.tileSet.getPages().length; pageIndex++) {
                            PageSet.Page page = fineCache.tileSet.getPage(pageIndex);
                            float scale2 = scaleForLevel(pageIndex);
                            for (int i = 0; i < page.getTiles().length; i++) {
                                PageSet.Tile tile = page.getTiles()[i];
                                Bitmap bitmap = tile.getBitmap();
                                if (bitmap != null) {
                                    int alpha;
                                    // Tiles at 0 draw at twice their fade value, capped at 255, so
                                    // fading-out tiles stay opaque longer. Paint alpha sets the
                                    // bitmap's transparency.
                                    if (tile.getSourceIndex() != 0)
                                        alpha = tile.getTargetIndex();
                                    else
                                        alpha = Math.min(tile.getTargetIndex() * 2, 255);

                                    paint.setColor(Color.argb(alpha, 0, 0, 0));
                                    srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                    // The destination size comes from the bitmap's own size,
                                    // scaled for its pyramid index.
                                    destRect.set(Math.round(tile.getBounds().left * scale2), Math.round(tile.getBounds().top * scale2), Math.round((tile.getBounds().left + bitmap.getWidth()) * scale2), Math.round((tile.getBounds().top + bitmap.getHeight()) * scale2));
                                    destRect.offset(-scrollX, -scrollY);
                                    canvas.drawBitmap(bitmap, srcRect, destRect, paint);
                                }
                            }
                        }
                    }
                }
            } else if (fineCache.fullBitmap != null) {
                float scale3 = getFineScale();
                paint.setColor(Color.argb(255, 0, 0, 0));
                srcRect.set(0, 0, fineCache.fullBitmap.getWidth(), fineCache.fullBitmap.getHeight());
                destRect.set(0.0f, 0.0f, Math.round(srcRect.width() * scale3), Math.round(srcRect.height() * scale3));
                destRect.offset(-scrollX, -scrollY);
                canvas.drawBitmap(fineCache.fullBitmap, srcRect, destRect, paint);
            }

            onDrawOverlay(canvas);
            drawScrollBars(canvas);
        }

        private final class TileRequest {
            /**
             * pageIndex indexes the PageSet pyramid level; tileIndex indexes a tile within it.
             */
            private final int pageIndex;
            private final int tileIndex;
            @SuppressWarnings("unused")
            private final int zoomLevel;

            TileRequest(int pageNum, int tileNum, int level) {
                pageIndex = pageNum;
                tileIndex = tileNum;
                zoomLevel = level;
            }
        }
    }

    protected class PageItem {
        private final int itemType;
        private final View view;
        private final ElementInfo overlay;
        private final PlaybackControl controller;

        PageItem(int type, View v, ElementInfo overlay, PlaybackControl c) {
            itemType = type;
            view = v;
            this.overlay = overlay;
            controller = c;
        }

        private void bringViewToFront() {
            if (view != null) {
                view.bringToFront();
            }
        }

        protected void releaseController() {
            if (controller != null) {
                controller.release();
            }
        }

        /**
         * Places the view over its overlay region, scaled and shifted by the scroll. The right and
         * bottom margins are the view size minus the rect's edges. The view is laid out
         * immediately, and a re-layout is posted.
         */
        void layoutView(int scrollX, int scrollY, float scale) {
            if (view != null) {
                Rect regionRect = overlay.getRegionRect();
                Rect desiredRect = new Rect((int) ((regionRect.left * scale) - scrollX), (int) ((regionRect.top * scale) - scrollY), (int) ((regionRect.right * scale) - scrollX), (int) ((regionRect.bottom * scale) - scrollY));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
                lp.setMargins(desiredRect.left, desiredRect.top, viewRect.width() - desiredRect.right, viewRect.height() - desiredRect.bottom);
                view.setLayoutParams(lp);
                view.layout(desiredRect.left, desiredRect.top, desiredRect.right, desiredRect.bottom);

                if (itemType != 3) {
                    // Icon size is page height * scale / 18. A 1800-unit page at scale 0.5 gives
                    // 50 px.
                    int iconSize = (int) (pageHeight * scale / 18.0f);
                    if (!library.isAudioControllerEnabled() || itemType == 2) {
                        ((MoviePlayerView) view).setIconSize(iconSize);
                    }
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.requestLayout();
                        }
                    }
                });
            }
        }

        protected int getItemType() {
            return itemType;
        }

        protected View getView() {
            return view;
        }

        protected ElementInfo getOverlay() {
            return overlay;
        }

        boolean updateController() {
            boolean updated;
            if (controller != null) {
                // Toggles playback and reports the controller's result; type-2 items are raised
                // above sibling views.
                updated = controller.togglePlayback();
                if (itemType == 2) {
                    bringViewToFront();
                }
            } else {
                updated = false;
            }
            return updated;
        }

        protected boolean isControllerBusy() {
            // Calls stop on the controller and reports its result; false when there is no
            // controller.
            return controller != null && controller.stop();
        }
    }

    private static class FullScaleCache {
        /**
         * The fit scale from pageRect, or from the combined bitmap once it exists; the current
         * pyramid index chosen by refreshTask.
         */
        private float fineScale = 1.0f;
        private int level = 0;
        private PageSet tileSet = null;
        protected Bitmap fullBitmap = null;
        /**
         * Parallel arrays of full-scale names and their loaded flags, both null when no names were
         * supplied.
         */
        private final String[] tileNames;
        private final boolean[] tileLoaded;

        private FullScaleCache(String[] fullScaleTiles) {
            tileNames = fullScaleTiles;
            if (tileNames != null) {
                tileLoaded = new boolean[tileNames.length];
            } else {
                tileLoaded = null;
            }
        }
    }

    private static class ThumbnailCache {
        private float thumbScale = 1.0f;
        private Bitmap thumbnail = null;
        private final String[] thumbNames;
        private final boolean[] thumbLoaded;

        private ThumbnailCache(String[] thumbnails) {
            thumbNames = thumbnails;
            // The names must be non-null, because their length sizes the flag array.
            thumbLoaded = new boolean[thumbNames.length];
        }
    }
}
