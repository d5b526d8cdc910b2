/*
 * Builds a snapshot of one sheet from a MeCL instance and serves it through read-only getters,
 * with rendering and reference lookups passed through to MeCL. The constructor copies per-sheet
 * numbers from numInfos, then fills one array per element kind (characters, images, lines, frame
 * lines, rectangles, backgrounds, gaiji, WPage links, audio, video). Each kind is loaded in two
 * calls: the first, with null buffers, gives the record count; the second fills flat buffers that
 * are cut into fixed-stride records. Reference-group strings load lazily on first use. errorCode
 * holds maxPage, and a non-positive value leaves the arrays empty and makes rendering and
 * reference methods return early.
 */
package jp.co.dalvozo.mecl;

public class SheetInfo {
	
	/**
	 * Negative status values. A maxPage passed in as one of these ends up in errorCode and trips
	 * every errorCode <= 0 guard in this class.
	 */
	public static final int MECL_ERR_NO_MEMORY = -1;

	public static final int MECL_ERR_NO_DATA = -2;

	public static final int MECL_ERR_NO_PAGE_DATA = -3;

	public static final int MECL_CERR_NO_SPACE = -100;

	public static final int MECL_CERR_INVALID_CONSTRUCTION = -101;

	public static final int MECL_CERR_INVALID_RUBYFMT = -102;

	public static final int MECL_CERR_INVALID_IMGSIZE = -103;

	public static final int MECL_CERR_INVALID_IMGFMT = -104;

	public static final int MECL_CERR_INVALID_IMGPUT = -105;

	public static final int MECL_CERR_INVALID_EXCMAIN = -106;

	public static final int MECL_CERR_COMMANDPROC = -107;

	public static final int MECL_CERR_FAILURE = -108;

	/**
	 * Slot indices into the numInfos array given to the constructor. Each constant names the
	 * numInfos entry its field is copied from.
	 */
	public static final int DATA_INFO_CHAR_NO = 0;

	public static final int DATA_INFO_LINE_NO = 1;

	public static final int DATA_INFO_FRAME_LINE_NO = 2;

	public static final int DATA_INFO_RECT_NO = 3;

	public static final int DATA_INFO_CHAR_BG_NO = 4;

	public static final int DATA_INFO_FRAME_BG_NO = 5;

	public static final int DATA_INFO_IMG_NO = 6;

	public static final int DATA_INFO_GAIJI_NO = 7;

	public static final int DATA_INFO_WPAGE_NO = 8;

	public static final int DATA_INFO_SHEET_NO = 9;

	public static final int DATA_INFO_TOP_TEXT_NO = 10;

	public static final int DATA_INFO_LAST_TEXT_NO = 11;

	public static final int DATA_INFO_REF_INDEX = 12;

	public static final int DATA_INFO_LAST_PAGE_FLG_NO = 13;

	public static final int DATA_INFO_MIHIRAKI_FLG_NO = 14;

	/**
	 * One past the highest slot index (14). The constructor reads slots 0 through 14, so numInfos
	 * needs at least this many entries whenever maxPage is positive.
	 */
	public static final int DATA_NUM_INFO_NUM = 15;

	// 関連Javaオブジェクト
	private MeCL mecl = null;

	/**
	 * シート番号
	 */
	private int sheetNo = -1;

	/**
	 * シートの先頭のテキスト番号
	 */
	private int topTextNo = -1;

	/**
	 * シートの最後のテキスト番号
	 */
	private int lastTextNo = -1;

	/**
	 * 所属グループ情報のインデックス
	 */
	private int refIndex = -1;

	/**
	 * 最終頁かどうか
	 */
	private int lastPageFlag = -1;

	/**
	 * 見開きシートかどうか
	 */
	private int mihirakiFlag = 0;

	/**
	 * 文字情報
	 */
	private SheetCharInfo[] charInfos = null;

	/**
	 * Unlike the other counts, this value is returned as is by getCharCount. The other count
	 * getters use the length of the loaded array instead.
	 */
	private int charCount = 0;

	/**
	 * 下線情報
	 */
	private SheetLineInfo[] lineInfos = null;

	/**
	 * This and the other stored counts below are set from numInfos but never read back. Their
	 * getters report the number of records actually loaded.
	 */
	private int lineCount = 0;

	/**
	 * 罫線情報
	 */
	private SheetLineInfo[] frameLineInfos = null;

	private int frameLineCount = 0;

	/**
	 * 矩形情報
	 */
	private SheetRectInfo[] rectInfos = null;

	private int rectCount = 0;

	/**
	 * 文字背景情報
	 */
	private SheetBgInfo[] charBgInfos = null;

	private int charBgCount = 0;

	/**
	 * 罫線背景情報
	 */
	private SheetBgInfo[] frameBgInfos = null;

	private int frameBgCount = 0;

	/**
	 * 画像情報
	 */
	private SheetImgInfo[] imgInfos = null;

	private int imgCount = 0;

	/**
	 * 外字情報
	 */
	private SheetGaijiInfo[] gaijiInfos = null;

	private int gaijiCount = 0;

	/**
	 * Wページリンク情報
	 */
	private SheetWPageInfo[] wPageInfos = null;

	private int wPageCount = 0;

	/**
	 * サウンド情報
	 */
	private SheetAudioInfo[] audioInfos = null;

	private int audioCount = 0;

	/**
	 * 動画情報
	 */
	private SheetVideoInfo[] videoInfos = null;

	private int videoCount = 0;

	/**
	 * 所属図表グループ情報
	 */
	private String[] refStrings = null;

	/**
	 * エラーコード
	 */
	private int errorCode = 0;

	/**
	 * 初期化
	 */
	public SheetInfo(MeCL mecl, int[] numInfos, int maxPage) {
		// Stored before the early return, so the methods that only delegate (getCaptionHeight,
		// getSheetCharCID, getUsedFontNoList) still reach MeCL on a failed sheet.
		this.mecl = mecl;

		// maxPage doubles as the status. With zero or a negative code, all fields keep their
		// defaults and every array stays null.
		errorCode = maxPage;
		if (errorCode <= 0)
			return;

		// Plain copies from fixed numInfos slots. mihirakiFlag must be set here, before the image
		// loop below reads isMihiraki().
		charCount = numInfos[DATA_INFO_CHAR_NO];
		lineCount = numInfos[DATA_INFO_LINE_NO];
		frameLineCount = numInfos[DATA_INFO_FRAME_LINE_NO];
		rectCount = numInfos[DATA_INFO_RECT_NO];
		charBgCount = numInfos[DATA_INFO_CHAR_BG_NO];
		frameBgCount = numInfos[DATA_INFO_FRAME_BG_NO];
		imgCount = numInfos[DATA_INFO_IMG_NO];
		gaijiCount = numInfos[DATA_INFO_GAIJI_NO];
		wPageCount = numInfos[DATA_INFO_WPAGE_NO];
		sheetNo = numInfos[DATA_INFO_SHEET_NO];
		topTextNo = numInfos[DATA_INFO_TOP_TEXT_NO];
		lastTextNo = numInfos[DATA_INFO_LAST_TEXT_NO];
		refIndex = numInfos[DATA_INFO_REF_INDEX];
		lastPageFlag = numInfos[DATA_INFO_LAST_PAGE_FLG_NO];
		mihirakiFlag = numInfos[DATA_INFO_MIHIRAKI_FLG_NO];

		int num;
		// A call with a null buffer is used as the record count. A count of zero or less skips
		// this kind, and charInfos stays null.
		num = this.mecl.getCharInfo(-1, null);
		if (num > 0) {
			// Each character record is 21 ints. For example, num = 3 gives a 63-int buffer, and
			// record 2 starts at offset 42.
			int[] buf = new int[num * 21];
			// If the fill call does not return a positive value, no array is created. getCharInfo
			// then returns null while getCharCount still reports the numInfos count.
			if (this.mecl.getCharInfo(-1, buf) > 0) {
				charInfos = new SheetCharInfo[num];
				for (int i = 0; i < num; i++) {
					charInfos[i] = new SheetCharInfo(buf, i
							* 21);
				}
			}
		}
		// Images use two parallel buffers: 16 ints and 1 string per record. Each SheetImgInfo also
		// receives MeCL, its index and the spread flag, which is read from mihirakiFlag set above.
		num = this.mecl.getImgInfo(null, null);
		if (num > 0) {
			int[] iBuf = new int[num * 16];
			String[] strBuf = new String[num * 1];
			if (this.mecl.getImgInfo(iBuf, strBuf) > 0) {
				imgInfos = new SheetImgInfo[num];
				for (int i = 0; i < num; i++) {
					imgInfos[i] = new SheetImgInfo(this.mecl, this.isMihiraki(), i, iBuf,
							i * 16, strBuf, i
							* 1);
				}
			}
		}
		// Underlines and the frame lines below both use SheetLineInfo records of 9 ints. Only the
		// underline query takes the -1 argument.
		num = this.mecl.getLineInfo(-1, null);
		if (num > 0) {
			int[] buf = new int[num * 9];
			if (this.mecl.getLineInfo(-1, buf) > 0) {
				lineInfos = new SheetLineInfo[num];
				for (int i = 0; i < num; i++) {
					lineInfos[i] = new SheetLineInfo(buf, i
							* 9);
				}
			}
		}
		num = this.mecl.getFrameLineInfo(null);
		if (num > 0) {
			int[] buf = new int[num * 9];
			if (this.mecl.getFrameLineInfo(buf) > 0) {
				frameLineInfos = new SheetLineInfo[num];
				for (int i = 0; i < num; i++) {
					frameLineInfos[i] = new SheetLineInfo(buf, i
							* 9);
				}
			}
		}
		// Rectangle records are 18 ints each.
		num = this.mecl.getRectInfo(-1, null);
		if (num > 0) {
			int[] buf = new int[num * 18];
			if (this.mecl.getRectInfo(-1, buf) > 0) {
				rectInfos = new SheetRectInfo[num];
				for (int i = 0; i < num; i++) {
					rectInfos[i] = new SheetRectInfo(buf, i
							* 18);
				}
			}
		}
		// Character backgrounds and the frame backgrounds below share the 15-int SheetBgInfo
		// layout.
		num = this.mecl.getCharBgInfo(-1, null);
		if (num > 0) {
			int[] buf = new int[num * 15];
			if (this.mecl.getCharBgInfo(-1, buf) > 0) {
				charBgInfos = new SheetBgInfo[num];
				for (int i = 0; i < num; i++) {
					charBgInfos[i] = new SheetBgInfo(buf, i
							* 15);
				}
			}
		}
		num = this.mecl.getFrameBgInfo(null);
		if (num > 0) {
			int[] buf = new int[num * 15];
			if (this.mecl.getFrameBgInfo(buf) > 0) {
				frameBgInfos = new SheetBgInfo[num];
				for (int i = 0; i < num; i++) {
					frameBgInfos[i] = new SheetBgInfo(buf, i
							* 15);
				}
			}
		}
		// Gaiji records pair 8 ints with 1 string. Record i reads ints from i * 8 and its string
		// from i.
		num = this.mecl.getGaijiInfo(-1, null, null);
		if (num > 0) {
			int[] iBuf = new int[num * 8];
			String[] strBuf = new String[num * 1];
			if (this.mecl.getGaijiInfo(-1, iBuf, strBuf) > 0) {
				gaijiInfos = new SheetGaijiInfo[num];
				for (int i = 0; i < num; i++) {
					gaijiInfos[i] = new SheetGaijiInfo(this.mecl, iBuf,
							i * 8, strBuf, i
									* 1);
				}
			}
		}
		// WPage links invert the usual shape: 1 int and 2 strings per record. With num = 2, iBuf
		// has 2 entries and strBuf has 4, and record 1 reads int 1 and strings 2 and 3.
		num = this.mecl.getWPageInfo(null, null);
		if (num > 0) {
			int[] iBuf = new int[num * 1];
			String[] strBuf = new String[num * 2];
			if (this.mecl.getWPageInfo(iBuf, strBuf) > 0) {
				wPageInfos = new SheetWPageInfo[num];
				for (int i = 0; i < num; i++) {
					wPageInfos[i] = new SheetWPageInfo(iBuf, i
							* 1, strBuf, i
							* 2);
				}
			}
		}

		// サウンド
		num = this.mecl.getAudioInfo(null, null);
		// Audio records are 8 ints plus 1 string, in the same two-call pattern.
		if (num > 0) {
			int[] iBuf = new int[num * 8];
			String[] strBuf = new String[num * 1];
			if (this.mecl.getAudioInfo(iBuf, strBuf) > 0) {
				audioInfos = new SheetAudioInfo[num];
				for (int i = 0; i < num; i++) {
					audioInfos[i] = new SheetAudioInfo(iBuf, i
							* 8, strBuf, i
							* 1);
				}
			}
		}
		// 動画
		num = this.mecl.getVideoInfo(null, null);
		// Video records are 11 ints plus 2 strings. Record i reads strings at offsets 2i and 2i +
		// 1.
		if (num > 0) {
			int[] iBuf = new int[num * 11];
			String[] strBuf = new String[num * 2];
			if (this.mecl.getVideoInfo(iBuf, strBuf) > 0) {
				videoInfos = new SheetVideoInfo[num];
				for (int i = 0; i < num; i++) {
					videoInfos[i] = new SheetVideoInfo(iBuf, i
							* 11, strBuf, i
							* 2);
				}
			}
		}
	}

	/**
	 * 所属図表情報を読み込む
	 */
	private void loadRefStrings() {
		// Fetched only once; the null check caches the result. Slot 0 is the group key passed to
		// the image calls, slot 1 is returned as the title, and slot 2 as the caption.
		if (refStrings == null) {
			refStrings = new String[3];
			mecl.getRefImageInfo(mecl.getDataSourcePath(), refIndex, refStrings);
		}
	}

	/**
	 * サウンド数を取得
	 */
	public int getAudioCount() {
		// The count getters report 0 when a kind was skipped or failed to load. Looping from 0 to
		// the count is therefore safe even without data.
		if (audioInfos != null) {
			return audioInfos.length;
		}
		return 0;
	}

	/**
	 * サウンド情報を取得
	 * 
	 * @param index
	 *            サウンドインデックス(0からスタート)
	 * @return サウンド情報(下記を参照)
	 * @see SheetAudioInfo
	 */
	public SheetAudioInfo getAudioInfo(int index) {
		// The index getters return null for a negative or too-large index, or an unloaded kind,
		// rather than throwing.
		if (audioInfos != null && index >= 0 && index < audioInfos.length) {
			return audioInfos[index];
		}
		return null;
	}

	/**
	 * キャプションの文字サイズを取得する
	 * 
	 * @param fontNo
	 *            フォント番号 １～
	 * @return キャプションの文字サイズ
	 */
	public int getCaptionHeight(int fontNo) {
		// Goes straight to MeCL with no errorCode guard, so it works even on a sheet that failed
		// to load.
		return mecl.getCaptionHeight(fontNo);
	}

	/**
	 * キャプション文字画像のビットパターンを取得する。
	 * 
	 * @param pixels
	 *            画像を受け取る配列 色には透過情報入り(ARGB)のint値で返します 参考：
	 *            http://developer.android.com/reference/android/graphics/Color.html
	 * @param gaijiNo
	 *            文字情報の配列indexを指定します
	 */
	public void getCaptionPixels(int[] pixels, int gaijiNo) {
		mecl.rasterizeCaptionChar(pixels, gaijiNo);
	}

	/**
	 * 文字背景情報の数を取得
	 */
	public int getCharBgCount() {
		if (charBgInfos != null) {
			return charBgInfos.length;
		}
		return 0;
	}

	/**
	 * 文字背景情報を取得
	 * 
	 * @param index
	 *            文字背景インデックス(0からスタート)
	 * @return 文字背景情報(下記を参照)
	 * @see SheetBgInfo
	 */
	public SheetBgInfo getCharBgInfo(int index) {
		if (charBgInfos != null && index >= 0 && index < charBgInfos.length) {
			return charBgInfos[index];
		}
		return null;
	}

	/**
	 * 文字数を取得
	 */
	public int getCharCount() {
		// Returns the numInfos value, not charInfos.length. The two can differ if the character
		// fill call failed.
		return charCount;
	}

	/**
	 * 文字情報を取得
	 * 
	 * @param index
	 *            文字情報インデックス(0からスタート)
	 * @return 文字情報(下記を参照)
	 * @see SheetCharInfo
	 */
	public SheetCharInfo getCharInfo(int index) {
		if (charInfos != null && index >= 0 && index < charInfos.length) {
			return charInfos[index];
		}
		return null;
	}

	/**
	 * 該当するテキスト位置の文字情報を取得
	 * 
	 * @param textNo
	 *            テキスト位置(0からスタート)
	 * @return 文字情報(下記を参照)
	 * @see SheetCharInfo
	 */
	public SheetCharInfo getCharInfoByTextNo(int textNo) {
		// Queries MeCL on every call and wraps the single returned record at offset 0. The result
		// is a new object, not an entry of charInfos.
		int[] charInfo = mecl.getCharInfoByTextNo(textNo);
		if (charInfo != null) {
			return new SheetCharInfo(charInfo, 0);
		}
		return null;
	}

	/**
	 * エラーコードを取得
	 * 
	 * @return 下記を参照
	 * @see MeCL
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * 罫線背景情報の数を取得
	 */
	public int getFrameBgCount() {
		if (frameBgInfos != null) {
			return frameBgInfos.length;
		}
		return 0;
	}

	/**
	 * 罫線背景情報を取得
	 * 
	 * @param index
	 *            罫線背景インデックス(0からスタート)
	 * @return 罫線背景情報(下記を参照)
	 * @see SheetBgInfo
	 */
	public SheetBgInfo getFrameBgInfo(int index) {
		if (frameBgInfos != null && index >= 0 && index < frameBgInfos.length) {
			return frameBgInfos[index];
		}
		return null;
	}

	/**
	 * 罫線線情報の数を取得
	 */
	public int getFrameLineCount() {
		if (frameLineInfos != null) {
			return frameLineInfos.length;
		}
		return 0;
	}

	/**
	 * 罫線線情報を取得
	 * 
	 * @param index
	 *            罫線線インデックス(0からスタート)
	 * @return 罫線線情報(下記を参照)
	 * @see SheetLineInfo
	 */
	public SheetLineInfo getFrameLineInfo(int index) {
		if (frameLineInfos != null && index >= 0
				&& index < frameLineInfos.length) {
			return frameLineInfos[index];
		}
		return null;
	}

	/**
	 * 外字数を取得
	 */
	public int getGaijiCount() {
		if (gaijiInfos != null) {
			return gaijiInfos.length;
		}
		return 0;
	}

	/**
	 * 外字情報を取得
	 * 
	 * @param index
	 *            外字情報インデックス(0からスタート)
	 * @return 外字情報(下記を参照)
	 * @see SheetGaijiInfo
	 */
	public SheetGaijiInfo getGaijiInfo(int index) {
		if (gaijiInfos != null && index >= 0 && index < gaijiInfos.length) {
			return gaijiInfos[index];
		}
		return null;
	}

	/**
	 * 指定テキストに適切な外字情報を取得
	 * 
	 * @param index
	 *            テキスト番号(0からスタート)
	 * @return 外字情報(下記を参照)
	 * @see SheetGaijiInfo
	 */
	public SheetGaijiInfo getGaijiInfoByTextNo(int index) {
		if (gaijiInfos != null) {
			for (int i = 0; i < gaijiInfos.length; i++) {
				// Linear scan that returns the first gaiji whose text number matches. Null entries
				// are skipped, and null is returned when nothing matches.
				if (gaijiInfos[i] != null && gaijiInfos[i].getTextNo() == index) {
					return gaijiInfos[i];
				}
			}
		}
		return null;
	}

	/**
	 * 画像数を取得
	 */
	public int getImgCount() {
		if (imgInfos != null) {
			return imgInfos.length;
		}
		return 0;
	}

	/**
	 * 画像情報を取得
	 * 
	 * @param index
	 *            画像情報インデックス(0からスタート)
	 * @return 画像情報(下記を参照)
	 * @see SheetImgInfo
	 */
	public SheetImgInfo getImgInfo(int index) {
		if (imgInfos != null && index >= 0 && index < imgInfos.length) {
			return imgInfos[index];
		}
		return null;
	}

	/**
	 * シート上のテキスト番号の終点を取得
	 */
	public int getLastTextNo() {
		return lastTextNo;
	}

	/**
	 * 下線情報の数を取得
	 */
	public int getLineCount() {
		if (lineInfos != null) {
			return lineInfos.length;
		}
		return 0;
	}

	/**
	 * 下線情報の取得
	 * 
	 * @param index
	 *            下線インデックス(0からスタート)
	 * @return 下線情報(下記を参照)
	 * @see SheetLineInfo
	 */
	public SheetLineInfo getLineInfo(int index) {
		if (lineInfos != null && index >= 0 && index < lineInfos.length) {
			return lineInfos[index];
		}
		return null;
	}

	/**
	 * 初期化時に指定したエリア情報に従い、エリア全体をビットマップ化する
	 * 
	 * @param pixels
	 *            int配列 画素情報取得先(適当な画素数分要素数を確保した配列を指定)
	 */
	public void getPixels(int[] pixels) {
		// Renders at the MeCL area size, origin (0, 0), scale 1, with no range colours. The pixels
		// array must hold at least area width times height entries.
		getPixels(pixels, mecl.getAreaWidth(), mecl.getAreaHeight(), 0, 0, 1,
				null, false);
	}

	/**
	 * 指定した位置・倍率・エリア情報等に従い、エリア全体をビットマップ化する。 BitmapFactoryなどを使って生成した
	 * Bitmapのビットパターンを取得するには、下記のように Bitmap.setPixels の引数に利用します。
	 * 
	 * <pre>
	 * Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	 * int[] buf = new int[width * height];
	 * sheetInfo.getPixels(buf, width, height, 0, 0, 1, null, false);
	 * bm.setPixels(buf, 0, width, 0, 0, width, height);
	 * </pre>
	 * 
	 * @param pixels
	 *            int配列 画素情報取得先(適当な画素数分要素数を確保した配列を指定)
	 * @param width
	 *            取得したいビットマップの横幅
	 * @param height
	 *            取得したいビットマップの縦幅
	 * @param left
	 *            エリアの画面上の基準点（左上）のX座標
	 * @param top
	 *            エリアの画面上の基準点（左上）のY座標
	 * @param scale
	 *            エリアの画面上の拡大（縮小）率について 1.0=100% = 1より小さいと縮小、大きいと拡大
	 * @param rColor
	 *            範囲色指定
	 * @param rColorMode
	 *            範囲色反映モード
	 *            trueの場合範囲色はエリアに対する反映率で合成 falseの場合範囲色をそのまま合成
	 */
	public void getPixels(int[] pixels, int width, int height, int left,
			int top, float scale, RangeColor[] rColor, boolean rColorMode) {
		// Nothing is drawn for a failed sheet; pixels is left untouched.
		if (errorCode <= 0)
			return;

		// An undersized buffer is ignored without any error. For example, a 100 × 50 request needs
		// at least 5000 ints, and a 4999-int array returns here.
		if (pixels.length < width * height)
			return;

		mecl.rasterizeChar(pixels, width, height, left, top, scale, rColor, rColorMode);
	}

	/**
	 * 初期化時に指定したエリア情報に従い、エリア全体をビットマップ化する
	 * 
	 * @param rColor
	 *            範囲色指定
	 * @param rColorMode
	 *            範囲色反映モード
	 *            trueの場合範囲色はエリアに対する反映率で合成 falseの場合範囲色をそのまま合成
	 * @deprecated 代わりに public void getPixels(int[] pixels, int width,
	 *             int height, int left, int top, float scale, RangeColor[]
	 *             rColor, boolean rColorMode) をご利用下さい
	 */
	@Deprecated
	public int[] getPixels(RangeColor[] rColor, boolean rColorMode) {
		if (errorCode <= 0)
			return null;
		// Allocates a fresh buffer sized to the area, or returns null on a failed sheet, instead
		// of filling one supplied by the caller.
		int[] buf = new int[mecl.getAreaWidth() * mecl.getAreaHeight()];
		mecl.rasterizeChar(buf, 0, 0, 0, 0, 1, rColor, rColorMode);
		return buf;
	}

	/**
	 * 矩形情報の数を取得
	 */
	public int getRectCount() {
		if (rectInfos != null) {
			return rectInfos.length;
		}
		return 0;
	}

	/**
	 * 矩形情報の取得
	 * 
	 * @param index
	 *            矩形インデックス(0からスタート)
	 * @return 矩形情報(下記を参照)
	 * @see SheetRectInfo
	 */
	public SheetRectInfo getRectInfo(int index) {
		if (rectInfos != null && index >= 0 && index < rectInfos.length) {
			return rectInfos[index];
		}
		return null;
	}

	/**
	 * 所属画像をバイナリとして取得
	 * 
	 * @param index
	 *            所属画像インデックス 0からスタートの1画像対応
	 * @return 成功したらバイナリ
	 */
	public byte[] getRefGroupImageBytes(int index) {
		if (errorCode <= 0)
			return null;

		// Ensures refStrings is filled before slot 0 is used as the group key. The constant 3 and
		// the caller's index are passed through, whereas getRefImageBytes passes 0 and 0.
		loadRefStrings();
		return mecl.getGroupImageBytes(mecl.getDataSourcePath(), refStrings[0],
				3, index);
	}

	/**
	 * 所属画像の枚数取得
	 * 
	 * @return 取得できた画像の枚数
	 */
	public int getRefGroupImageCount() {
		if (errorCode <= 0)
			return 0;

		loadRefStrings();
		// The count is looked up by the same slot-0 group key used by both image byte getters.
		return mecl.getGroupImageCount(mecl.getDataSourcePath(), refStrings[0]);
	}

	/**
	 * 所属画像をバイナリとして取得
	 * 
	 * @return 画像バイナリ
	 */
	public byte[] getRefImageBytes() {
		if (errorCode <= 0)
			return null;

		loadRefStrings();
		return mecl.getGroupImageBytes(mecl.getDataSourcePath(),
				refStrings[0], 0, 0);
	}

	/**
	 * 所属画像の説明を取得
	 * 
	 * @return 説明キャプション
	 */
	public String getRefImageCaption() {
		if (errorCode <= 0)
			return null;

		loadRefStrings();
		// Slot 2 of the lazily loaded reference strings holds the caption.
		return refStrings[2];
	}

	/**
	 * 所属図表のタイトルを取得
	 * 
	 * @return タイトル
	 */
	public String getRefImageTitle() {
		if (errorCode <= 0)
			return null;

		loadRefStrings();
		// Slot 1 of the reference strings holds the title.
		return refStrings[1];
	}

	/**
	 * 所属図表情報へのインデックスを取得
	 * 
	 * @return インデックス
	 */
	public int getRefIndex() {
		return refIndex;
	}

	/**
	 * 指定した文字のCIDを取得
	 */
	public int getSheetCharCID(int index) {
		// Delegates to MeCL with the index unchanged. The index is not checked against charInfos
		// here.
		return mecl.getSheetCharCID(index);
	}

	/**
	 * シート全体の先頭のテキスト番号からの通算のシート番号を取得
	 */
	public int getSheetNo() {
		return sheetNo;
	}

	/**
	 * シート上のテキスト番号の始点を取得
	 */
	public int getTopTextNo() {
		return topTextNo;
	}

	/**
	 * 
	 * @param list
	 *            使用しているフォント番号を受け取る配列
	 */
	public int getUsedFontNoList(int[] list) {
		// The caller supplies the array to fill, and MeCL's return value is passed back unchanged.
		return mecl.getSheetUsedFontNoList(list);
	}

	/**
	 * 動画数を取得
	 */
	public int getVideoCount() {
		if (videoInfos != null) {
			return videoInfos.length;
		}
		return 0;
	}

	/**
	 * 動画情報を取得
	 * 
	 * @param index
	 *            動画情報インデックス(0からスタート)
	 * @return 動画情報(下記を参照)
	 * @see SheetVideoInfo
	 */
	public SheetVideoInfo getVideoInfo(int index) {
		if (videoInfos != null && index >= 0 && index < videoInfos.length) {
			return videoInfos[index];
		}
		return null;
	}

	/**
	 * Wページ数を取得
	 */
	public int getWPageCount() {
		if (wPageInfos != null) {
			return wPageInfos.length;
		}
		return 0;
	}

	/**
	 * Wページ情報を取得
	 * 
	 * @param index
	 *            Wページ情報インデックス(0からスタート)
	 * @return Wページ情報(下記を参照)
	 * @see SheetWPageInfo
	 */
	public SheetWPageInfo getWPageInfo(int index) {
		if (wPageInfos != null && index >= 0 && index < wPageInfos.length) {
			return wPageInfos[index];
		}
		return null;
	}

	/**
	 * 最終頁かどうか
	 * 
	 * @return 最終頁=true
	 */
	public boolean isLastPage() {
		// Any nonzero value counts as true. lastPageFlag starts at -1, so a sheet built with
		// maxPage <= 0 reports true here.
		return lastPageFlag != 0;
	}

	/**
	 * 見開きシートかどうか
	 * 
	 * @return 見開きシート=true
	 */
	public boolean isMihiraki() {
		// mihirakiFlag starts at 0, so a sheet that returned early from the constructor reports
		// false. This value is also fed to every SheetImgInfo during loading.
		return mihirakiFlag != 0;
	}
}
