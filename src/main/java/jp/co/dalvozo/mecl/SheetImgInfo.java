package jp.co.dalvozo.mecl;

import android.graphics.Rect;

/**
 * シート作成用 画像情報クラス
 */
public class SheetImgInfo
{
	private MeCL owner = null;
	
	private String		capString;	///< キャプション文字列
	private SheetLineInfo[]	capLines;	///< キャプション線情報
	private SheetRectInfo[]	capRects;	///< キャプション矩形情報
	private SheetBgInfo[]	capBgs;		///< キャプション文字背景情報
	private SheetGaijiInfo[]	capGaijis;	///< キャプション外字情報

	/**
	 * Stays null until setDrawRect is called. The constructor never sets it.
	 */
	private Rect		drawRect = null;	///< 画像描画領域

	private final int	textNo;			///< 記事番号
	private final int	imgPosX;		///< 画像を描く開始座標X
	private final int	imgPosY;		///< 画像を描く開始座標Y
	private final int	width;			///< 画像 横サイズ
	private final int	height;			///< 画像 縦サイズ
	private final int	viewmode;		///< 表示モード
	private final int	fitmode;		///< 変形設定
	private final int	groupmode;		///< グループ設定
	private final int	align;			///< 画像配置モード
	private final int	bFitLarge;		///< 弱制限無視
	private final int	anchorID;		///< アンカーID
	private final int	linetext;		///< キャプション
	private final	int	spreadPos;		///< 見開き置き換え位置

    private final	int capHeight;		///< キャプション 縦サイズ
    private final	int capPosX;		///< キャプション座標X
    private final	int capPosY;		///< キャプション座標Y
    private final String	pImgFile;	///< 画像ファイル
	private final Rect		imgRect;		///< 画像クリップ矩形

	/**
	 * One record takes 16 ints and 1 string. The constructor reads the ints in the field order
	 * below.
	 */
	public static final int INT_MEMBER_NUM		= 16;	///< int型メンバ数
	public static final int STRING_MEMBER_NUM	= 1;	///< String型メンバ数

	/** 表示モード 別々に表示 */
	public static final int VIEW_MODE_SEPARATION	= 0;
	/** 表示モード 繋げて表示 */
	public static final int VIEW_MODE_INTEGRATION	= 1;
	/** 表示モード その場に表示 */
	public static final int VIEW_MODE_INLINE		= 2;
	
	/** 変形モード なし */
	public static final int FIT_MODE_NONE			= 0;
	/** 変形モード 全幅変形（全幅全高内維持） */
	public static final int FIT_MODE_FULL			= 1;
	/** 変形モード 全高内変形（全幅全高内維持） */
	public static final int FIT_MODE_FULLIN			= 2;
	/** 変形モード 全幅全高変形（全幅全高維持） */
	public static final int FIT_MODE_FULLFIT		= 3;
	/** 変形モード 見開き幅変形（見開き全高内維持） */
	public static final int FIT_MODE_PAGE			= 4;
	/** 変形モード 見開き幅維持（見開き全高以内維持） */
	public static final int FIT_MODE_PAGEIN			= 5;
	/** 変形モード 見開き幅高変形（見開き幅高維持） */
	public static final int FIT_MODE_PAGEFIT		= 6;
	/** 変形モード 行幅変形 */
	public static final int FIT_MODE_LINEFIT		= 7;
	
	/** グループモード なし */
	public static final int GROUP_MODE_NONE			= 0;
	/** グループモード アスペクト */
	public static final int GROUP_MODE_ASPECTRATIO	= 1;
	/** グループモード 解像度 */
	public static final int GROUP_MODE_RESOLUTION	= 2;
	/** グループモード 切替演出 */
	public static final int GROUP_MODE_TRANSITION	= 3;
	
	/** フキダシ記号 表示位置 なし */
	public static final int VIEW_POSITION_NONE		= 0;
	/** フキダシ記号 表示位置 右寄せ */
	public static final int VIEW_POSITION_RIGHT		= 1;
	/** フキダシ記号 表示位置 左寄せ */
	public static final int VIEW_POSITION_LEFT		= 2;
	/** フキダシ記号 表示位置 中央 */
	public static final int VIEW_POSITION_CENTER	= 3;
	
	/** インタイムモード 行内近辺 */
	public static final int LINETEXT_IN				= 1;
	/** インタイムモード 行外近辺 */
	public static final int LINETEXT_OUT			= 0;
	/** インタイムモード オフ */
	public static final int LINETEXT_OFF			= 2;
	
	/** 画像配置モード In */
	public static final int ALIGN_IN				= 0;
	/** 画像配置モード Center */
	public static final int ALIGN_CENTER			= 1;
	/** 画像配置モード Head */
	public static final int ALIGN_HEAD				= 2;
	/** 画像配置モード End */
	public static final int ALIGN_END				= 3;
	
	/**
	 * コンストラクタ
 	 */
    public SheetImgInfo ( MeCL inOwner, boolean inIsWidthFit, int inCapStrIndex, int[] inIntBuf, int inStart, String[] inStrBuf, int inStrStart )
    {
		owner = inOwner;
		
		int	i = inStart;
		textNo = inIntBuf[i++];
		imgPosX = inIntBuf[i++];
		imgPosY = inIntBuf[i++];
		width = inIntBuf[i++];
		height = inIntBuf[i++];
		viewmode = inIntBuf[i++];
		fitmode = inIntBuf[i++];
		groupmode = inIntBuf[i++];
		align = inIntBuf[i++];
		
		bFitLarge = inIntBuf[i++];
		anchorID = inIntBuf[i++];
		
		linetext = inIntBuf[i++];
		spreadPos = inIntBuf[i++];
		capHeight = inIntBuf[i++];
		capPosX = inIntBuf[i++];
		capPosY = inIntBuf[i++];

		pImgFile = inStrBuf[inStrStart];
		
     	// Fills capString and the caption line, rect, background and gaiji arrays before imgRect
     	// is computed.
     	loadCaption( inCapStrIndex );

		// Runs last because it is handed this, and by then every field but imgRect is assigned.
		imgRect = SheetDrawUtils.getSheetImageClipRect(this, owner.getAreaWidth(), owner.getAreaHeight(), inIsWidthFit);
    }
	
    /**
     * Each section asks the owner twice: first with a null buffer to get the record count, then to
     * fill the buffer. An array stays null when the count is 0 or less or the fill fails, and the
     * count accessors report 0 for null.
     */
    private void loadCaption ( int inCapStrIndex )
    {
    	// キャプション文字取得
    	capString = owner.getCapString(inCapStrIndex);
    	
    	// 線情報取得
    	int	lnSize = owner.getLineInfo ( inCapStrIndex, null );

		if ( lnSize > 0 )
		{
	    	// Each line record is 9 ints. For example, 3 lines need 27 ints, with records starting
	    	// at 0, 9 and 18.
	    	int[]	lIntBuf = new int[lnSize * 9];
	    	
			// 構造体を取得
	    	if ( owner.getLineInfo ( inCapStrIndex, lIntBuf ) > 0 )
	    	{
				capLines = new SheetLineInfo[lnSize];

				int	n = 0;
				for ( int i = 0; i < lnSize; i++, n += 9 )
				{
					capLines[i] = new SheetLineInfo ( lIntBuf, n );
				}
			}
		}
		
		// 矩形情報取得
    	int	lnRectSize = owner.getRectInfo ( inCapStrIndex, null );

		if ( lnRectSize > 0 )
		{
	    	// Each rect record is 18 ints, read at offsets 0, 18, 36 and so on.
	    	int[]	lIntBuf = new int[lnRectSize * 18];
	    	
			if ( owner.getRectInfo ( inCapStrIndex, lIntBuf ) > 0 )
			{
				capRects = new SheetRectInfo[lnRectSize];
	
				int	n = 0;

				for ( int i = 0; i < lnRectSize; i++, n += 18 )
				{
					capRects[i] = new SheetRectInfo ( lIntBuf, n );
				}
			}
		}
		
		// 文字背景情報取得
    	int	lnCharBgSize = owner.getCharBgInfo ( inCapStrIndex, null );

		if ( lnCharBgSize > 0 )
		{
	    	// Each background record is 15 ints, read at offsets 0, 15, 30 and so on.
	    	int[]	lIntBuf = new int[lnCharBgSize * 15];
	    	
			if ( owner.getCharBgInfo ( inCapStrIndex, lIntBuf ) > 0 )
			{
				capBgs = new SheetBgInfo[lnCharBgSize];
	
				int	n = 0;

				for ( int i = 0; i < lnCharBgSize; i++, n += 15 )
				{
					capBgs[i] = new SheetBgInfo ( lIntBuf, n );
				}
			}
		}
		
		// 外字を取得
		int	lnGaijiSize;
		lnGaijiSize = owner.getGaijiInfo ( inCapStrIndex, null, null );

		if ( lnGaijiSize > 0 )
		{
			// Uses the SheetGaijiInfo strides, so record i starts at int i * 8 and string i * 1.
			int[]	lIntBuf = new int[lnGaijiSize * SheetGaijiInfo.INT_MEMBER_NUM];
	    	String[] lStrBuf = new String[lnGaijiSize * SheetGaijiInfo.STRING_MEMBER_NUM];

	    	// 外字構造体を取得
			if ( owner.getGaijiInfo ( inCapStrIndex, lIntBuf, lStrBuf ) > 0 )
			{
				capGaijis = new SheetGaijiInfo[lnGaijiSize];

				for ( int i = 0; i < lnGaijiSize; i++ )
				{
					capGaijis[i] = new SheetGaijiInfo ( owner, lIntBuf, i * SheetGaijiInfo.INT_MEMBER_NUM, lStrBuf, i * SheetGaijiInfo.STRING_MEMBER_NUM ); 
				}
			}
		}
	}

    /**
     * 画像配置モードを取得する。
 	 * @return 画像配置モード
     */
    public int getAlign()
    {
		return align;
	}

    /**
	 * アンカーIDを取得する。
 	 * @return アンカーID
 	 */
    public int getAnchorID()
    {
		return anchorID;
	}

	/**
     * キャプションの背景情報のcountを取得する。
     * @return キャプション背景情報列のcount
 	 */
	public int getCapCharBgCount()
	{
		return capBgs != null ? capBgs.length : 0 ; 
	}
	
	/**
     * 指定されたInfoの文字背景情報を返す。
     * @param inIndex 指定番号（inIndex >= 0）
 	 * @return キャプション背景情報
     */
	public SheetBgInfo getCapCharBgInfo( int inIndex )
	{
		// An out-of-range or negative index returns null instead of throwing. The same holds for
		// the other caption getters.
		if ( capBgs != null && inIndex >= 0 && inIndex < capBgs.length )
		{
			return capBgs[inIndex];
		}
			
		return null;
	}

	/**
     * キャプションの外字情報のcountを取得する。
     * @return キャプション外字情報列のcount
 	 */
    public int getCapGaijiCount()
    {
		return capGaijis != null ? capGaijis.length : 0;
	}

	/**
     * 指定されたInfoの文字外字情報を返す。
     * @param inIndex 指定番号（inIndex >= 0）
 	 * @return キャプション外字情報
 	 */
	public SheetGaijiInfo getCapGaijiInfo( int inIndex )
	{
		if ( capGaijis != null && inIndex >= 0 && inIndex < capGaijis.length )
		{
			return capGaijis[inIndex];
		}
		
		return null;
	}

	/**
     * キャプションの縦サイズを取得する。
     * @return キャプションの縦サイズ
     */
	public int getCapHeight()
	{
		return capHeight;
	}

	/**
     * キャプションの線情報のcountを取得する。
     * @return キャプション線情報列のcount
 	 */
    public int getCapLineCount()
    {
		return capLines != null ? capLines.length : 0;
	}

    /**
     * 指定されたInfoの線情報を返す。
     * @param inIndex 指定番号（inIndex >= 0）
 	 * @return キャプション線情報
		 */
	public SheetLineInfo getCapLineInfo( int inIndex )
	{
		if ( capLines != null && inIndex >= 0 && inIndex < capLines.length )
		{
			return capLines[inIndex];
		}
		
		return null;
	}
	
	/**
     * キャプションのX座標を取得する。
     * @return キャプションのX座標
     	 */
    public int getCapPosX()
    {
		return capPosX;
	}

	/**
     * キャプションのY座標を取得する。
     * @return キャプションのY座標
 	 */
    public int getCapPosY()
    {
		return capPosY;
	}

	/**
     * キャプションの矩形のcountを取得する。
     * @return キャプション矩形情報列のcount
 	 */
	public int getCapRectCount()
	{
		return capRects != null ? capRects.length : 0;
	}
	
	/**
     * 指定されたInfoの矩形情報を返す。
     * @param inIndex 指定番号（inIndex >= 0）
 	 * @return キャプション矩形情報
 	 */
	public SheetRectInfo getCapRectInfo( int inIndex )
	{
		if ( capRects != null && inIndex >= 0 && inIndex < capRects.length )
		{
			return capRects[inIndex];
		}
		
		return null;
	}

	/**
     * キャプションの文字列を出力する。
 	 * @return キャプション文字列
 	 */
	public String getCapString()
	{
		return capString;
	}

	/**
	 * 画像描画矩形を取得する。
	 * @return 画像描画矩形
	 */
	public Rect getDrawRect()
	{
		return drawRect;
	}
	
	/**
     * 変形モードを出力する。
     * @return 変形モード
 	 */
    public int getFitmode()
    {
		return fitmode;
	}

	/**
     * グループモードを出力する。
     * @return グループモード
 	 */
	public int getGroupmode()
    {
		return groupmode;
    }

	/**
     * 画像の縦サイズを出力する。
     * @return 画像の縦サイズ
 	 */
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * 画像データを取得する。
 	 * @return 画像データ
 	 */
	public byte[] getImgFile()
	{
		// Same as transition index 0, so single images and the first frame of a group share one
		// path.
		return getTransitionImgFile( 0 );
	}

	/**
     * 画像の開始座標Xを取得する。
     * @return 開始座標X
 	 */
	public int getImgPosX()
	{
		return imgPosX;
	}

	/**
     * 画像の開始座標Yを取得する。
     * @return 開始座標Y
 	 */
	public int getImgPosY()
	{
		return imgPosY;
	}
	
	/**
	 * 画像のクリップ矩形を取得する。
	 * @return Rect
 	 */
	public Rect getImgRect()
	{
		return imgRect;
	}

    /**
     * インタイムコントロールのレイアウト指定を取得する。
 	 * @return インタイムコントロールのレイアウト指定
     */
	public int getLinetext()
	{
		return linetext;
	}

    /**
     * 	 見開き置き換え指定
 	 * @return 見開き置き換え指定
     */
    public int getSpreadPos()
    {
    	return spreadPos;
	}

	/**
	 * 記事番号を取得する。
 	 * @return 記事番号
	 */
	public int getTextNo()
	{
		return textNo;
	}

	/**
	 * グループモード毎の複数画像データを取得する。
	 * @param transitionIndex 画像のindex（0以上）
 	 * @return グループモード毎の複数画像データ
 	 */
	public byte[] getTransitionImgFile( int transitionIndex )
	{
		return owner.getGroupImageBytes(owner.getDataSourcePath(), pImgFile, groupmode, transitionIndex);
	}

	/**
	 * グループモード毎の複数画像枚数を取得する。
	 * （切替演出指定の場合は、切替連動ファイルのシーケンス数を取得し、
	 * 　切替演出指定以外の場合は0を返す）
 	 * @return 複数画像枚数
 	 */
    	public int getTransitionNum()
	{
		int	lnRet = 0;
		
		// Only the transition group mode asks the owner for a count. Every other mode returns 0.
		switch ( groupmode )
		{
			case GROUP_MODE_TRANSITION:
				lnRet = owner.getGroupImageCount(owner.getDataSourcePath(), pImgFile);
				break;
		}
		
		return lnRet;
    }

	/**
     * 	フキダシ記号の表示位置を取得する。
     * @return フキダシ記号の表示位置
 	 */
	public int getViewPosition()
	{
		int	lnPosition = 0;
		
		// Only the integration view mode gets a position. All other modes return
		// VIEW_POSITION_NONE.
		if ( viewmode == VIEW_MODE_INTEGRATION )
		{
			// A spreadPos of 1 means center. Otherwise the image midpoint is compared with half
			// the area width, using integer division. For example, imgPosX 100 and width 200 give
			// 200, and an area width of 600 gives 300, so the result is LEFT. A midpoint equal to
			// half the width gives RIGHT.
			lnPosition =  spreadPos==1 ? VIEW_POSITION_CENTER : imgPosX+width/2 < owner.getAreaWidth()/2 ? VIEW_POSITION_LEFT : VIEW_POSITION_RIGHT;
		}
		
		return lnPosition;
	}
	
	/**
     * 表示モードを取得する。
     * @return 表示モード
 	 */
	public int getViewmode()
	{
		return viewmode;
	}

	/**
     * 画像の横サイズを取得する。
 	 * @return 画像の横サイズ
 	 */
	public int getWidth()
	{
		return width;
	}

	/**
     * bFitLargeを取得する。
 	 * @return bFitLarge
 	 */
	public int getbFitLarge()
	{
		return bFitLarge;
	}
	
	/**
     * 画像ファイル名を出力する。
     * @return 画像ファイル名
 	 */
	public String getpImgFile()
	{
		return pImgFile;
	}
	
	/**
	 * The caller sets this after layout. getDrawRect returns null until then.
	 */
	public void setDrawRect(Rect rect) {
		this.drawRect = rect;
	}

	public String toString()
	{
		return super.toString();
	}
}
