/*
 * Wraps a native document layout and rendering engine behind one Java object, plus static helpers
 * that encode, decode and convert files without an instance. Each instance keeps an engine handle
 * from nativeInitializeRootPath and passes it as the first argument to every instance native call.
 * A state field gates the calls in a fixed order: initializeDoc moves from IDLE to INITIALIZED, a
 * setDataSource variant moves to SET_DATA, and compositeBySheetNo or compositeByTextNo move to
 * COMPOSITED and return a SheetInfo. Many calls, static or not, run under one class-wide lock, so
 * they are serialized across all instances; the rest call the engine without it. release frees the
 * handle and resets the state to IDLE.
 */
package jp.co.dalvozo.mecl;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class MeCL {
	/**
	 * One record from an alttext search: the text-number range of the alt text, plus the type and
	 * text-number range of the command it is attached to.
	 */
	public static class FindAlttextResult {
		/**
		 * Candidate values for targetCommandType; being static fields, they are shared by every
		 * result rather than held per record.
		 */
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_UNKNOWN = 0;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG = 1;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI = 2;

		public int alttextBeginTextNo;
		public int alttextEndTextNo;
		public int targetCommandType;
		public int targetCommandBeginTextNo;
		public int targetCommandEndTextNo;

		/**
		 * Arguments are taken in the same order in which findAllAlttext unpacks each five-int
		 * group from the native array.
		 */
		public FindAlttextResult(int textNoBeginAlttext,
				int textNoEndAlttext, int typeTargetCommand,
				int textNoBeginTargetCommand, int textNoEndTaregtCommand) {
			this.alttextBeginTextNo = textNoBeginAlttext;
			this.alttextEndTextNo   = textNoEndAlttext;

			this.targetCommandType      = typeTargetCommand;
			this.targetCommandBeginTextNo = textNoBeginTargetCommand;
			this.targetCommandEndTextNo   = textNoEndTaregtCommand;
		}

		/**
		 * Prints all five fields in one bracketed line, which is useful when logging search
		 * results.
		 */
		@Override
		public String toString() {
			return "[alttextBeginTextNo=" + this.alttextBeginTextNo + ", "
					+ "alttextEndTextNo=" + this.alttextEndTextNo + ", "
					+ "targetCommandType=" + this.targetCommandType + ", "
					+ "targetCommandBeginTextNo=" + this.targetCommandBeginTextNo + ", "
					+ "targetCommandEndTextNo=" + this.targetCommandEndTextNo
					+ "]";
		}
	}

	/**
	 * Callbacks that this class forwards to from prepareContentFile and existsContentFile; when no
	 * manager is set, those methods return -1 and false instead.
	 */
	public interface IContentFileManager {
		public int prepareContentFile(String filename);

		public boolean existsContentFile(String filename);
	}

	/**
	 * Limits compared with the rounded diagonal-over-docOption value in the second constructor: up
	 * to 5 is small, up to 7 is medium, and anything above is large.
	 */
	public static final int DISPLAY_SIZE_THRESHOLD_SMALL   = 5;
	public static final int DISPLAY_SIZE_THRESHOLD_MIDIUM  = 7;
	/**
	 * Size classes passed to nativeInitializeRootPath as displaySizeType.
	 */
	public static final int DISPLAY_SIZE_TYPE_SMALL  = 0;
	public static final int DISPLAY_SIZE_TYPE_MIDIUM = 1;
	public static final int DISPLAY_SIZE_TYPE_LARGE  = 2;
	/**
	 * Engine pointer from nativeInitializeRootPath. It is 0 before construction and after release,
	 * and every instance native call takes it as h.
	 */
	private long nativeHandle = 0;
	/**
	 * Path from the most recent setDataSource variant; it stays null until one of them runs.
	 */
	private String dataSourcePath = null;
	/**
	 * Selects between nativeGetGaijiImage (0) and the Mag variant in getGaijiImage; only the first
	 * constructor sets it, so the second leaves it at 0.
	 */
	private int contentMode = 0;
	/**
	 * Serves as the divisor for the diagonal in the second constructor, and is passed to
	 * nativeInitializeDoc as opt.
	 */
	private int docOption;
	/**
	 * Display sizes and area sizes are tracked apart: updateDisplaySize resets both, while
	 * updateAreaSize changes only the area.
	 */
	private int displayWidth;
	private int areaWidth;
	private int displayHeight;
	private int areaHeight;
	/**
	 * Last sheet number handed to native composition; it is -1 until compositeBySheetNo runs.
	 */
	private int sheetNo = -1;
	/**
	 * A 15-int output buffer that each composition fills. The same array object is reused on every
	 * call and passed to each new SheetInfo.
	 */
	private int[] compositionBuffer = new int[15];
	/**
	 * Set to a real size class by both constructors; -1 is only the field default.
	 */
	private int displaySizeType = -1;
	/**
	 * States are numbered in call order (0 to 3), so the guards can compare with < to mean "not
	 * yet reached".
	 */
	public static final int STATE_IDLE        = 0;
	public static final int STATE_INITIALIZED = STATE_IDLE + 1;
	public static final int STATE_SET_DATA    = STATE_INITIALIZED + 1;
	public static final int STATE_COMPOSITED  = STATE_SET_DATA + 1;
	/**
	 * Moved forward by initializeDoc, the setDataSource variants and the composite methods; only
	 * release moves it back to IDLE.
	 */
	private int state = STATE_IDLE;
	private IContentFileManager contentFileManager = null;
	/**
	 * Static, so a single monitor serializes guarded native calls across every instance and the
	 * static helpers alike.
	 */
	private static final Object callLock = new Object();

	// Load the native library; a missing library is ignored here.
	static {
		// nativeClassInit runs only after a successful load. If the library is missing, any later
		// native call throws UnsatisfiedLinkError at call time, which is why checkVersionCode
		// catches Error.
		try {
			System.loadLibrary("mecl");
			nativeClassInit();
		} catch (UnsatisfiedLinkError e) {
		}
	}

	/**
	 * Instance natives take the handle as h. Arrays passed in are filled by the engine in the
	 * wrappers below, e.g. compositionBuffer and the geometry array in getTextRangeArea.
	 */
	private native long nativeInitializeRootPath(String path, AssetManager am, int displaySizeType, int contentMode, int viewMode, String vtOptions, String vtOptionMetas, String vtAVTParag, String vtAVTChar, String vtAVTFont, String vtAVTNegativePlus);
	private native int nativeInitializeDoc(long h, int width, int height, int opt);
	private native void nativeRelease(long h);
	private native int nativeSetTargetContent(long h, String filename, int fontno, int fontIndex);
	private native int nativeSetTargetContentMag(long h, String filename);
	private native int nativeSetTargetContentText(long h, String strxhtml);
	private native int nativeSizeThatFits(long h, int width, int height, int flags, int useInnerFont, int mode, int[] data);
	private native int nativeCompositionBySheetNo(long h, int sn, int[] d);
	private native int nativeGetImage(long h, String path, byte[] bytes);
	private native int nativeGetGaijiImage(long h, String path, String filename, byte[] bytes);
	private native int nativeGetGaijiImageMag(long h, String path, String filename, byte[] bytes);
	private native int nativeGetGroupImage(long h, String path, String filename, int groupCount, byte[] d, int pageno);
	private native int nativeGetGroupImageCount(long h, String path, String filename);
	private native int nativeGetCaptionHeight(long h, int index);
	private native int[] nativeLoadBookform(long h);
	private native int nativeSetBookform(long h, int[] d);
	private native int nativeGetSheetCount(long h);
	private native int[] nativeGetTableTextNoFromPos(long h, int tableNo, int startPos, int endPos, int[] d);
	private native int nativeGetContentNum(long h);
	private native int nativeGetContentSize(long h, int index);
	private native String nativeGetContentName(long h, int index);
	private native String nativeGetContentDir(long h, int index);
	private native int[] nativeGetViewerDefaultValue(long h);
	private native int[] nativeGetViewerValidity(long h);
	private native int nativeExpandPaperSize(long h);
	private native int nativeGetSheetUsedFontNoList(long h, int[] d);
	private native int nativeGetSheetCharCID(long h, int fn);
	private native int nativeGetLastTextNoFromSheetNo(long h, int sn);
	private native int nativeGetTopTextNoFromSheetNo(long h, int sn);
	private native String nativeGetUtf16Text(long h, String string);
	private native int nativeTextNoFromPos(long h, int tpos, int bpos);
	private native int nativeGetColorByAnchorID(long h, int timingId, int timingType);
	private native String nativeGetAnchorInfo(long h, int tpos, int bpos, int apos, int[] info);
	private native String nativeGetTextRangeStr(long h, int startTextNo, int endTextNo, int targetIsographic);
	private native int nativeGetTextRangeRect(long h, int startTextNo, int endTextNo, int targetIsographic, int[] pos, int[] area);
	private native int nativeGetSheetNoFromTextNo(long h, int position);
	private native int nativeGetMihiraki(long h);
	private native int nativeGetCharPos(long h, int textNo, int positionDirection);
	private native int nativeGetCharPosForHontoSpeech(long h, int textNo, int positionDirection);
	private native String nativeGetMccVersion(long h);
	private native int nativeSearchFullText(long h, String searchStr, int[] resultBuffer, int[] area, int dirForward);
	private native int nativeFindAlttext(long h, int figureTextNo, int isForward, int isSearchPerWord, int[] result);
	private native int nativeFindText(long h, String seartchStr, int textPos, int[] resultBuffer, int dirForward, int direction, int ignoreRuby);
	private native int[] nativeFindAllAlttext(long h, int ignoreRuby);
	private native String nativeGetReadableText(long h, int textNoFrom, int textNoTo, int ignoreRuby, int[] result);
	private native String nativeGetReadableTextForHontoSpeech(long h, int textNoFrom, int textNoTo, int ignoreRuby, int[] result);
	private native void nativeSetViewerType(long h, int type);
	private native int nativeGetStripCommandLength(long h, int startTextNo, int endTextNo);
	private native void nativeUpdateAreaSize(long h, int width, int height);
	private native void nativeUpdateDisplaySize(long h, int width, int height);
	private native void nativeSetCalcSpaceMultiplyingFactor(long h, double factor);
	private native int nativeCheckShopId(long h, String userIDstr);
	private native int nativeGetUserId(long h);
	private native int nativeGetRefImageInfo(long h, String path, int groupCount, String[] filename);
	private native void nativeSetDisableLinkColor(long h, int val);
	private native void nativeSetInheritCharColor(long h, int val);
	private native void nativeSetDisableMihiraki(long h, int val);
	private native void nativeSetDisableModifyCharColor(long h, int val);
	private native void nativeSetAvailableFontFlag(long h, int flag);
	/**
	 * Static natives need no handle and can be called before any instance exists.
	 */
	private static native String nativeDecodeTimedProductKey(String in);
	private static native String nativeEncodeMCMagazineUID(String in);
	private static native void nativeFreePointer(long ptr);
	private native void nativeSetLinkColors(long h, int backgroundColor, int foregroundColor, int frameColor);
	private native int[] nativeGetDetailErrStatus(long h);
	private static native int nativeGetVersionCode();
	private native int[] nativeGetV2TextPositionArray(long h, int[] ret);
	private native byte[] nativeGetDecryptedBytesFromFile(long h, String fname);
	private native int nativeWriteDecryptedFileFromFile(long h, String output, String fname);
	private native int nativeAddRawFont(long h, String fontName, int[] ttfData, int fontIndex, int lcdEnable,
			int useGaijiWeight, int boldWeight, int shadowWeight, int boldRot, int italicAngle, int shadowX, int shadowY);
	private native int nativeAddStorageFont(long h, String fontname, String filename, int index, int lcdEnable, int gaijiWeight,
			int boldWeight, int fakeBoldWeight, int fakeShadowWeight, int italicAngle, int shadowX, int shadowY);
	private native int nativeAddStorageFont2(long h, String fontfile, String metafile, String halfFontname, String boldFontname,
			String gaijiFontname, int halfIndex, int boldIndex, int lcdEnable, int fakeBoldWeight, int gaijiBoldWeight, int fakeShadowWeight);
	private native int nativeAddStorageSplitFonts(long h, String path, String filename, int noListGlyph, int noListUnicode,
			int dataNoList, int dataUnicode, int index, int hintFlg, int fakeBold, int fakeShadowWeight, int gaijiFakeBold);
	private native int nativeGetAudioInfo(long h, int[] audioInfo, String[] resourcePath);
	private native String nativeGetBookInfo(long h, int idx);
	private native String nativeGetCapString(long h, int index);
	private native int nativeGetCharBgInfo(long h, int characterIndex, int[] charBgInfo);
	private native int nativeGetCharInfo(long h, int characterIndex, int[] data);
	private native int[] nativeGetCharInfoByTextNo(long h, int textNo);
	private native String nativeGetContentOriginalText(long h, String filename);
	private native String nativeGetContentSubstring(long h, int start, int end);
	private native int[] nativeGetFontInfo(long h, int[] data);
	private native String nativeGetFontLabel(long h, int no);
	private native int nativeGetFrameBgInfo(long h, int[] frameBgInfo);
	private native int nativeGetFrameLineInfo(long h, int[] frameLineType);
	private native int nativeGetGaijiInfo(long h, int gaijiIndex, int[] info, String[] resourcePath);
	private native int nativeGetImgInfo(long h, int[] data, String[] resourcePath);
	private native int nativeGetLineInfo(long h, int lineIndex, int[] data);
	private native int[] nativeGetLinkPos(long h, String id, int[] info);
	private native int nativeGetLinkPosFromLabel(long h, String label);
	private native String nativeGetLinkTitle(long h, String id, int type);
	private native int nativeGetRectInfo(long h, int type, int[] data);
	private native String nativeGetTextByTextPosition(long h, int startTextNo, int blockNo, int endTextNo, int returnEscape);
	private native String nativeGetTextByTextPosition2(long h, int startTextNo, int blockNo, int endTextNo, int returnEscape, int isographicTextNo);
	private native int nativeGetVideoInfo(long h, int[] videoInfo, String[] resourcePath);
	private native int[] nativeGetViewerOverrideValue(long h, String id, String type);
	private native int nativeGetWPageInfo(long h, int[] canvasInfo, String[] path);
	private native int nativeRasterizeCaptionChar(long h, int[] data, int characterIndex);
	private native int nativeRasterizeChar(long h, int[] data, int characterIndex, int frameNo, int frameNo2, int rasterType,
			float scaleY, int[] rangeColors, int doClip);
	private native int nativeRasterizeSingleChar(long h, int[] data, int baseCodePoint, int subCodePoint, int characterIndex,
			int[] textureCache, int destX, int destY);
	private native int nativeRasterizeSingleChar2(long h, int[] data, int baseCodePoint, int subCodePoint, int width, int height,
			float scaleY, int[] charColor, int charCount);
	private native void nativeSetPlatformMedia(long h, int viewMode);
	private static native byte[] nativeGetEncryptFileBytes(String cheshireFilename, int type);
	private static native int nativeDecodeFileToFile(String strInputFile, String strOutputFile, int iBookMarkID);
	private static native int nativeDecodeStreamToFile(InputStream inStream, String strOutputFile, int iBookMarkID);
	private static native byte[] nativeReadMcryptInputStream(InputStream inStream, int iBookMarkID);
	private static native int nativeDecodeMcryptStreamToStream(InputStream inStream, OutputStream outputStream);
	private static native String nativeGetOrgFileName(String dirpath, String cid, String userid, String in);
	private static native void nativeSetResources(Resources res);
	private static native byte[] nativeUnicodeToEUCJP(String src);
	private static native byte[] nativeUnicodeToSJIS(String src);
	private static native int nativeConvertMCC(String strInFile, int bookMarkId, int convertMode);
	private static native void nativeSetCallback(MeCL cls);
	private static native void nativeClassInit();
	private static native int[] nativeGetViewerDefaultValueOnMemory(byte[] decryptedDat, byte[] w2jDat);
	private static native int[] nativeGetViewerValidityOnMemory(byte[] w2jDat);
	private static native void nativeFinalizeClass();

	/**
	 * Hands the Android Resources to the native side once for the whole class, not per instance.
	 */
	public static void setResources(Resources res) {
		nativeSetResources(res);
	}

	/**
	 * The encoding converters return the engine's byte arrays directly and take no lock.
	 */
	public static byte[] unicodeToEUCJP(String src) {
		return nativeUnicodeToEUCJP(src);
	}

	public static byte[] unicodeToSJIS(String src) {
		return nativeUnicodeToSJIS(src);
	}

	/**
	 * When the name does not end in ".dat" but contains it, everything after the last ".dat" is
	 * cut off: "book.dat.tmp" becomes "book.dat", while "book.txt" stays as it is because
	 * lastIndexOf returns -1. A null name throws at endsWith.
	 */
	public static String getOriginalName(String dirpath, String cid, String userid, String in) {
		if (!in.endsWith(".dat")) {
			int pos = in.lastIndexOf(".dat");
			if (pos >= 0) {
				in = in.substring(0, pos) + ".dat";
			}
		}

		return nativeGetOrgFileName(dirpath, cid, userid, in);
	}

	/**
	 * On-memory variants read viewer values straight from byte arrays, without an engine handle.
	 */
	public static int[] getViewerDefaultValueOnMemory(byte[] decryptedDat, byte[] w2jDat) {
		return nativeGetViewerDefaultValueOnMemory(decryptedDat, w2jDat);
	}

	public static int[] getViewerValidityOnMemory(byte[] w2jDat) {
		return nativeGetViewerValidityOnMemory(w2jDat);
	}

	/**
	 * The static file helpers hold callLock, so they wait for any instance composition or font
	 * call that is in progress.
	 */
	public static byte[] GetEncryptFileBytes(String cheshireFilename, int bookMarkId) {
		synchronized(callLock) {
			return nativeGetEncryptFileBytes(cheshireFilename, bookMarkId);
		}
	}

	/**
	 * Passes both paths and the bookmark ID to nativeDecodeFileToFile and returns its status code
	 * unchanged.
	 */
	public static int WriteEncryptFile(String strInputFile, String strOutputFile, int iBookMarkID) {
		synchronized(callLock) {
			return nativeDecodeFileToFile(strInputFile, strOutputFile, iBookMarkID);
		}
	}

	/**
	 * The engine reads the given InputStream; the caller still owns it after the call returns.
	 */
	public static int decodeStreamToFile(InputStream inStream, String strOutputFile, int iBookMarkID) {
		synchronized(callLock) {
			return nativeDecodeStreamToFile(inStream, strOutputFile, iBookMarkID);
		}
	}

	/**
	 * Returns whatever byte array the engine produces from the stream for the given bookmark ID.
	 */
	public static byte[] readMcryptInputStream(InputStream inStream, int iBookMarkID) {
		synchronized(callLock) {
			return nativeReadMcryptInputStream(inStream, iBookMarkID);
		}
	}

	public static int decodeMcryptStreamToStream(InputStream inStream, OutputStream outStream) {
		synchronized(callLock) {
			return nativeDecodeMcryptStreamToStream(inStream, outStream);
		}
	}

	/**
	 * Converts the input file in the given mode and returns the native status.
	 */
	public static int convertMCC(String strInFile, int bookMarkID, int iTextMode) {
		synchronized(callLock) {
			return nativeConvertMCC(strInFile, bookMarkID, iTextMode);
		}
	}

	/**
	 * Runs without callLock, unlike the font-adding calls.
	 */
	public void setAvailableFontFlag(int flag) {
		nativeSetAvailableFontFlag(this.nativeHandle, flag);
	}

	/**
	 * String transforms done natively under the class lock.
	 */
	public static String decodeTimedProductKey(String in) {
		synchronized(callLock) {
			return nativeDecodeTimedProductKey(in);
		}
	}

	public static String encodeUID(String in) {
		synchronized(callLock) {
			return nativeEncodeMCMagazineUID(in);
		}
	}

	/**
	 * Class-wide native teardown, serialized with all other locked calls.
	 */
	public static void finalizeClass() {
		synchronized(callLock) {
			nativeFinalizeClass();
		}
	}

	/**
	 * Frees a pointer that the caller got from the native side; no lock is taken.
	 */
	public static void freePointer(long ptr) {
		nativeFreePointer(ptr);
	}

	/**
	 * Returns true only when the loaded library reports version code 14. A different code logs
	 * both values and returns false. Any Error, such as an unlinked native method when the library
	 * failed to load, is printed and also gives false.
	 */
	public static boolean checkVersionCode() {
		try {
			int verCode = nativeGetVersionCode();
			if (verCode == 14) {
				return true;
			} else {
				Log.e("MeCL",
					  String.format(Locale.ENGLISH, "version code mismatch(%d, %d)",
					  		14, verCode));
			}
		} catch (Error e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Every width and height starts at 10 with the SMALL size class; initializeDoc(width, height,
	 * opt) replaces these before the real layout. No AssetManager is passed, and the viewer tables
	 * go in as strings. The state stays IDLE afterwards.
	 */
	public MeCL(String path, int _docOption, int _contentMode, int viewMode,
			MeCLTables tables) {
		this.docOption = _docOption;
		this.contentMode = _contentMode;

		this.displayWidth  = 10;
		this.areaWidth     = 10;
		this.displayHeight = 10;
		this.areaHeight    = 10;
		this.displaySizeType = DISPLAY_SIZE_TYPE_SMALL;

		this.nativeHandle  = nativeInitializeRootPath(
			path, null,
			this.displaySizeType, this.contentMode, viewMode,
			tables.getViewerSetting(), tables.getFormSetting(),
			tables.getCompSetting(), tables.getParagStyle(),
			tables.getCharStyle(), tables.getFont()
		);
		// This constructor turns mihiraki off through the native setter right after the handle
		// exists.
		setDisableMihiraki(1);
	}

	/**
	 * Chooses a size class from the display diagonal, creates the handle, then checks the shop ID
	 * and throws if it is rejected. Example: 1080x1920 with docOption 320 gives sqrt(4852800) ≈
	 * 2202.9; divided by 320 that is 6.884, which rounds to 6.9 and truncates to 6, so MEDIUM.
	 */
	public MeCL(String path, AssetManager am, int width, int height, int _docOption, String shopID) throws InvalidKeyException {
		this.displayWidth = width;
		this.displayHeight = height;
		this.docOption = _docOption;

		// Classify the display by its diagonal divided by the given option value.
		double size = Math.pow(this.displayWidth, 2) + Math.pow(this.displayHeight, 2);
		size = Math.sqrt(size);
		// A docOption of 0 makes the size infinite, and new BigDecimal then throws
		// NumberFormatException.
		size /= this.docOption;
		BigDecimal bd = new BigDecimal(size);
		// Rounding to one place happens before intValue truncates: 5.96 becomes 6.0 and so MEDIUM,
		// while 5.94 becomes 5.9 and so SMALL.
		bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
		int displaySize = bd.intValue();
		if (displaySize <= DISPLAY_SIZE_THRESHOLD_SMALL) {
			this.displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
		} else if (displaySize <= DISPLAY_SIZE_THRESHOLD_MIDIUM) {
			this.displaySizeType = DISPLAY_SIZE_TYPE_MIDIUM;
		} else {
			this.displaySizeType  = DISPLAY_SIZE_TYPE_LARGE;
		}

		// Content mode and view mode are 0 here, and all setting tables are null.
		this.nativeHandle = nativeInitializeRootPath(
			path, am, this.displaySizeType, 0, 0, null, null, null, null, null, null
		);

		// Any nonzero result rejects the ID. The exception is thrown after the handle was already
		// created, and the constructor never returns the object.
		int ret = nativeCheckShopId(this.nativeHandle, shopID);
		if (ret != 0) {
			throw new InvalidKeyException();
		}
	}

	/**
	 * Holds callLock; the data array is handed to the engine along with the fitting parameters.
	 */
	public int SizeThatFits(int width, int height, int flags, int useInnerFont, int mode, int[] data) {
		synchronized(callLock) {
			return nativeSizeThatFits(this.nativeHandle, width, height, flags, useInnerFont, mode, data);
		}
	}

	int getDisplaySizeType() {
		return this.displaySizeType;
	}

	/**
	 * Like most package-private getters here, this calls the engine directly without taking
	 * callLock.
	 */
	int getCharInfo(int characterIndex, int[] data) {
		return nativeGetCharInfo(this.nativeHandle, characterIndex, data);
	}

	int getGaijiInfo(int gaijiIndex, int[] info, String[] resourcePath) {
		return nativeGetGaijiInfo(this.nativeHandle, gaijiIndex, info, resourcePath);
	}

	int getRefImageInfo(String id, int idFlag, String[] info) {
		return nativeGetRefImageInfo(this.nativeHandle, id, idFlag, info);
	}

	int getGroupImageCount(String path, String imageId) {
		return nativeGetGroupImageCount(this.nativeHandle, path, imageId);
	}

	/**
	 * In content mode 0 the full path is used. Otherwise everything from the last '/' onward is
	 * dropped, so "a/b/c.png" becomes "a/b". A path with no '/' gives substring(0, -1), which
	 * throws StringIndexOutOfBoundsException.
	 */
	int getGaijiImage(String path, String fontname, byte[] data) {
		int ret;

		if (this.contentMode == 0) {
			ret = nativeGetGaijiImage(this.nativeHandle, path, fontname, data);
		}
		else {
			// Other content modes take the directory part of the path.
			String dirPath = path.substring(0, path.lastIndexOf("/"));
			ret = nativeGetGaijiImageMag(this.nativeHandle, dirPath, fontname, data);
		}

		return ret;
	}

	/**
	 * With a null buffer the engine returns the image size; getImage uses this to size its array.
	 */
	int readImage(String filename, byte[] data) {
		synchronized(callLock) {
			return nativeGetImage(this.nativeHandle, filename, data);
		}
	}

	int rasterizeCaptionChar(int[] data, int characterIndex) {
		synchronized(callLock) {
			return nativeRasterizeCaptionChar(this.nativeHandle, data, characterIndex);
		}
	}


	/**
	 * Each RangeColor becomes three consecutive ints (start, end, color), so two ranges give a
	 * 6-int array. A null rangeColor passes null, and doClip goes in as 1 or 0.
	 */
	int rasterizeChar(int[] data, int characterIndex, int frameNo, int frameNo2, int rasterType, float scale_y, RangeColor[] rangeColor, boolean doClip) {

		synchronized(callLock) {
			int[] rgs = null;
			if (rangeColor != null) {
				rgs = new int[rangeColor.length * 3];
				for (int i = 0; i < rangeColor.length; i++) {
					rgs[3 * i] = rangeColor[i].mStart;
					rgs[3 * i + 1] = rangeColor[i].mEnd;
					rgs[3 * i + 2] = rangeColor[i].mColor;
				}
			} 
			return nativeRasterizeChar(this.nativeHandle, data, characterIndex, frameNo, frameNo2, rasterType, scale_y, rgs, doClip ? 1 : 0);
		}
	}

	int getImgInfo(int[] data, String[] resourcePath) {
		return nativeGetImgInfo(this.nativeHandle, data, resourcePath);
	}

	String getBookInfo(int idx) {
		return nativeGetBookInfo(this.nativeHandle, idx);
	}

	String getUtf16Text(String string) {
		return nativeGetUtf16Text(this.nativeHandle, string);
	}

	String getLinkTitle(String id, int type) {
		return nativeGetLinkTitle(this.nativeHandle, id, type);
	}

	/**
	 * Works in two passes: the first call, with a null buffer, returns the byte count; the second
	 * fills an array of exactly that size. A result of zero or below from either call returns
	 * null. Neither pass takes callLock.
	 */
	byte[] getGroupImageBytes(String path, String filename, int groupCount, int idx) {
		byte[] bytes;
		int ret;

		ret = nativeGetGroupImage(this.nativeHandle, path, filename, groupCount, null, idx);

		if (ret <= 0) {
			return null;
		}

		bytes = new byte[ret];
		ret = nativeGetGroupImage(this.nativeHandle, path, filename, groupCount, bytes, idx);

		if (ret <= 0) {
			return null;
		}
		return bytes;
	}

	int[] getLinkPos(String id, int[] info) {
		return nativeGetLinkPos(this.nativeHandle, id, info);
	}

	int[] getFontInfo(int[] data) {
		return nativeGetFontInfo(this.nativeHandle, data);
	}

	/**
	 * Font registration holds callLock and returns the native status unchanged.
	 */
	public int addRawFont(String fontName, int[] ttfData, int fontIndex, int lcdEnable, 
			int useGaijiWeight, int boldWeight, int shadowWeight, int boldRot, int italicAngle, int shadowX, int shadowY)
	{
		synchronized(callLock) {
			return nativeAddRawFont(this.nativeHandle, fontName, ttfData, fontIndex, lcdEnable,
			                        useGaijiWeight, boldWeight, shadowWeight, boldRot, italicAngle, shadowX, shadowY);
		}
	}

	/**
	 * The two addStorageFont overloads differ by parameter types: this one takes one font name and
	 * file, the other takes font and meta files with separate half, bold and gaiji names.
	 */
	public int addStorageFont(String fontname, String filename, int index, int lcdEnable, int gaJiWeight, int boldWeight, int fakeBoldWeight, int fakeShadowWeight, int italicAngle, int shadowX, int shadowY) 
	{
		synchronized(callLock) {
			int ret = nativeAddStorageFont(this.nativeHandle, fontname, filename, index, lcdEnable, gaJiWeight,
			                               boldWeight, fakeBoldWeight, fakeShadowWeight, italicAngle, shadowX, shadowY);
			return ret;
		}
	}

	public int addStorageFont(String fontfile, String metafile, String halfFontname, String boldFontname, String gaijiFontname, int halfIndex, int boldIndex, int lcdEnable, int fakeBoldWeight, int gaijiBoldWeight, int fakeShadowlWeight) 
	{
		synchronized(callLock) {
			return nativeAddStorageFont2(this.nativeHandle, fontfile, metafile, halfFontname, boldFontname, gaijiFontname,
			                             halfIndex, boldIndex, lcdEnable, fakeBoldWeight, gaijiBoldWeight, fakeShadowlWeight);
		}
	}
	
	/**
	 * Registers split font data under callLock, passing every list and data index through
	 * unchanged.
	 */
	public int addStorageSplitFonts(String aPath, String aFilename, int aNoListGlyph, int aNoListUnicode,
			int aDataNoList, int aDataUnicode, int aIndex, int aHintFlg, int aFakeBold, 
			int aFakeShadowlWeight, int aGaijiFakeBold)
	{
		synchronized(callLock) {
			return nativeAddStorageSplitFonts(nativeHandle, aPath, aFilename,
					aNoListGlyph, aNoListUnicode, aDataNoList, aDataUnicode, aIndex, 
					aHintFlg, aFakeBold, aFakeShadowlWeight, aGaijiFakeBold);
		}
	}


	int getLineInfo(int lineIndex, int[] data) {
		return nativeGetLineInfo(this.nativeHandle, lineIndex, data);
	}

	/**
	 * Fills the caller's array with font numbers under callLock and returns the native result.
	 */
	int getSheetUsedFontNoList(int[] ttfFileIndex) {
		synchronized(callLock) {
			return nativeGetSheetUsedFontNoList(this.nativeHandle, ttfFileIndex);
		}
	}

	int getWPageInfo(int[] canvasInfo, String[] path) {
		return nativeGetWPageInfo(this.nativeHandle, canvasInfo, path);
	}

	int[] getViewerValidity() {
		return nativeGetViewerValidity(this.nativeHandle);
	}

	int[] getViewerDefaultValue() {
		return nativeGetViewerDefaultValue(this.nativeHandle);
	}

	int getRectInfo(int type, int[] data) {
		return nativeGetRectInfo(this.nativeHandle, type, data);
	}

	int getFrameLineInfo(int[] frameLineType) {
		return nativeGetFrameLineInfo(this.nativeHandle, frameLineType);
	}

	int getAudioInfo(int[] audioInfo, String[] resourcePath) {
		return nativeGetAudioInfo(this.nativeHandle, audioInfo, resourcePath);
	}

	/**
	 * Returns the path kept by the last setDataSource variant, even when that call then failed.
	 */
	String getDataSourcePath() {
		return this.dataSourcePath;
	}

	String getFontLabel(int no) {
		return nativeGetFontLabel(this.nativeHandle, no);
	}

	int getContentNum() {
		return nativeGetContentNum(this.nativeHandle);
	}

	int getContentSize(int index) {
		return nativeGetContentSize(this.nativeHandle, index);
	}

	String getContentName(int index) {
		return nativeGetContentName(this.nativeHandle, index);
	}

	String getContentDir(int index) {
		return nativeGetContentDir(this.nativeHandle, index);
	}

	int getCharBgInfo(int characterIndex, int[] charBgInfo) {
		return nativeGetCharBgInfo(this.nativeHandle, characterIndex, charBgInfo);
	}

	int getFrameBgInfo(int[] frameBgInfo) {
		return nativeGetFrameBgInfo(this.nativeHandle, frameBgInfo);
	}

	int getVideoInfo(int[] videoInfo, String[] resourcePath) {
		return nativeGetVideoInfo(this.nativeHandle, videoInfo, resourcePath);
	}

	/**
	 * Enables CJK handling in SheetDrawUtils, then registers this instance with the native side
	 * through a class-level call.
	 */
	public void enableCJK() {
		SheetDrawUtils.enableCJK();

		nativeSetCallback(this);
	}

	/**
	 * Returns false when no manager has been set.
	 */
	public boolean existsContentFile(String filename) {
		return (this.contentFileManager != null ? this.contentFileManager.existsContentFile(filename) : false);
	}

	public void setContentFileManager(IContentFileManager manager) {
		this.contentFileManager = manager;
	}

	/**
	 * Holds callLock and returns the native result.
	 */
	public int expandPaperSize() {
		synchronized(callLock) {
			return nativeExpandPaperSize(this.nativeHandle);
		}
	}

	int getAreaWidth() {
		return this.areaWidth;
	}

	int getCaptionHeight(int w) {
		synchronized(callLock) {
			return nativeGetCaptionHeight(this.nativeHandle, w);
		}
	}

	/**
	 * The engine returns a flat int array with five ints per record. The count is length / 5, so
	 * trailing extra ints are ignored: 12 ints give 2 results and drop the last 2. A null array
	 * returns null rather than an empty array. isForward goes in as 1 or 0.
	 */
	public FindAlttextResult[] findAllAlttext(boolean isForward) {
		FindAlttextResult[] results = null;

		int[] data = nativeFindAllAlttext(this.nativeHandle, isForward ? 1 : 0);
		if (data != null) {
			final int structSize = 5;

			int count = (data.length / structSize);
			results = new FindAlttextResult[count];

			for (int i = 0; i < count; i++) {
				int idx = i * structSize;
				results[i] = new FindAlttextResult(
					/* int textNoBeginAlttext, */ data[idx +0],
					/* int textNoEndAlttext, */   data[idx +1],
					/* int typeTargetCommand, */  data[idx +2],
					/* int textNoBeginTargetCommand, */ data[idx +3],
					/* int textNoEndTaregtCommand */    data[idx +4]
				);
			}
		}

		return results;
	}

	/**
	 * Writes into result and returns the native status; no state check and no lock.
	 */
	public int findAlttext(int textNo, boolean isForward, boolean isSearchPerWord, int[] result) {
		return nativeFindAlttext(this.nativeHandle, textNo, isForward ? 1 : 0, isSearchPerWord ? 1 : 0, result);
	}
	/**
	 * Requires SET_DATA. The three booleans go in as 1 or 0 in the order they are declared, after
	 * the buffer.
	 */
	public int findText(String searchStr, int currTextNo, int[] resultBuffer, boolean doGapSpace, boolean doIgnoreCase, boolean isForward) {
		if (this.state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + this.state));
		}
		return nativeFindText(this.nativeHandle, searchStr, currTextNo, resultBuffer, doGapSpace ? 1 : 0, doIgnoreCase ? 1 : 0, isForward ? 1 : 0);
	}


	int getAreaHeight() {
		return this.areaHeight;
	}

	int getSheetCharCID(int pno) {
		synchronized(callLock) {
			return nativeGetSheetCharCID(this.nativeHandle, pno);
		}
	}

	/**
	 * Requires SET_DATA. A sheet number below 1 asks for the last sheet, so 0 with 12 sheets
	 * composites sheet 12. If the document has no sheets, it returns null. A failing result throws
	 * with the engine's detailed status; a successful one builds a SheetInfo over
	 * compositionBuffer and moves the state to COMPOSITED.
	 */
	public SheetInfo compositeBySheetNo(int sheetNo) {
		synchronized(callLock) {
			if (this.state < STATE_SET_DATA) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			if (sheetNo < 1) {
				sheetNo = nativeGetSheetCount(this.nativeHandle);
				if (sheetNo < 1) {
					return null;
				}
			}

			int ret = nativeCompositionBySheetNo(this.nativeHandle, sheetNo, this.compositionBuffer);
			// -2: the sheet number is out of range, retry with the last sheet
			if (ret == -2) {
				sheetNo = nativeGetSheetCount(this.nativeHandle);
				if (sheetNo < 1) {
					return null;
				}
				ret = nativeCompositionBySheetNo(this.nativeHandle, sheetNo, this.compositionBuffer);
			}
			// Recorded before the result check, so getSheetNo reports this sheet even when the
			// composition then throws.
			this.sheetNo = sheetNo;

			if (ret <= 0) {
				throwErrorStatus();
			}

			SheetInfo ns = new SheetInfo(this, compositionBuffer, ret);
			this.state = STATE_COMPOSITED;
			return ns;
		}
	}

	/**
	 * Requires SET_DATA. Negative text numbers are clamped to 0, then mapped to a sheet; a sheet
	 * number below 1 throws through throwErrorStatus.
	 */
	public SheetInfo compositeByTextNo(int textNo) {
		synchronized(callLock) {
			if (this.state < STATE_SET_DATA) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			int currTextNo = textNo;
			if (currTextNo < 0) {
				currTextNo = 0;
			}

			int currSheetNo = nativeGetSheetNoFromTextNo(this.nativeHandle, currTextNo);
			if (currSheetNo < 1) {
				throwErrorStatus();
			}

			// Java monitors are reentrant, so calling compositeBySheetNo while already holding
			// callLock does not deadlock.
			SheetInfo ret = compositeBySheetNo(currSheetNo);
			this.state = STATE_COMPOSITED;
			return ret;
		}
	}

	/**
	 * Requires COMPOSITED. The engine fills a 3-int array, of which only the first two values
	 * reach AnchorInfo; a null string from the engine returns null.
	 */
	public AnchorInfo getAnchorInfo(int tpos, int bpos, int apos) {
		synchronized(callLock) {
			if (this.state < STATE_COMPOSITED) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			int[] data = new int[3];
			String xhtml = nativeGetAnchorInfo(this.nativeHandle, tpos, bpos, apos, data);
			if (xhtml == null) {
				return null;
			}

			return new AnchorInfo(xhtml, data[0], data[1]);
		}
	}

	/**
	 * Requires SET_DATA but takes no lock; both ints are passed to the engine unchanged.
	 */
	public int getCharPos(int gx, int gy) {
		if (this.state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + this.state));
		}
		return nativeGetCharPos(this.nativeHandle, gx, gy);
	}

	public int getCharPosForHontoSpeech(int gx, int gy) {
		if (this.state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + this.state));
		}
		return nativeGetCharPosForHontoSpeech(this.nativeHandle, gx, gy);
	}

	public int getColorByAnchorID(int mediaType, int flags) {
		return nativeGetColorByAnchorID(this.nativeHandle, mediaType, flags);
	}

	public String getContentOriginalText(String filename) {
		return nativeGetContentOriginalText(this.nativeHandle, filename);
	}

	public String getContentSubstring(int start, int end) {
		return nativeGetContentSubstring(this.nativeHandle, start, end);
	}

	public byte[] getDecryptedBytesFromFile(String fname) {
		synchronized(callLock) {
			return nativeGetDecryptedBytesFromFile(this.nativeHandle, fname);
		}
	}

	/**
	 * Each readImage pass takes callLock separately, so another locked call can run between the
	 * size query and the fill. A result of zero or below from either pass returns null.
	 */
	public byte[] getImage(String filename) {
		int ret = readImage(filename, null);

		if (ret <= 0) {
			return null;
		}

		byte[] bytes = new byte[ret];
		ret = readImage(filename, bytes);

		if (ret <= 0) {
			return null;
		}
		return bytes;
	}

	public int getLastTextNoFromSheetNo(int sn) {
		synchronized(callLock) {
			return nativeGetLastTextNoFromSheetNo(this.nativeHandle, sn);
		}
	}
	public int getTopTextNoFromSheetNo(int sn) {
		synchronized(callLock) {
			return nativeGetTopTextNoFromSheetNo(this.nativeHandle, sn);
		}
	}

	/**
	 * Requires SET_DATA and runs under callLock.
	 */
	public int getLinkPosFromLabel(String label) {
		synchronized(callLock) {
			if (this.state < STATE_SET_DATA) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}
			return nativeGetLinkPosFromLabel(this.nativeHandle, label);
		}
	}

	public String getMccVersion() {
		return nativeGetMccVersion(this.nativeHandle);
	}

	/**
	 * peInstance and customData are not used. The weight and shadow ints become booleans (nonzero
	 * means true), shadowY stays an int, and the pitch comes from SheetDrawUtils.getPitch.
	 */
	public int getPitchCallback(long peInstance, long customData,
			int baseCodePoint, int fontWidth, int glyphCount, int boldWeight,
			int shadowWeight, int shadowX, int shadowY) {
		return SheetDrawUtils.getPitch(baseCodePoint, fontWidth,
				glyphCount, boldWeight != 0 ? true : false,
				shadowWeight != 0 ? true : false, shadowX != 0 ? true : false,
				shadowY);

	}

	/**
	 * The ruby flag goes in as 1 or 0; the engine writes extra results into result.
	 */
	public String getReadableText(int startTextNo, int endTextNo, boolean canSkipRuby, int[] result) {
		return nativeGetReadableText(this.nativeHandle, startTextNo, endTextNo, canSkipRuby ? 1 : 0, result);
	}

	public String getReadableTextForHontoSpeech(int startTextNo, int endTextNo, boolean canSkipRuby, int[] result) {
		return nativeGetReadableTextForHontoSpeech(this.nativeHandle, startTextNo, endTextNo, canSkipRuby ? 1 : 0, result);
	}

	public int getSheetCount() {
		synchronized(callLock) {
			return nativeGetSheetCount(this.nativeHandle);
		}
	}

	/**
	 * Returns -1 before the first composition; it is not reset by release.
	 */
	public int getSheetNo() {
		return this.sheetNo;
	}

	public int getSheetNoFromTextNo(int textNo) {
		synchronized(callLock) {
			return nativeGetSheetNoFromTextNo(this.nativeHandle, textNo);
		}
	}

	public int getState() {
		return this.state;
	}

	/**
	 * No state check; it returns the engine's count for the given range.
	 */
	public int getStripCommandLength(int startTextNo, int endTextNo) {
		return nativeGetStripCommandLength(this.nativeHandle, startTextNo, endTextNo);
	}

	/**
	 * Holds callLock and returns the array produced by the engine.
	 */
	public int[] getTableTextNoFromPos(int tableNo, int tpos, int bpos, int[] data) {
		synchronized(callLock) {
			return nativeGetTableTextNoFromPos(this.nativeHandle, tableNo, tpos, bpos, data);
		}
	}

	public String getTextByTextPosition(int startTextNo, int blockNo, int endTextNo, boolean aReturnEscape) {
		return nativeGetTextByTextPosition(this.nativeHandle, startTextNo, blockNo, endTextNo, aReturnEscape ? 1 : 0);
	}
	/**
	 * This overload adds the isographic flag and calls the second native variant.
	 */
	public String getTextByTextPosition(int startTextNo, int blockNo, int endTextNo, boolean aReturnEscape, boolean aIsographicTextNo) {
		return nativeGetTextByTextPosition2(this.nativeHandle, startTextNo, blockNo, endTextNo, aReturnEscape ? 1 : 0, aIsographicTextNo ? 1 : 0);
	}

	/**
	 * Requires COMPOSITED, because positions only make sense on a laid-out sheet.
	 */
	public int getTextNoFromPos(int gx, int gy) {
		synchronized(callLock) {
			if (this.state < STATE_COMPOSITED) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}
			return nativeTextNoFromPos(this.nativeHandle, gx, gy);
		}
	}

	/**
	 * Requires COMPOSITED. It makes a two-pass query: first the rectangle count, then an array of
	 * 4 ints per rectangle read as left, top, right, bottom. For example, 2 rectangles give 8
	 * ints, split 0–3 and 4–7. A count below 1 returns null.
	 */
	public Rect[] getTextRangeArea(int textNoStart, int textNoEnd, int targetIsographic, int[] length, String[] texts) {
		synchronized(callLock) {
			if (this.state < STATE_COMPOSITED) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			int[] lw = length;
			// A caller that does not need the range still needs a 2-int buffer for the engine, so
			// a local one is supplied.
			if (lw == null) {
				lw = new int[2];
			}

			// First call returns the number of rectangles, second call fills them.
			int rectNum = nativeGetTextRangeRect(this.nativeHandle, textNoStart, textNoEnd, targetIsographic, lw, null);
			if (rectNum < 1) {
				return null;
			}

			int[] geom = new int[4 * rectNum];
			nativeGetTextRangeRect(this.nativeHandle, textNoStart, textNoEnd, targetIsographic, lw, geom);

			Rect[] rects = new Rect[rectNum];
			for (int i = 0, pos = 0; i < rectNum; i++) {
				rects[i] = new Rect(geom[pos++], geom[pos++], geom[pos++], geom[pos++]);
			}

			if (texts != null) {
				// The range text uses lw[0] and lw[1] as left by the native calls, not the
				// textNoStart and textNoEnd arguments, and a null string becomes "".
				texts[0] = nativeGetTextRangeStr(this.nativeHandle, lw[0], lw[1], 0);
				if (texts[0] == null) {
					texts[0] = new String("");
				}
			}
			return rects;
		}
	}

	/**
	 * No state check or lock; returnEscape goes in as 1 or 0.
	 */
	public String getTextRangeStr(int startTextNo, int endTextNo, boolean returnEscape) {
		return nativeGetTextRangeStr(this.nativeHandle, startTextNo, endTextNo, returnEscape ? 1 : 0);
	}

	public int getUserId() {
		return nativeGetUserId(this.nativeHandle);
	}

	public int[] getV2TextPositionArray(int[] data) {
		synchronized(callLock) {
			return nativeGetV2TextPositionArray(this.nativeHandle, data);
		}
	}

	public int[] getViewerOverrideValue(String id, String type) {
		return nativeGetViewerOverrideValue(this.nativeHandle, id, type);
	}

	int[] getCharInfoByTextNo(int targetTextNo) {
		return nativeGetCharInfoByTextNo(this.nativeHandle, targetTextNo);
	}

	String getCapString(int index) {
		return nativeGetCapString(this.nativeHandle, index);
	}

	/**
	 * Only acts in IDLE, using the stored sizes and docOption. A nonzero native result throws
	 * while the state is still IDLE. In any other state it returns 0 without calling the engine.
	 */
	public int initializeDoc() {
		synchronized(callLock) {
			if (this.state == STATE_IDLE) {
				int ret =  nativeInitializeDoc(this.nativeHandle, this.displayWidth, this.displayHeight, this.docOption);
				if (ret != 0) {
					throw new IllegalStateException(String.format("state = " + this.state));
				}
				this.state = STATE_INITIALIZED;
				return ret;
			}
			return 0;
		}
	}

	/**
	 * From IDLE it stores the new sizes as both display and area, stores opt, and initializes. In
	 * later states it forwards to updateDisplaySize, and opt is ignored. Either path returns 0 on
	 * success.
	 */
	public int initializeDoc(int width, int height, int opt) {
		synchronized(callLock) {
			int ret = 0;
			if (this.state == STATE_IDLE) {
				this.displayWidth = width;
				this.areaWidth    = width;
				this.displayHeight = height;
				this.areaHeight    = height;
				this.docOption = opt;
				ret =  nativeInitializeDoc(this.nativeHandle, this.displayWidth, this.displayHeight, this.docOption);
				if (ret != 0) {
					throw new IllegalStateException(String.format("state = " + this.state));
				}
				this.state = STATE_INITIALIZED;
			} else {
				updateDisplaySize(width, height);
			}
			return ret;
		}
	}

	/**
	 * Any nonzero engine value counts as true.
	 */
	public boolean isMihiraki() {
		return nativeGetMihiraki(this.nativeHandle) != 0;
	}

	public int[] loadMccBookform() {
		return nativeLoadBookform(this.nativeHandle);
	}

	/**
	 * Returns -1 when no manager has been set.
	 */
	public int prepareContentFile(String filename) {
		return (this.contentFileManager != null ? this.contentFileManager.prepareContentFile(filename) : -1);
	}

	/**
	 * Returns -1 before SET_DATA instead of throwing.
	 */
	public int rasterizeSingleChar(int[] data, int baseCodePoint, int subCodePoint, int characterIndex, int[] textureCache, int destX, int destY) {
		if (this.state < STATE_SET_DATA) {
			return -1;
		}
		return nativeRasterizeSingleChar(this.nativeHandle, data, baseCodePoint, subCodePoint, characterIndex, textureCache, destX, destY);
	}

	/**
	 * Same -1 guard as rasterizeSingleChar; charColor is converted with toArray, so a null
	 * charColor throws NullPointerException.
	 */
	public int rasterizeSingleChar2(int[] data, int baseCodePoint, int subCodePoint, int width, int height, float scaleY, SheetCharInfo charColor, int charCount) {
		if (this.state < STATE_SET_DATA) {
			return -1;
		}
		int[] outColor = charColor.toArray();
		return nativeRasterizeSingleChar2(this.nativeHandle, data, baseCodePoint, subCodePoint, width, height, scaleY, outColor, charCount);
	}

	/**
	 * Frees the engine, then zeroes the handle and returns to IDLE. After this, the state-checked
	 * methods throw until initializeDoc and a setDataSource variant run again. A second release
	 * passes 0 to nativeRelease.
	 */
	public void release() {
		synchronized(callLock) {
			nativeRelease(this.nativeHandle);
			this.nativeHandle = 0;
			this.state = STATE_IDLE;
		}
	}

	/**
	 * Uses ignoreRuby false.
	 */
	public int searchFullText(String pattern, int[] buf, int[] outArea) {
		return searchFullText(pattern, buf, outArea, false);
	}

	public int searchFullText(String pattern, int[] buf, int[] outArea, boolean ignoreRuby) {
		if (this.state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + this.state));
		}
		return nativeSearchFullText(this.nativeHandle, pattern, buf, outArea, ignoreRuby ? 1 : 0);
	}

	public void setCalcSpaceMultiplyingFactor(double factor) {
		nativeSetCalcSpaceMultiplyingFactor(this.nativeHandle, factor);
	}

	/**
	 * fontno and fontIndex of -1 are passed when the caller gives none.
	 */
	public void setDataSource(String path) throws FileNotFoundException {
		setDataSource(path, -1, -1);
	}

	/**
	 * Requires initialization. The path is stored before the native call, so it stays even when
	 * loading fails. A nonzero result throws FileNotFoundException and leaves the state unchanged.
	 * Success sets SET_DATA, which also moves a COMPOSITED instance back, so a new composition is
	 * needed.
	 */
	public void setDataSource(String path, int fontno, int fontIndex) throws FileNotFoundException {
		synchronized(callLock) {
			if (this.state == STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			this.dataSourcePath = path;
			if (nativeSetTargetContent(this.nativeHandle, this.dataSourcePath, fontno, fontIndex) != 0) {
				throw new FileNotFoundException();
			}
			this.state = STATE_SET_DATA;
		}
	}

	/**
	 * Same rules as setDataSource, but through the Mag native loader, which takes only the path.
	 */
	public void setDataSourceMag(String path) throws FileNotFoundException {
		synchronized(callLock) {
			if (this.state == STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			this.dataSourcePath = path;
			if (nativeSetTargetContentMag(this.nativeHandle, this.dataSourcePath) != 0) {
				throw new FileNotFoundException();
			}
			this.state = STATE_SET_DATA;
		}
	}

	/**
	 * Only the xhtml string reaches the engine; the path is just stored for getDataSourcePath.
	 */
	public void setDataSourceText(String path, String xhtml) throws FileNotFoundException {
		synchronized(callLock) {
			if (this.state == STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			this.dataSourcePath = path;
			if (nativeSetTargetContentText(this.nativeHandle, xhtml) != 0) {
				throw new FileNotFoundException();
			}
			this.state = STATE_SET_DATA;
		}
	}

	/**
	 * Updates both the SheetDrawUtils setting and the engine, so the two stay in step.
	 */
	public void setDisableLinkColor(boolean disable) {
		SheetDrawUtils.setDisableLinkColor(disable);
		nativeSetDisableLinkColor(this.nativeHandle, (disable ? 1 : 0));
	}

	/**
	 * The int is passed as it is; the first constructor calls this with 1.
	 */
	public void setDisableMihiraki(int disable) {
		nativeSetDisableMihiraki(this.nativeHandle, disable);
	}

	public void setDisableModifyCharColor(boolean disable) {
		nativeSetDisableModifyCharColor(this.nativeHandle, disable ? 1 : 0);
	}

	public void setInheritCharColor(boolean withComment) {
		nativeSetInheritCharColor(this.nativeHandle, withComment ? 1 : 0);
	}

	/**
	 * Sets the same three colors in SheetDrawUtils and in the engine, in the same order.
	 */
	public void setLinkColors(int linkColor, int visitedLinkColor, int targetLinkColor) {
		SheetDrawUtils.setLinkColor(linkColor, visitedLinkColor, targetLinkColor);
		nativeSetLinkColors(this.nativeHandle, linkColor, visitedLinkColor, targetLinkColor);
	}

	public void setPlatformMedia(int viewMode) {
		nativeSetPlatformMedia(this.nativeHandle, viewMode);
	}

	public void setViewerType(int type) {
		nativeSetViewerType(this.nativeHandle, type);
	}

	/**
	 * The size is compared before taking the lock. An unchanged size returns at once, without the
	 * state check. A changed size requires INITIALIZED and updates only the area fields.
	 */
	public void updateAreaSize(int width, int height) {
		if (width != this.areaWidth || height != this.areaHeight) {
			synchronized(callLock) {
				if (this.state < STATE_INITIALIZED) {
					throw new IllegalStateException(String.format("state = " + this.state));
				}

				this.areaWidth    = width;
				this.areaHeight   = height;
				nativeUpdateAreaSize(this.nativeHandle, this.areaWidth, this.areaHeight );
			}
		}
	}

	/**
	 * Requires INITIALIZED; the Bookform is passed as its int-array form.
	 */
	public void updateBookform(Bookform form) {
		synchronized(callLock) {
			if (this.state < STATE_INITIALIZED) {
				throw new IllegalStateException(String.format("state = " + this.state));
			}

			nativeSetBookform(this.nativeHandle, form.toArray());
		}
	}

	/**
	 * Same early return as updateAreaSize. A real change requires INITIALIZED and resets the area
	 * to the new display size.
	 */
	public void updateDisplaySize(int width, int height) {
		if (width != this.displayWidth || height != this.displayHeight) {
			synchronized(callLock) {
				if (this.state < STATE_INITIALIZED) {
					throw new IllegalStateException(String.format("state = " + this.state));
				}

				this.displayWidth  = width;
				this.areaWidth     = width;
				this.displayHeight = height;
				this.areaHeight    = height;
				nativeUpdateDisplaySize(this.nativeHandle, this.displayWidth, this.displayHeight);
			}
		}
	}

	/**
	 * Holds callLock and returns the native status.
	 */
	public int writeDecryptedFileFromFile(String output, String fname) {
		synchronized(callLock) {
			return nativeWriteDecryptedFileFromFile(this.nativeHandle, output, fname);
		}
	}

	/**
	 * Never returns normally. It formats the first three status ints in hex and the next two in
	 * decimal, so it expects an array of at least five ints from the engine.
	 */
	private void throwErrorStatus() {
		int[] data = nativeGetDetailErrStatus(this.nativeHandle);
		throw new IllegalStateException(String.format("error status: 0x%X,0x%X,0x%X,%d,%d", data[0], data[1], data[2], data[3], data[4]));
	}
}
