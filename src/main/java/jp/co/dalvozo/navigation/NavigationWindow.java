/*
 * Shows one comic frame of a book page, cropped from the page image and magnified in a square
 * panel over a coloured background, and steps frame by frame when the user taps near the edges.
 * openPage sets the page and frame, sizes the panel, computes the edge tap zones, shows a fading
 * guide and starts loading with requestPageLoad. Download completions come back through
 * onTextSelected. Once every file is in, renderPage runs directly, or buildComposition first
 * requests tiles whose completions reach renderPage through textSelectedListener. renderPage
 * builds pageBitmap, and showPreview crops the current frame into a PreviewView. A tap that is
 * pressed and released in the same edge zone calls moveNext or movePrevious, and the locked flag
 * makes further taps wait until the preview is shown or a failure path releases it.
 */
package jp.co.dalvozo.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.content.PageSet;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.view.ProgressOverlay;
import jp.co.dalvozo.common.widgets.ZoomScrollLayout;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.TileLayout;

/**
 * 遷移先ウィンドウ
 */
public class NavigationWindow extends ProgressOverlay
        implements View.OnTouchListener, Callbacks.OnTextSelectedListener {

  /** ログ識別用の固定文字列. */
  @SuppressWarnings("unused")
  private static final String TAG = "b";

  /**
   * {@link LibraryManager} のインスタンス
   */
  private static LibraryManager library;

  /**
   * タッチ対象領域：なし
   */
  private static final int TOUCH_AREA_NONE = 0;

  /**
   * タッチ対象領域：左上
   */
  private static final int TOUCH_AREA_PREV = 1;

  /**
   * タッチ対象領域：右下
   */
  private static final int TOUCH_AREA_NEXT = 9;

  /**
   * ガイド表示用レイアウト
   */
  private RelativeLayout contentLayout = null;

  /**
   * 背景レイアウト
   */
  private RelativeLayout backgroundLayout = null;

  /**
   * コンテント表示領域
   */
  private RelativeLayout panelLayout = null;

  /**
   * 処理対象
   */
  private int touchTarget = -1;

  /**
   * 移動判定用：左上エリア
   */
  private Rect prevArea = new Rect();

  /**
   * 移動判定用：右下エリア
   */
  private Rect nextArea = new Rect();

  /**
   * プレビューのサイズ
   */
  private int panelSize = 0;

  /**
   * プレビュー表示
   */
  private PreviewView preview = null;

  /**
   * ページ番号
   */
  private int pageIndex = -1;

  /**
   * ページのビットマップ
   */
  private Bitmap pageBitmap = null;

  /**
   * ページ内に含まれるレイヤーの画像ファイルのリスト
   */
  private String[] pageFiles = null;

  /**
   * ページ画像のロード有無を管理
   */
  private boolean[] pageLoaded = null;

  /**
   * 分割画像利用フラグ
   * <ul>
   *   <li>true-分割画像を利用する.</li>
   *   <li>false-単独画像を利用する.</li>
   * </ul>
   */
  private boolean multiImage = false;

  /**
   * コンポジット
   */
  private PageSet composition = null;

  /** コンポジット描画用キャンバス. */
  private android.graphics.Canvas compositeCanvas = null;

  /**
   * スケール
   */
  private float scale = 1.0f;

  /**
   * フレームエリアのリスト
   */
  private ArrayList<BookLayout.Page.Zone> frames = null;

  /**
   * フレームエリアのインデックス
   */
  private int frameIndex = -1;

  /**
   * フレームの矩形エリア
   */
  private Rect frameRect = null;

  /**
   * 処理中フラグ
   */
  private boolean locked = false;

  /** イベントリスナー. */
  private ViewEventListener eventListener = null;

  /**
   * コンストラクタ
   * @param context コンテキスト
   */
  public NavigationWindow(Context context) {
    super(context);

    // The manager is kept in a static field shared by all instances, and each constructor
    // reassigns it from the singleton.
    library = LibraryManager.getInstance();
    // The window handles its own touches, and PreviewView forwards its gesture taps to the same
    // onTouchDown and handleTouchUp.
    setOnTouchListener(this);

    // The background layer receives the preview panel later in openPage. The content layer added
    // after it is drawn on top, so the guide overlays the panel.
    backgroundLayout = new RelativeLayout(getContext());
    backgroundLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mrsw_window_navigation_window_background));
    addView(backgroundLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    contentLayout = new RelativeLayout(getContext());
    addView(contentLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
  }

  /**
   * 移動判定エリアの設定
   * @param width ウィンドウ幅
   * @param height ウィンドウ高さ
   */
  private void updateTouchAreas(int width, int height) {
    // 縦方向のページ送り
    boolean vertical = (library.isVertical() || library.getViewerPreferences().isVerticalScrollEnabled());

    // 移動判定エリアを調整
    if (vertical) {
      // 上下に移動
      prevArea.set(0, 0, width, (int) (0.2f * height));
      // Each zone is the outer 20% of the height. For a height of 1000, prevArea covers y 0 to 200
      // and nextArea covers y 800 to 1000.
      nextArea.set(0, (int) ((1.0 - 0.2f) * height), width, height);
    } else {
      // 左右に移動
      prevArea.set(0, 0, (int) (0.2f * width), height);
      // Horizontal case with the same 20% split on the width. For a width of 600, prevArea is x 0
      // to 120 and nextArea is x 480 to 600.
      nextArea.set((int) ((1.0 - 0.2f) * width), 0, width, height);
    }
  }

  /**
   * タッチイベント処理
   * @param x X座標
   * @param y Y座標
   * @return 処理の実行有無
   */
  private boolean onTouchDown(float x, float y) {
    // Only records which zone the press started in. handleTouchUp acts only when the release lands
    // in that same zone, so a drag from one edge to the other does nothing.
    if (prevArea.contains((int) x, (int) y)) {
      // 前へ
      touchTarget = TOUCH_AREA_PREV;
    } else if (nextArea.contains((int) x, (int) y)) {
      // 次へ
      touchTarget = TOUCH_AREA_NEXT;
    } else {
      // A press outside both zones is recorded as NONE, so a release in the middle also counts as
      // a matching tap.
      touchTarget = TOUCH_AREA_NONE;
    }
    // Returns true for every press, whichever zone it hit.
    return true;
  }

  /**
   * タッチイベント処理
   * @param x X座標
   * @param y Y座標
   * @param multiTouch true の場合は移動失敗時にリスナーへ通知しない
   * @return 処理の実行有無
   */
  private boolean handleTouchUp(float x, float y, boolean multiTouch) {
    // While a move is still loading, further taps are ignored and return false.
    if (locked) {
      return false;
    }
    locked = true;

    // Progress is shown before any decision. Each early return below hides it and clears locked
    // again.
    showProgress(this);

    boolean result = false;

    // 移動判定
    if (prevArea.contains((int) x, (int) y)) {
      // The release zone must equal the press zone. After onTouch resets touchTarget to -1, no
      // zone can match.
      if (touchTarget != TOUCH_AREA_PREV) {
        hideProgress();
        locked = false;
        return false;
      }

      // 前へ
      switch (library.getLayoutMode()) {
        // Maps the top/left zone to a direction. Modes 0 and 2 go back, mode 1 goes forward unless
        // vertical scroll is enabled, mode 3 goes forward, and any other mode leaves result false.
        case 0:
        case 2:
          result = movePrevious();
          break;
        case 1:
          if (library.getViewerPreferences().isVerticalScrollEnabled()) {
            result = movePrevious();
          } else {
            result = moveNext();
          }
          break;
        case 3:
          result = moveNext();
          break;
        default:
          break;
      }
    } else if (nextArea.contains((int) x, (int) y)) {
      // Same press/release match check for the bottom/right zone.
      if (touchTarget != TOUCH_AREA_NEXT) {
        hideProgress();
        locked = false;
        return false;
      }

      // 次へ
      switch (library.getLayoutMode()) {
        // This is the mirror of the mapping above, with each mode sending the bottom/right zone
        // the opposite way.
        case 0:
        case 2:
          result = moveNext();
          break;
        case 1:
          if (library.getViewerPreferences().isVerticalScrollEnabled()) {
            result = moveNext();
          } else {
            result = movePrevious();
          }
          break;
        case 3:
          result = movePrevious();
          break;
        default:
          break;
      }
    } else {
      // A matching middle tap skips both moves, so result stays false and it takes the failure
      // branch below, including the clear() notification.
      if (touchTarget != TOUCH_AREA_NONE) {
        hideProgress();
        locked = false;
        return false;
      }
    }

    // 移動失敗
    if (!result) {
      // Only a failed or absent move unlocks here. On success, locked stays set until showPreview
      // or a failure path during loading clears it.
      hideProgress();

      // multiTouch suppresses the notification. Both calls in this class pass false.
      if (!multiTouch && eventListener != null) {
        eventListener.clear();
      }

      locked = false;
    }

    return result;
  }

  /**
   * ガイドの表示
   */
  private void showGuide() {
    View v;

    // 縦方向のページ送り
    boolean vertical = (library.isVertical() || library.getViewerPreferences().isVerticalScrollEnabled());

    // Uses the same vertical test as updateTouchAreas, so the guide matches the tap zones.
    if (vertical) {
      v = View.inflate(getContext(), R.layout.mrsw_guide_koma_panel_vertical, null);
    } else {
      v = View.inflate(getContext(), R.layout.mrsw_guide_koma_panel, null);
    }
    // Each call adds a new guide view to the content layer.
    v.setVisibility(View.INVISIBLE);
    contentLayout.addView(v);

    // The guide fades in over 150 ms, then fades out from 1650 ms to 1950 ms. AnimationSet(true)
    // gives both parts a shared interpolator.
    AlphaAnimation showAnim = new AlphaAnimation(0.0f, 1.0f);
    showAnim.setDuration(150);

    AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
    hideAnim.setStartOffset(1650);
    hideAnim.setDuration(300);

    AnimationSet animSet = new AnimationSet(true);
    animSet.addAnimation(showAnim);
    animSet.addAnimation(hideAnim);

    v.setAnimation(animSet);
  }

  /**
   * ページ画像の読み込み要求
   */
  private void requestPageLoad() {
    // ビットマップを開放
    if (pageBitmap != null) {
      // The previous page's bitmap is recycled because renderPage allocates a new one for this
      // page.
      pageBitmap.recycle();
      pageBitmap = null;
    }

    // フレームエリア
    frameRect = frames.get(frameIndex).toRect();
    // A frame crossing the page's right edge is clipped, as moveNext and movePrevious clip it.
    frameRect.right = Math.min(frameRect.right, library.getBookSession().getPage(pageIndex).getBounds().right);

    // 画像ファイルのリスト
    pageFiles = library.getBookSession().getEntryNamesAt(pageIndex, true);

    // ロード完了フラグの配列を作成
    if (pageFiles != null) {
      // There is one flag per requested file, all false at first. onTextSelected flips each one as
      // its download completes.
      pageLoaded = new boolean[pageFiles.length];
    }

    // コンポジットを解放
    composition = null;

    // Decides the completion path. Sliced pages go through buildComposition and tile downloads,
    // and other pages are combined whole in renderPage.
    multiImage = library.getBookSession().hasSlices(pageIndex);

    // ロード開始
    if (pageFiles != null) {
      for (String file : pageFiles) {
        // Each file is requested with the value 20000 and this window as callback, so completions
        // arrive in onTextSelected.
        library.downloadFile(file, 20000, this);
      }
    } else {
      // With no file list there is nothing to load, so the move is abandoned: progress is hidden,
      // the listener is told to clear and the lock is released.
      hideProgress();
      if (eventListener != null) {
        eventListener.clear();
      }
      locked = false;
    }
  }

  /**
   * コンポジット作成
   */
  private void buildComposition() {
    // コンポジットが存在しない場合は作成
    if (composition == null) {
      // Runs only while composition is null, and requestPageLoad resets it per page. Entries whose
      // tile layout cannot be loaded are skipped.
      for (BookLayout.Page.Canvas2.Image image : library.getBookSession().getEntriesOf(pageIndex)) {
        // 画像ファイルからTileLayoutを取得して、PageSetに追加
        String src = image.getSrc();
        String srcPath = library.resolvePath(src);
        TileLayout layout = BitmapCache.getInstance().loadLayout(srcPath);

        // TileLayoutが取得できた場合のみComposition追加
        if (layout != null) {
          // コンポジットを新規作成する
          if (composition == null) {
            composition = new PageSet();
          }

          // 画像ファイルのディレクトリ
          String parentDir = "";
          // Keeps the trailing slash so tile names join onto it. For example, "dir/sub/file" gives
          // "dir/sub/".
          int pos = src.lastIndexOf('/');
          if (pos != -1) {
            parentDir = src.substring(0, pos + 1);
          }

          // コンポジットのサイズを設定
          composition.setWidth(composition.getWidth() + layout.getWidth());
          // Entries are placed side by side: widths add up and the height is the tallest. Layouts
          // of 1000x1500 and 800x1400 give a 1800x1500 composition.
          composition.setHeight(Math.max(composition.getHeight(), layout.getHeight()));

          // Converts the entry's x from page units to layout pixels. x 500 on an entry 1000 wide
          // with a layout 2000 wide gives 1000.
          int imageX = Math.round(image.getX() * layout.getWidth() / image.getWidth());

          // TileLayoutからページセットクラスのレイヤー情報を構築
          ArrayList<TileLayout.Layer> layers = layout.getLayers();
          PageSet.Page[] pages = composition.getPages();
          // Only one PageSet.Page is created, and only layer 0 of each layout is used, as both
          // loops run once.
          if (pages == null) {
            pages = new PageSet.Page[1];
            for (int i = 0; i < 1; i++) {
              pages[i] = new PageSet.Page();
            }
            composition.setPages(pages);
          }

          for (int i = 0; i < 1; i++) {
            TileLayout.Layer layer = layers.get(i);
            PageSet.Page page = pages[i];

            // Level n divides the layout size by 2^(n-1). A 2000-pixel width is 2000 at level 1
            // and 1000 at level 2.
            int levelWidth = layout.getWidth() / (int) Math.pow(2.0d, layer.getLevel() - 1);
            int levelHeight = layout.getHeight() / (int) Math.pow(2.0d, layer.getLevel() - 1);

            // The page's pageIndex is used as a running sum of level widths, and columnCount as
            // the largest level height.
            page.setPageIndex(page.getPageIndex() + levelWidth);
            page.setColumnCount(Math.max(page.getColumnCount(), levelHeight));

            ArrayList<TileLayout.Layer.LayerImage> images2 = layer.getImages();
            final int len = images2.size();

            PageSet.Tile[] tiles = new PageSet.Tile[len];
            for (int j = 0; j < len; j++) {
              TileLayout.Layer.LayerImage img = images2.get(j);
              PageSet.Tile tile = new PageSet.Tile();
              tiles[j] = tile;

              String src2 = FileUtils.joinPath(parentDir, img.getSrc());
              tile.setLabel(src2);

              // 横方向のタイル数
              int col = (levelWidth - 1) / layout.getTileWidth() + 1;
              // Tiles are laid out row by row. With a level width of 1000 and 256-pixel tiles, col
              // is 999/256+1 = 4, so tile 5 lands in column 1, row 1, shifted right by imageX at
              // this level.
              int x2 = (j % col * layout.getTileWidth()) + (imageX / (int) Math.pow(2.0d, layer.getLevel() - 1));
              int y2 = (j / col * layout.getTileHeight());

              // The stored value is a width, clipped at image.getWidth()+imageX. With an image
              // 1000 wide, imageX 0, x2 768 and 256-pixel tiles, 1024 exceeds 1000, so the width
              // becomes 232.
              int right = (layout.getTileWidth() + x2 > image.getWidth() + imageX)
                      ? (image.getWidth() + imageX - x2) : layout.getTileWidth();

              // The same clipping applies vertically against the entry's height.
              int bottom = (layout.getTileHeight() + y2 > image.getHeight())
                      ? (image.getHeight() - y2) : layout.getTileHeight();

              tile.setBounds(x2, y2, x2 + right, y2 + bottom);
            }

            // This entry's tiles are appended after those of earlier entries, keeping entry order
            // in one array.
            PageSet.Tile[] tilesTmp = page.getTiles();
            if (tilesTmp != null) {
              PageSet.Tile[] tilesTmp2 = new PageSet.Tile[tilesTmp.length + tiles.length];
              System.arraycopy(tilesTmp, 0, tilesTmp2, 0, tilesTmp.length);
              System.arraycopy(tiles, 0, tilesTmp2, tilesTmp.length, tiles.length);
              tiles = tilesTmp2;
            }
            page.setTiles(tiles);
          }
        }
      }
    }

    // No entry produced a layout, so the move is abandoned the same way as a page with no files.
    if (composition == null) {
      hideProgress();
      if (eventListener != null) {
        eventListener.clear();
      }
      locked = false;
      return;
    }

    // タイルロード用のリスナー登録
    library.unregisterListener(textSelectedListener);

    // タイルイメージ要求
    PageSet.Tile[] tiles = composition.getFirstPageTiles();
    // Tile completions go to textSelectedListener rather than onTextSelected, so they are counted
    // against the composition and not against pageLoaded.
    if (tiles != null) {
      for (PageSet.Tile tile : tiles) {
        library.downloadFile(tile.getLabel(), 20000, textSelectedListener);
      }
    }
  }

  /**
   * ロード完了ハンドラ
   */
  private final Callbacks.OnTextSelectedListener textSelectedListener = new Callbacks.OnTextSelectedListener() {
    @Override
    public void onTextSelected(String path, int startIndex, int endIndex) {
      // endIndex 0 is treated as a completed download, as in onTextSelected. Other values are
      // ignored here.
      if (endIndex == 0) {
        if (composition != null) {
          // コンポジットの画像ファイルのロード完了処理
          PageSet.Page page = composition.getFirstPage();
          PageSet.Tile[] tiles = composition.getFirstPageTiles();
          if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
              PageSet.Tile tile = tiles[i];
              // A completion is counted once, against the first tile whose label equals the path.
              if (path.equals(tile.getLabel())) {
                page.setLoadedCount(page.getLoadedCount() + 1);
                break;
              }
            }

            // ロード完了時表示更新
            if (page.isComplete()) {
              // Rendering starts only after isComplete reports that the page's tiles have loaded.
              renderPage();
            }
          }
        }
      }
    }
  };

  /**
   * コンポジット描画
   */
  private void renderPage() {
    // コンテントビットマップの取得
    try {
      // The scale field is 1.0f and is not reassigned in this class, so bitmaps are built at
      // composition size.
      if (multiImage) {
        if (composition != null) {
          // RGB_565 uses 2 bytes per pixel and has no alpha. A 1800x1500 composition takes about
          // 5.4 MB.
          pageBitmap = Bitmap.createBitmap((int) (composition.getWidth() * scale), (int) (composition.getHeight() * scale), Bitmap.Config.RGB_565);
          // One Canvas is reused across renders and pointed at each new page bitmap.
          if (compositeCanvas == null) {
            compositeCanvas = new android.graphics.Canvas();
          }
          compositeCanvas.setBitmap(pageBitmap);
          compositeCanvas.save();
          PageSet.Tile[] tiles = composition.getFirstPageTiles();
          for (PageSet.Tile tile : tiles) {
            // 画像をデコード
            String path = library.resolvePath(tile.getLabel());
            // Each tile is decoded and drawn at its bounds times scale. It is then recycled at
            // once, because its pixels are already in pageBitmap.
            Bitmap bitmap = BitmapCache.getInstance().decodeScaled(path, scale);
            if (bitmap != null) {
              // コンポジットを描画
              compositeCanvas.drawBitmap(bitmap, tile.getBounds().left * scale, tile.getBounds().top * scale, null);
              bitmap.recycle();
            }
          }
          compositeCanvas.restore();
        }
      } else {
        // ビットマップを合成
        pageBitmap = BitmapCache.getInstance().combineBitmaps(library.getBasePath(), pageFiles, scale, library.getLayoutMode());
      }

      // プレビュー表示更新
      showPreview();
    } catch (OutOfMemoryError e) {
      // If building the page bitmap runs out of memory, the move is abandoned and the previous
      // preview stays.
      hideProgress();
      if (eventListener != null) {
        eventListener.clear();
      }
      locked = false;
    }
  }

  /**
   * プレビュー表示更新
   */
  private void showPreview() {
    // Without a page bitmap there is nothing to crop. The listener is told to clear and nothing
    // else changes.
    if (pageBitmap == null) {
      if (eventListener != null) {
        eventListener.clear();
      }
      return;
    }

    // 前に表示したプレビューを削除
    if (preview != null) {
      // The old preview is detached and its bitmap recycled through recomputeScales before a new
      // preview is built.
      panelLayout.removeView(preview);
      preview.recomputeScales();
      preview = null;
    }

    // ビットマップからフレームエリア分を切り抜き
    int x, y, width, height;
    // Converts the frame rectangle into page bitmap coordinates.
    x = (int) (frameRect.left * scale);
    y = (int) (frameRect.top * scale);
    width = (int) (frameRect.width() * scale);
    height = (int) (frameRect.height() * scale);
    // This local scale hides the field and fits the frame into 80% of the panel. A 1000 panel and
    // a 400x500 frame give min(2.0, 1.6) = 1.6.
    float scale = Math.min((panelSize * 0.8f) / width, (panelSize * 0.8f) / height);

    Bitmap bitmap;
    try {
      // Frames smaller than the fit are enlarged by scaling the whole page and then cropping at
      // the scaled offsets. Larger frames are cropped at native size, and PreviewView fits them.
      if (scale > 1.0f) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The full scaled page exists only long enough to crop from it, then it is recycled.
        Bitmap scaledBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
        bitmap = Bitmap.createBitmap(scaledBitmap, (int) (x * scale), (int) (y * scale), (int) (width * scale), (int) (height * scale));
        scaledBitmap.recycle();
      } else {
        bitmap = Bitmap.createBitmap(pageBitmap, (int) x, (int) y, (int) width, (int) height);
      }
    } catch (OutOfMemoryError e1) {
      try {
        // If enlargement ran out of memory, the preview is given up. Otherwise the crop is retried
        // from a half-size copy of the page.
        if (scale > 1.0f) {
          hideProgress();

          if (eventListener != null) {
            eventListener.clear();
          }
          return;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);
        Bitmap scaledBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
        bitmap = Bitmap.createBitmap(scaledBitmap, (int) (x * 0.5f), (int) (y * 0.5f), (int) (width * 0.5f), (int) (height * 0.5f));
        scaledBitmap.recycle();
      } catch (OutOfMemoryError e2) {
        // The half-size retry also failed, so no preview is shown.
        hideProgress();

        if (eventListener != null) {
          eventListener.clear();
        }
        return;
      }
    }

    // プレビュー表示
    preview = new PreviewView(getContext());
    // The preview is panelSize square, fitted to its view, with two scale stages between 1x and
    // 2x.
    preview.setOverScrollableHorizontal(false);
    preview.setOverScrollableVertical(false);
    preview.setLayoutParams(new RelativeLayout.LayoutParams(panelSize, panelSize));

    // 拡縮率を画面サイズに合わせる
    preview.setFitReviseBaseScale(true);

    // ビューポートサイズを設定
    preview.setViewSize(panelSize, panelSize);

    // スケールレベルを設定
    preview.setScaleStageCount(2);

    // スケール上限下限を設定
    preview.setMaxScaleRate(2.0f);
    preview.setMinScaleRate(1.0f);

    // ビットマップの設定
    preview.setBitmap(bitmap);

    panelLayout.addView(preview);

    // Successful end of a move or open: progress is hidden and taps are accepted again.
    hideProgress();
    locked = false;
  }

  /**
   * ページ・フレーム情報ロード完了通知
   */
  private void notifyPageChanged() {
    // A load answered at once may already have failed and released this window.
    if (frameRect == null) {
      return;
    }

    // リスナーへ通知
    if (eventListener != null) {
      // Asks the page index at points 4 pixels inside the frame's top-left and bottom-left
      // corners, with the left side clamped at 0, and reports the smaller to canHandle. A frame at
      // left 2, top 10, bottom 300 samples (6,14) and (0,296).
      int rt = library.getBookSession().toPageIndex(pageIndex, frameRect.left + 4, frameRect.top + 4);
      int lt = library.getBookSession().toPageIndex(pageIndex, Math.max(frameRect.left - 4, 0), frameRect.bottom - 4);
      eventListener.canHandle(Math.min(rt, lt));
    }

    // ビットマップ表示
    if (pageBitmap != null) {
      // A move within the current page still has pageBitmap, so the new crop is shown now. After a
      // page change, requestPageLoad has dropped the bitmap and the load completion shows it.
      showPreview();
    }
  }

  /**
   * 次へ移動
   * @return 移動できたらtrue
   */
  private boolean moveNext() {
    // Steps to the following frame first, then searches from the current page forward.
    frameIndex++;

    // ページの情報を取得
    int total = library.getBookSession().getPageCount();
    for (int i = pageIndex; i < total; i++) {
      frames = library.getBookSession().getOverlays(i);
      // Pages with no overlay list are skipped and frameIndex is kept.
      if (frames == null) {
        continue;
      }

      int size = frames.size();
      // Running past the last frame moves to the next page at frame 0. With 3 frames and
      // frameIndex 3, the search continues on page i+1 from 0.
      if (size == 0 || frameIndex == size) {
        frameIndex = 0;
        continue;
      }

      // ページ情報からフレーム情報を取得
      BookLayout.Page page = library.getBookSession().getPage(i);
      if (page == null) {
        continue;
      }
      Rect bounds = page.getBounds();

      for (int j = frameIndex; j < size; j++) {
        // Frames starting right of the page bounds are skipped. Frames crossing the right edge are
        // clipped, and a clip of zero width is skipped.
        frameRect = frames.get(j).toRect();

        // フレームがページ範囲内にあるか判定
        if (frameRect.left > bounds.right) {
          // ページ範囲外
          continue;
        }

        if (frameRect.right > bounds.right) {
          // ページ範囲内の領域を取得
          frameRect = new Rect(frameRect.left, frameRect.top, bounds.right, frameRect.bottom);
          if (frameRect.left == frameRect.right) {
            // ページ範囲外
            continue;
          }
        }

        // フレーム範囲特定
        frameIndex = j;

        // ページのフレーム情報ロード待
        if (pageIndex != i) {
          // frames and frameIndex are already set, which requestPageLoad needs because it reads
          // frames.get(frameIndex).
          pageIndex = i;
          requestPageLoad();
        }

        // ロード完了通知
        notifyPageChanged();
        // Returning true keeps the window locked until loading or showPreview releases it.
        return true;
      }

      // 移動先がなければインデックスをリセット
      frameIndex = 0;
    }

    // トースト：最後のコマです
    Toast.makeText(getContext(), R.string.mrsw_frame_last, Toast.LENGTH_SHORT).show();

    // No later frame exists up to the last page, so a toast is shown and handleTouchUp treats this
    // as a failure.
    return false;
  }

  /**
   * 前へ移動
   * @return 移動できたらtrue
   */
  private boolean movePrevious() {
    // -1 after decrement means "before the first frame". It becomes -2, which starts the previous
    // page at its last frame.
    frameIndex--;

    for (int i = pageIndex; i >= 0; i--) {
      frames = library.getBookSession().getOverlays(i);
      if (frames == null) {
        continue;
      }

      int size = frames.size();
      // Example: frame 0 of page 5 becomes -1, which is set to -2, so page 4 with 6 frames starts
      // at index 5.
      if (size == 0 || frameIndex == -1) {
        frameIndex = -2;
        continue;
      }

      // -2 はページ末尾のフレームから探す指定
      if (frameIndex == -2) {
        frameIndex = size - 1;
      }

      // ページ情報からフレーム情報を取得
      BookLayout.Page page = library.getBookSession().getPage(i);
      if (page == null) {
        continue;
      }
      Rect bounds = page.getBounds();

      // Scans backwards with the same bounds checks and clipping as moveNext.
      for (int j = frameIndex; j >= 0; j--) {
        frameRect = frames.get(j).toRect();

        // フレームがページ範囲内にあるか判定
        if (frameRect.left > bounds.right) {
          // ページ範囲外
          continue;
        }

        if (frameRect.right > bounds.right) {
          // ページ範囲内の領域を取得
          frameRect = new Rect(frameRect.left, frameRect.top, bounds.right, frameRect.bottom);
          if (frameRect.left == frameRect.right) {
            // ページ範囲外
            continue;
          }
        }

        // フレーム範囲特定
        frameIndex = j;

        // ページフレーム情報ロード待
        if (pageIndex != i) {
          // As in moveNext, frames and frameIndex are set before requestPageLoad reads them.
          pageIndex = i;
          requestPageLoad();
        }

        // ロード完了通知
        notifyPageChanged();
        return true;
      }

      // 移動先がなければインデックスをリセット
      frameIndex = -2;
    }

    // トースト：先頭のコマです
    Toast.makeText(getContext(), R.string.mrsw_frame_first, Toast.LENGTH_SHORT).show();

    // No earlier frame exists down to page 0, so a toast is shown and the move fails.
    return false;
  }

  /**
   * ページを開く
   * @param pageIndex ページ番号
   * @param frameId フレームID
   */
  public void openPage(int pageIndex, String frameId) {
    // Needs the window attached to a parent that has been laid out, because the panel size comes
    // from the parent's size below.
    this.pageIndex = pageIndex;

    // フレーム情報を取得
    frames = library.getBookSession().getOverlays(pageIndex);

    // 指定フレームのインデックスを取得
    int cnt = frames.size();
    for (int i = 0; i < cnt; i++) {
      // Picks the first frame whose id equals frameId.
      if (frameId.equals(frames.get(i).getId())) {
        frameIndex = i;
        break;
      }
    }

    // プレビュー表示領域のサイズを決定
    int width = ((View) getParent()).getWidth();
    int height = ((View) getParent()).getHeight();
    // The panel is a square of the shorter side. A 1080x1920 parent gives a 1080 panel centred in
    // the window.
    panelSize = Math.min(width, height);

    // プレビュー表示領域の設定
    panelLayout = new RelativeLayout(getContext());
    panelLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mrsw_window_navigation_panel_background));
    RelativeLayout.LayoutParams panelLayoutParams = new RelativeLayout.LayoutParams(panelSize, panelSize);
    panelLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    // The panel goes into the background layer, so the guide in the content layer stays above it.
    backgroundLayout.addView(panelLayout, panelLayoutParams);

    // 移動可能領域を計算
    updateTouchAreas(width, height);

    // ガイドを表示
    showGuide();

    // Progress is shown here and hidden by showPreview or by a failure path once loading ends.
    showProgress(this);

    // ロード開始
    requestPageLoad();
  }

  @Override
  public void onTextSelected(String path, int startIndex, int endIndex) {
    // endIndex 0 marks a finished file. Any other value is passed to handle() and followed by
    // clear().
    if (endIndex == 0) {
      // ロード状態を更新
      boolean loadFinished = false;
      for (int i = 0; i < pageFiles.length; i++) {
        if (path.equals(pageFiles[i])) {
          pageLoaded[i] = true;

          loadFinished = true;
          // All flags are rescanned on each completion. Loading is finished only when every flag
          // is true.
          for (int j = 0; j < pageLoaded.length; j++) {
            if (!pageLoaded[j]) {
              loadFinished = false;
              break;
            }
          }
          break;
        }
      }

      // 表示更新
      if (loadFinished) {
        // Sliced pages still need their tiles, so completion goes through buildComposition. Other
        // pages render directly.
        if (multiImage) {
          buildComposition();
        } else {
          renderPage();
        }
      }
    } else {
      if (eventListener != null) {
        eventListener.handle(endIndex);
        eventListener.clear();
      }
    }
  }

  /**
   * リソース解放
   */
  public void release() {
    // Recycles the preview's and the page's bitmaps and drops the per-page state. Views and the
    // listener are left in place.
    if (preview != null) {
      preview.recomputeScales();
      preview = null;
    }
    if (pageBitmap != null) {
      pageBitmap.recycle();
      pageBitmap = null;
    }
    pageFiles = null;
    pageLoaded = null;
    composition = null;
    frames = null;
    frameRect = null;
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    // Panel size and tap zones are computed only in openPage. A configuration change therefore
    // only notifies clear().
    super.onConfigurationChanged(newConfig);
    if (eventListener != null) {
      eventListener.clear();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent e) {
    boolean result = true;

    switch (e.getActionMasked()) {
      // DOWN records the press zone, and UP runs the navigation.
      case MotionEvent.ACTION_DOWN:
        result &= onTouchDown(e.getX(), e.getY());
        break;
      case MotionEvent.ACTION_UP:
        result &= handleTouchUp(e.getX(), e.getY(), false);
        // Resetting to -1 means a later UP with no new DOWN matches no zone and is discarded.
        touchTarget = -1;
        break;
    }

    // Returns false when handleTouchUp declined the tap.
    return result;
  }

  /**
   * イベントリスナーの設定
   * @param listener イベントリスナー
   */
  public void setNavigationWindowEventListener(ViewEventListener listener) {
    // May be null. Every use in this class checks it first.
    eventListener = listener;
  }

  /**
   * プレビュー表示
   */
  private class PreviewView extends ZoomScrollLayout {

    /**
     * 描画用ペイント
     */
    private final Paint paint;

    /**
     * 描画用ソース矩形
     */
    private final Rect srcRect;

    /**
     * 描画用デスティネーション矩形
     */
    private final RectF destRect;

    /**
     * ビットマップ
     */
    private Bitmap bitmap = null;

    /**
     * ジェスチャー判定
     */
    private GestureDetector gestureDetector2 = null;

    /**
     * ジェスチャー判定リスナー
     */
    private final GestureDetector.OnGestureListener gestureListener2 = new GestureDetector.OnGestureListener() {

      // Adds the preview's on-screen position to the local coordinates before hit-testing the
      // window's zones. Returns false.
      @Override
      public boolean onDown(MotionEvent e) {
        int[] location = new int[2];
        PreviewView.this.getLocationOnScreen(location);

        NavigationWindow.this.onTouchDown(e.getX() + location[0], e.getY() + location[1]);
        return false;
      }

      @Override
      public void onShowPress(MotionEvent e) {
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        int[] location = new int[2];
        PreviewView.this.getLocationOnScreen(location);

        // A single tap on the preview runs the same release handling as a tap on the window.
        NavigationWindow.this.handleTouchUp(e.getX() + location[0], e.getY() + location[1], false);
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll and fling are not handled by this listener.
        return false;
      }

      @Override
      public void onLongPress(MotionEvent e) {
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
      }
    };

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public PreviewView(Context context) {
      super(context);
      paint = new Paint();
      srcRect = new Rect();
      destRect = new RectF();

      // ジェスチャー初期化
      gestureDetector2 = new GestureDetector(getContext(), gestureListener2);
    }

    /**
     * ビットマップの設定
     * @param bitmap ビットマップ
     */
    public void setBitmap(Bitmap bitmap) {
      // A null bitmap is stored but leaves the content size, centre and scale unchanged.
      this.bitmap = bitmap;

      if (this.bitmap != null) {
        // コンテントのサイズを設定
        setContentSize(this.bitmap.getWidth(), this.bitmap.getHeight());

        // 固定表示なので、中央に指定
        centerOn(this.bitmap.getWidth() / 2, this.bitmap.getHeight() / 2);

        // 最初の段階のスケールで表示
        setScale(getStageScale(0));
      }
    }

    @Override
    public boolean interceptTouch(MotionEvent e) {
      // Every event is fed to the gesture detector, and the method always returns false.
      gestureDetector2.onTouchEvent(e);
      return false;
    }

    /**
     * ビットマップを解放
     */
    public void recomputeScales() {
      // Recycles and drops the bitmap. The window calls this before discarding a preview.
      if (bitmap != null) {
        bitmap.recycle();
        bitmap = null;
      }
    }

    @Override
    public boolean onSingleTap(MotionEvent e) {
      return false;
    }

    @Override
    public void onContentLongPress(MotionEvent e) {
    }

    @Override
    public void onOverScroll(float velocityX, float velocityY) {
    }

    @Override
    public void onTransformChanged(float holScrollRate, float verScrollRate, float scaleRate) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      // Draws the bitmap scaled by the current view scale and shifted by the scroll position. A
      // 400x300 bitmap at scale 2 scrolled to (100,50) fills (-100,-50) to (700,550).
      if (bitmap != null) {
        paint.reset();

        // スクロール位置を取得
        PointF scrollPos = getScrollPos();

        // スケールを取得
        float viewScale = getScale();

        // 描画用矩形を計算
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        srcRect.set(0, 0, w, h);
        destRect.set(0, 0, w * viewScale, h * viewScale);
        destRect.offset(-scrollPos.x, -scrollPos.y);

        // ビットマップを描画
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
      }

      // Children are drawn after the bitmap, so they appear on top of it.
      super.dispatchDraw(canvas);
    }
  }
}
