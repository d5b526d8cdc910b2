/*
 * Wraps one MeCL composition engine behind a process-wide singleton, exposing pagination, text
 * lookup, search, font registration and sheet rendering. initializeMeCL must run first: it builds
 * the engine, loads a Bookform, and records the tables, a BookformSnapshot and the current
 * direction and ruby in MeCLParams. Until it succeeds, or after finalizeMeCL, the engine field is
 * null and most queries return a default such as null, 0, -1 or an empty string. Before an article
 * is composed, prepareArticle merges the article's tables with the stored ones, applies viewer
 * preferences to the Bookform, pushes it to the engine, sets the area size and points the engine
 * at the current article key.
 */
package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.library.document.IssueSettings;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.ViewerPreferences;

public final class MrswMeCLSupporter {
	
    private static final String TAG = "MrswMeCLSupporter";

    /**
     * Null means the engine is not initialized; isCreateMeCL tests only this field, and nearly
     * every query checks it first.
     */
    private MeCL meCL = null;
    /**
     * Edited by applySettings and setCharSize, and pushed to the engine again through
     * updateBookform after those edits.
     */
    private Bookform bookform = null;
    /**
     * Supplies the fallback value for every field that an article's tables leave empty in
     * applySettings; replaced by initializeMeCL.
     */
    private MeCLTables tables = null;
    /**
     * Captured from the Bookform at initialization and used to restore the char color and
     * GyoOkuri/JiOkuri when viewer composition settings are not in effect.
     */
    private BookformSnapshot settings = null;
    /**
     * Mirrors the direction and ruby last applied to the Bookform, so override values change the
     * Bookform only when they differ from it.
     */
    private MeCLParams params = null;
    
    /**
     * Key of the article currently loaded; starting empty means the first non-empty key always
     * counts as new.
     */
    private String articleKey = "";
    
    /**
     * One instance shared by every getSheetBitmap call and reset before each draw.
     */
    private final SheetDrawUtils.SheetDrawParams sheetDrawParams = new SheetDrawUtils.SheetDrawParams();
    
    /**
     * Becomes true on the first getArticleFitSize call, whether or not the engine exists, and is
     * never reset.
     */
    private boolean fitSizeCalculated = false;

    /**
     * Hands the draw utilities the bytes already held by the sheet info objects; filterMethod is
     * ignored, video posters are always null and the alternate image draws nothing.
     */
    private final SheetDrawUtils.SheetDrawCallback drawCallback = new SheetDrawUtils.SheetDrawCallback() {
        @Override
        public byte[] getImageByteArray(final SheetImgInfo sheetImgInfo, final int filterMethod) {
            return sheetImgInfo.getImgFile();
        }

        @Override
        public byte[] getGaijiByteArray(final SheetGaijiInfo sheetGaijiInfo) {
            return sheetGaijiInfo.getGaijiImgFile();
        }

        @Override
        public void drawAlternateImage(final Canvas canvas,
                                       final Rect rect,
                                       final SheetDrawUtils.SheetDrawParams params) {
            // unused
        }
        
        @Override
        public byte[] getVideoPosterByteArray(final SheetVideoInfo sheetVideoInfo) {
            return null;
        }
    };

    public static class SearchResultPositions {
    	
        public int begin;   // 検索結果の先頭位置
        public int end;     // 検索結果の後方位置

    	public SearchResultPositions(int beginPos, int endPos) {
    		begin = beginPos;
    		end = endPos;
    	}
    	
    	public int getBegin() {
    		return begin;
    	}
    	public int getEnd() {
    		return end;
    	}
    }

    /**
     * addDefaultFont reads these fields directly, since only the name has a getter.
     */
    public static class DefaultFontComponents {
    	private String name;		// フォント名
    	private int number;		// 番号
    	private int type;		// 種別
    	private int[] ranges;
    	private int fontStyle;
    	private int fontWeight;
    	private int fontFlags;
    	
    	public DefaultFontComponents(String name,
                                     int number,
                                     int type,
                                     int[] ranges,
                                     int fontStyle,
                                     int fontWeight,
                                     int fontFlags) {
    		this.name = name;
    		this.number = number;
    		this.type = type;
    		this.ranges = ranges;
    		this.fontStyle = fontStyle;
    		this.fontWeight = fontWeight;
    		this.fontFlags = fontFlags;
    	}

        public String getName() {
            return name;
        }
    }

    /**
     * Filled through setters; addDownloadFont passes the dat, tmh, tmv and pit paths but not
     * pathChk, which is only returned by getPathChk.
     */
    public static class DownloadFontComponents {
    	private String name;		    // フォント名
    	private int number;			    // 番号
    	private int type;				// 種別
    	private String pathDat;		// datファイルのパス
    	private String pathTmh;		// tmhファイルのパス
    	private String pathTmv;		// tmvファイルのパス
    	private String pathPit;		// pitファイルのパス
    	private String pathChk;		// 存在チェックを行う代表ファイルへのパス

    	public void setType(int type) {
    		this.type = type;
    	}
    	public void setName(String name) {
    		this.name = name;
    	}
    	public void setNumber(int number) {
    		this.number = number;
    	}
    	public void setPathPit(String pathPit) {
    		this.pathPit = pathPit;
    	}
    	public void setPathDat(String pathDat) {
    		this.pathDat = pathDat;
    	}
    	public void setPathTmh(String pathTmh) {
    		this.pathTmh = pathTmh;
    	}
    	public void setPathTmv(String pathTmv) {
    		this.pathTmv = pathTmv;
    	}
    	public void setPathChk(String pathChk) {
    		this.pathChk = pathChk;
    	}

        public String getName() {
            return name;
        }

        public String getPathChk() {
            return pathChk;
        }

        public String getPathDat() {
            return pathDat;
        }

        public String getPathPit() {
            return pathPit;
        }

        public String getPathTmh() {
            return pathTmh;
        }

        public String getPathTmv() {
            return pathTmv;
        }

    }

    /**
     * The holder class, and with it the instance, is initialized on the first getInstance call,
     * and the JVM runs a class initializer only once.
     */
    private static class InstanceHolder {
        static final MrswMeCLSupporter INSTANCE = new MrswMeCLSupporter();
    }
    
    public static MrswMeCLSupporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only defaults are created here; the engine and the Bookform stay null until initializeMeCL.
     */
    private MrswMeCLSupporter()
    {
        // initialize
        tables = new MeCLTables();
        settings = new BookformSnapshot();
        params = new MeCLParams();
    }

    public static int writeEncryptFile(String filePath, String fileId, int comment) {
        return MeCL.WriteEncryptFile(filePath, fileId, comment);
    }

    public static byte[] unicodeToSJIS(String unicode) {
        return MeCL.unicodeToSJIS(unicode);
    }

    public static byte[] unicodeToEUCJP(String unicode) {
        return MeCL.unicodeToEUCJP(unicode);
    }

    public static String encodeUID(String deviceId) {
        // Only strings accepted by StringUtils.isDigits are encoded, e.g. "123456" goes to
        // MeCL.encodeUID while "abc123" comes back unchanged.
        return StringUtils.isDigits(deviceId) ? MeCL.encodeUID(deviceId) : deviceId;
    }

    public static String decodeTimedProductKey(String encodedKey) {
        return MeCL.decodeTimedProductKey(encodedKey);
    }

    public static int decodeStreamToFile(InputStream input, String outFile, int algorithm) {
        return MeCL.decodeStreamToFile(input, outFile, algorithm);
    }

    public static int decodeMcryptStreamToStream(InputStream input, OutputStream output) {
        return MeCL.decodeMcryptStreamToStream(input, output);
    }

    public byte[] getDecryptFileBytes(String filePath, int comment) {
        // Takes the singleton's lock even though the call is static, so it never overlaps the
        // engine calls made under the same lock.
        synchronized (this) {
            return MeCL.GetEncryptFileBytes(filePath, comment);
        }
    }
    
    private void updateArea(int width, int height) {
        // Sets the area one pixel smaller in each direction and then to the exact size, so for
        // 800×600 the engine receives 799×599 followed by 800×600.
        meCL.updateAreaSize(width - 1, height - 1);
        meCL.updateAreaSize(width, height);
    }
    
    private boolean setDataSource(String key) {
        // Fails when there is no engine or the engine throws FileNotFoundException for the key,
        // and prepareArticle passes that false on to its caller.
        if (this.isCreateMeCL() == false) {
            return false;
        }
        try {
            synchronized (this) {
                meCL.setDataSourceMag(key);
            }
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private boolean applySettings(MeCLTables tables) {
        // Builds a merged table: each of the six fields takes the article's value when non-empty,
        // else the stored one, so an article with an empty font string uses the font from the
        // tables given to initializeMeCL. The merged table only feeds getViewerOverrideValue below
        // and is not kept.
        final MeCLTables t = new MeCLTables();
        String s = null;

        s = tables.getViewerSetting();
        if (TextUtils.isEmpty(s) == false) {
            t.setViewerSetting(s);
        } else {
            s = this.tables.getViewerSetting();
            t.setViewerSetting(s);
        }

        s = tables.getFormSetting();
        if (TextUtils.isEmpty(s) == false) {
            t.setFormSetting(s);
        } else {
            s = this.tables.getFormSetting();
            t.setFormSetting(s);
        }

        s = tables.getCompSetting();
        if (TextUtils.isEmpty(s) == false) {
            t.setCompSetting(s);
        } else {
            s = this.tables.getCompSetting();
            t.setCompSetting(s);
        }
        
        s = tables.getParagStyle();
        if (TextUtils.isEmpty(s) == false) {
            t.setParagStyle(s);
        } else {
            s = this.tables.getParagStyle();
            t.setParagStyle(s);
        }
        
        s = tables.getCharStyle();
        if (TextUtils.isEmpty(s) == false) {
            t.setCharStyle(s);
        } else {
            s = this.tables.getCharStyle();
            t.setCharStyle(s);
        }

        s = tables.getFont();
        if (TextUtils.isEmpty(s) == false) {
            t.setFont(s);
        } else {
            s = this.tables.getFont();
            t.setFont(s);
        }

        synchronized (this) {     // TODO 同期方法
        	
            // ================================
            // 横組/縦組 ルビ表示有無 設定
            // vset を参照して表示方向、ルビを調整
            final int[] values = meCL.getViewerOverrideValue(t.getViewerSetting(), t.getFormSetting());

            // The first override value is the text direction and the second the ruby; a null or
            // shorter array skips both. params is refreshed from the Bookform getters after each
            // change, so a repeat call with the same values leaves the Bookform alone.
            if(values != null && values.length >= 2) {

                if (params.getDirection() != values[0]) {
                    bookform.setTextDir(values[0]);
                    params.setDirection(bookform.getTextDir());
                }

                if (params.getRuby() != values[1]) {
                    bookform.setbRuby(values[1]);
                    params.setRuby(bookform.getbRuby());
                }
            }
            // ================================
            
            final ViewerPreferences viewerPrefs = LibraryManager.getInstance().getViewerPreferences();

            // The character size of the text settings.
            setCharSize(viewerPrefs.getCharSize());

            // 文字色をカスタマイズ設定の色に固定する
            if (viewerPrefs.isColorTypeCustomize()) {
                // With the custom color type the char color is fixed, and the engine is told
                // neither to change it from the file nor to take its own, inheriting the Bookform
                // color instead.
                bookform.setCharColor(viewerPrefs.getCompositionCharColor());
                meCL.setDisableModifyCharColor(true);   // ファイルから文字色を変更させない。
                meCL.setInheritCharColor(true);         // 文字色を現在のBookform設定色で継承する。
            } else {
                // Otherwise the color captured at initialization is restored, and whether the
                // engine may modify it follows the session's lightness-adjustment flag.
                bookform.setCharColor(settings.getCharColor());

                if (LibraryManager.getInstance().getBookSession().getSettings().isDisableTextLightnessAdjustment() == false) {
                    meCL.setDisableModifyCharColor(false);
                }
                else {
                    meCL.setDisableModifyCharColor(true);
                }
                meCL.setInheritCharColor(false);
            }

            
            // ================================
            // viewerSettings の設定が有効の場合にBookformの方向、ルビ表示、行送り量、字送り量を調整
            // ================================
            final IssueSettings.ViewerSettings vs = LibraryManager.getInstance().getBookSession().getConfig();

            // These overrides run after the override values above, so they take precedence; they
            // apply only when both the Japanese composition preference and the issue's viewer
            // settings are enabled, and in that case GyoOkuri and JiOkuri always come from the
            // preferences.
            if (viewerPrefs.isCompositionEnabledForJapanese() && vs.isEnabled()) {
                // Direction is taken from preferences only when the preference is not horizontal
                // and the issue allows changing it; ruby likewise needs both its preference and
                // the issue's flag.
                if (viewerPrefs.isCompositionHorizontal() == false && vs.isChangeableDirection()) {
                    final int direction = viewerPrefs.getCompositionDirectionIndex();
                    bookform.setTextDir(direction);
                    params.setDirection(direction);
                }
                if (viewerPrefs.isRubyEnabled() && vs.isChangeableRubyVisibility()) {
                    final int ruby = viewerPrefs.getCompositionRuby();
                    bookform.setbRuby(ruby);
                    params.setRuby(ruby);
                }
                bookform.setGyoOkuri(viewerPrefs.getLineSpacingPx());
                bookform.setJiOkuri(viewerPrefs.getCharSpacingPx());
            } else {
                // Outside that branch the snapshot values are put back only when the Bookform no
                // longer matches the snapshot.
                if (settings.isChangedFrom(bookform)) {
                    bookform.setGyoOkuri(settings.getGyoOkuri());
                    bookform.setJiOkuri(settings.getJiOkuri());
                }
            }
            // Returns false on every path, so prepareArticle always follows with updateBookform.
            return false;
        }
    }
    
    /**
     * Background elements are drawn before foreground ones, using the caller's params; the
     * reversal flag is read from preferences on every call.
     */
    public void drawSheet(Canvas canvas, SheetInfo sheetInfo, int viewWidth, int viewHeight, SheetDrawUtils.SheetDrawParams params) {
        final boolean reversed = LibraryManager.getInstance().getViewerPreferences().isColorTypeReversal();

        SheetDrawUtils.drawSheetBackgroundElements(canvas, sheetInfo, viewWidth, viewHeight, reversed, params, drawCallback);
        SheetDrawUtils.drawSheetForegroundElements(canvas, sheetInfo, viewWidth, viewHeight, null, reversed, params, drawCallback);
    }

    public int getArticleSheetCount() {
        synchronized (this) {
            return this.isCreateMeCL() ? meCL.getSheetCount() : 0;
        }
    }

    public int getArticleSheetNo() {
        synchronized (this) {
            return this.isCreateMeCL() ? meCL.getSheetNo() : 0;
        }
    }

    // ================================
    // スレッドセーフとすること。
    // ================================
    
    public int getArticleDirection() {
        // Reads the mirrored value without taking the lock and without calling the engine.
        return params.getDirection();
    }
    
    public int getArticleFitSize(String key,
                                 MeCLTables articleTables,
                                 int width, 
                                 int height, 
                                 int targetWidth, 
                                 int targetHeight, 
                                 int flags, 
                                 int[] outSize) {
        fitSizeCalculated = true;
        // The article is reloaded only for a non-empty key that differs from the current one; an
        // empty or repeated key reuses the loaded article and settings. The result of
        // prepareArticle is not checked here.
        if (TextUtils.isEmpty(key) == false && TextUtils.equals(key, articleKey) != true) {
            articleKey = key;
            prepareArticle(articleTables, width, height);
        }
        if (isCreateMeCL()) {
            synchronized (this) {
                // Without an engine the method returns -1 instead.
                return meCL.SizeThatFits(width, height, targetWidth, targetHeight, flags, outSize);
            }
        }
        return -1;
    }
    
    public AnchorInfo getAnchorInfo(int index, int x, int y) {
        synchronized (this) {
            // The engine takes the coordinates first and the index last.
            return this.isCreateMeCL() ? meCL.getAnchorInfo(x, y, index) : null;
        }
    }

    public int getCharPos(int posx, int posy) {
        synchronized (this) {
            return this.isCreateMeCL() ? meCL.getCharPos(posx, posy) : 0; 
        }
    }

    public int getCharSize() {
        synchronized (this) {
            if (this.isCreateMeCL()) {
                // The Bookform stores ten times the char size, and integer division turns 160 back
                // into 16, matching setCharSize.
                return bookform.getCharSizeH() / 10;
            }
        }
        return -1;
    }

    public int getLastTextPositionByPageIndex(int sheetNo) {
        synchronized (this) {
            if (isCreateMeCL()) {
                return meCL.getLastTextNoFromSheetNo(sheetNo);
            }
        }
        return -1;
    }
    
    public String getReadableText(int from, int to, boolean flag, int[] positions) {
        synchronized (this) {
            return this.isCreateMeCL() ? meCL.getReadableText(from, to, flag, positions) : null;
        }
    }

    public Rect[] getSelectedArea(int index, int startX, int startY, int endX, int endY, String[] texts, int[] values) {
        synchronized (this) {
            if (isCreateMeCL()) {
                // Both points are converted to text numbers first, then the range between them is
                // measured; texts and values are handed over in the engine's argument order.
                final int textBegin = meCL.getTextNoFromPos(startX, startY);
                final int textEnd = meCL.getTextNoFromPos(endX, endY);            
                return meCL.getTextRangeArea(textBegin, textEnd, index, values, texts);
            }
        }
        return null;
    }

   public SheetInfo getSheetInfoByIndex(int index) {
        synchronized (this) {
           if (isCreateMeCL() != true) {
               return null;
           }
           else {
               try {
                   // An IllegalStateException from composition yields null, the same as having no
                   // engine.
                   return meCL.compositeBySheetNo(index);
               } catch (IllegalStateException e) {
                   return null;
               }
           }
        }
    }

    public SheetInfo getSheetInfoByTextPosition(String key, MeCLTables articleTables, int width, int height, int position) {
        synchronized (this) {
            if (this.isCreateMeCL() != true) {
                return null;
            }
            else {
                try {
                    // Unlike getArticleFitSize, settings, area and data source are reapplied on
                    // every call even for an unchanged key; an empty key keeps the current article
                    // key, and a failed preparation returns null.
                    if (TextUtils.isEmpty(key) == false) {
                        if (TextUtils.equals(key, articleKey) != true) {
                            articleKey = key;
                        }
                    }
                    if (prepareArticle(articleTables, width, height) != true) {
                        return null;
                    }
                    return meCL.compositeByTextNo(position);
                } catch (IllegalStateException e) {
                    return null;
                }
            }
        }
    }
    
    public int getSheetNoFromTextPosition(int position) {
        synchronized (this) {
            return this.isCreateMeCL() ? meCL.getSheetNoFromTextNo(position) : -1;
        }
    }

    public Rect[] getTextRangeArea(int index, int from, int to, String[] texts, int[] values) {
        synchronized (this) {
            return this.isCreateMeCL() ? meCL.getTextRangeArea(from, to, index, values, texts) : null;
        }
    }

    public String getTextRangeStr(int from, int to) {
        synchronized (this) {
            // Returns an empty string rather than null when the engine is missing.
            return this.isCreateMeCL() ? meCL.getTextRangeStr(from, to, false) : "";
        }
    }
    
    public int getTopTextPositionByPageIndex(int sheetNo) {
        synchronized (this) {
            if (isCreateMeCL()) {
                return meCL.getTopTextNoFromSheetNo(sheetNo);
            }
        }
        return -1;
    }
    
    public int addDefaultFont(Resources resources, final DefaultFontComponents components) {
        // Resources are handed to MeCL before the engine check, so they are set even when the
        // method returns -1.
        MeCL.setResources(resources);
        if (isCreateMeCL()) {
            synchronized (this) {
                return meCL.addRawFont(components.name,
                        components.ranges, 
                        components.fontStyle, 
                        components.fontWeight, 
                        components.fontFlags, 
                        components.type, 
                        components.number, 
                        -1,
                        -1,
                        1, 
                        0);
            }
        }
        return -1;
    }

    public int addDownloadFont(final DownloadFontComponents components) {
        if (isCreateMeCL()) {
            synchronized (this) {
                // Null paths are passed as empty strings; the trailing arguments are fixed
                // constants.
                return meCL.addStorageFont(components.name,
                        StringUtils.nullToEmpty(components.pathDat),
                        StringUtils.nullToEmpty(components.pathTmh),
                        StringUtils.nullToEmpty(components.pathTmv),
                        StringUtils.nullToEmpty(components.pathPit),
                        components.type,
                        components.number,
                        -1,
                        -1,
                        3,
                        3);
            }
        }
        return -1;
    }
    
    /**
     * Steps run in order: create the engine, update its font info, initialize the document, then
     * load the Bookform from the engine and push it back. Stored tables, snapshot and params
     * change only after all of these succeed; any exception leaves meCL null, so the instance
     * reports as not created. Method-level synchronized takes the same lock as the synchronized
     * blocks.
     */
    public synchronized void initializeMeCL(String key, int clFont, int clRender, int clPath, MeCLTables tables) {
        try {
            meCL = new MeCL(key, clFont, clRender, clPath, tables);
            new ViewerInfo(meCL).updateFontInfo();
            meCL.initializeDoc();
            bookform = new Bookform(meCL.loadMccBookform());
            meCL.updateBookform(bookform);

            this.tables = tables;
            this.settings.capture(bookform);
            params.setDirection(bookform.getTextDir());
            params.setRuby(bookform.getbRuby());

        } catch (Exception e) {
            meCL = null;
        }
    }

    public void finalizeMeCL() {
        if (this.isCreateMeCL()) {
            synchronized (this) {
                // The instance is released before the class-wide state, and the field is then
                // nulled so later calls take the no-engine path.
                meCL.release();
                MeCL.finalizeClass();
                meCL = null;
            }
        }
    }

    public int findText(String target, int startPosition, int[] offset) {
        // Defaults to searching forward, wrapping around and ignoring case.
        return findText(target, startPosition, offset, true, true, false);
    }
    public int findText(String target, int startPosition, int[] offset, boolean forward, boolean wrap, boolean case_sensitive) {
        try {
            if(this.isCreateMeCL()) {
                synchronized (this) {
                    return meCL.findText(target, startPosition, offset, forward, wrap, case_sensitive);
                }
            }
            else {
                // Returns 0 when there is no engine and -1 when the engine throws.
                return 0;
           }
        } catch (Exception e) {
            return -1;
        }
    }
    
    private boolean prepareArticle(MeCLTables articleTables, int width, int height) {
        if (this.isCreateMeCL() != true) {
            return false;
        }
        synchronized (this) {
            // Because applySettings returns false, the Bookform is pushed on every call; the area
            // is then set, so composition uses both the new settings and the new size.
            if (applySettings(articleTables) != true) {
                meCL.updateBookform(this.bookform);
            }
            updateArea(width, height);
        }
        // Runs after the lock is released; setDataSource takes the lock itself and uses the
        // articleKey already stored by the caller.
        final boolean result = setDataSource(articleKey);
        return result;    
    }

    public Bitmap getSheetBitmap(int index, int viewWidth, int viewHeight) {
        // Always returns a new bitmap of the view size; if the sheet cannot be composed it is
        // returned undrawn.
        final Bitmap bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        
        final SheetInfo sheetInfo = this.getSheetInfoByIndex(index);
        if (sheetInfo != null) {
            final Canvas canvas = new Canvas(bmp);

            final boolean reversed = LibraryManager.getInstance().getViewerPreferences().isColorTypeReversal();
            
            // The shared draw params are reset to this view size on each call before drawing.
            sheetDrawParams.set(viewWidth, viewHeight, 0, 0, 1f);
            SheetDrawUtils.drawSheetBackgroundElements(canvas, sheetInfo, viewWidth, viewHeight, reversed, sheetDrawParams, drawCallback);
            SheetDrawUtils.drawSheetForegroundElements(canvas, sheetInfo, viewWidth, viewHeight, null, reversed, sheetDrawParams, drawCallback);
        }
        
        return bmp;
    }

    /**
     * 文字サイズを設定する。
     * @param charSize 文字サイズ
     */
    public void setCharSize(int charSize) {
        synchronized (this) {
            if (this.isCreateMeCL()) {
                // Stores ten times the value for both H and W, e.g. 16 becomes 160, which
                // getCharSize divides back; nothing happens without an engine.
                final int charSizeFixHw = charSize * 10;
                bookform.setCharSizeH(charSizeFixHw);
                bookform.setCharSizeW(charSizeFixHw);
                meCL.updateBookform(bookform);
            }
        }
    }
    
    public boolean isCreateMeCL() {
        return meCL != null;
    }
    
    public boolean isFitSizeCalculatedOnce() {
        return fitSizeCalculated;
    }
}
