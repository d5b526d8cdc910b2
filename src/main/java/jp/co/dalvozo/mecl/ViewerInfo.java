/*
 * Holds a viewer's settings, pulled from a MeCL instance in the constructor. These are flags for
 * which options may be changed, their initial values, the size of each content item and a font
 * table. The constructor works in a fixed order: it reads the display size type, then caches the
 * content sizes, builds the font table, applies the validity and default-value arrays through set,
 * and finally sends the link colors back to the viewer. The link colors must be sent last because
 * set is what fills them. The book-info, image, text and link getters ask the viewer again on
 * every call, so they need a non-null viewer.
 */
package jp.co.dalvozo.mecl;

public class ViewerInfo
{
	/**
	 * When this is null, the constructor stops early and updateFontInfo does nothing, so every
	 * field keeps its declared default.
	 */
	private MeCL viewer = null;
	
	private boolean directionValidity;
	private boolean rubyValidity;
	private boolean jiokuriValidity;
	private boolean orientationValidity;
	private boolean backgroundValidity;
	private boolean autoColumnValidity;
	private boolean bgPlainValidity;
	private boolean bgImage1Validity;
	private boolean bgImage2Validity;
	private boolean bgImage3Validity;
	private boolean bgReverseValidity;
	private boolean bgCustomValidity;
	private boolean mihirakiValidity;
	private boolean gyookuriValidity;
	
	/**
	 * Chooses which of the three stored character sizes getCharSize returns: 0 small, 1 medium, 2
	 * large. Any other value returns small. The constructor replaces this default with the
	 * viewer's display size type.
	 */
	private int charSizeMode = 1;
	
	/**
	 * set reads this many validity entries, from index 0 to index 13.
	 */
	public static final int VIEWER_INFO_VALIDITY_NUM = 14;
	
	/**
	 * set never touches these eight flags, so they stay true unless their own setters are called.
	 */
	private boolean fontValidity = true;
	private boolean characterSizeValidity = true;
	private boolean showStatusbarValidity = true;
	private boolean showGestureGuideValidity = true;
	private boolean showMemoIconValidity = true;
	private boolean pageEffectValidity = true;
	private boolean searchWebSiteValidity = true;
	private boolean tapAreaValidity = true;
	
	/**
	 * These initial values last only until set overwrites them from the viewer's default-value
	 * array, or for good if the viewer is null.
	 */
	private int direction = 1;
	private int ruby = 1;
	private int background;
	private int pageEffect;
	private int searchEngine;
	private int fontIdKanji = 1;
	private int fontIdKana;
	private int fontIdRoman;
	private int fontIdRuby;
	/**
	 * Each of these three holds a size already converted by charSizeOf, not a raw mode code. The
	 * default 120 matches charSizeOf's fallback.
	 */
	private int charSizeSmall = 120;
	private int charSizeMedium = 120;
	private int charSizeLarge = 120;
	private int charFeed = 10;
	private int lineFeed = 15;
	private int lineMode;
	private int charColor;
	private int linkColor;
	private int urlColor;
	private int otherColor;
	private int disableMihiraki;

	public static final int VIEWER_DEFAULT_VALUE_NUM = 21;
	
	private ViewerFontInfo[] fontInfos = null;
	private int fontCount = 0;
	/**
	 * set recomputes this from the column mode and value. It stays 1 only when the viewer is null.
	 */
	private int danNum = 1;
	/**
	 * Only setDeviceRotation changes this; set leaves it alone.
	 */
	private int deviceRotation = 1;
	
	// データソースに含まれるコンテンツの数
	private int contentCount;
	
	// 各コンテンツのサイズ
	private int[] contentSizes;

	/**
	 * One entry of the viewer's font table: a font type, a font number and a display label.
	 * updateFontInfo builds these.
	 */
	public static class ViewerFontInfo
	{
		private int fontType;		// フォント種別(漢字／仮名)
		private int fontNo;			// フォント番号
		private String fontLabel;	// フォントのラベル

		public static final int KANJI = 0;
		public static final int KANA = 1;
		
		/**
		 * Matches the two ints per font, type then number, that updateFontInfo reads from the flat
		 * font array.
		 */
		public static final int FONT_INFO_MEMBER_NUM = 2;
		
		public ViewerFontInfo(int fontType, int fontNo, String fontLabel)
		{
			this.fontType = fontType;
			this.fontNo = fontNo;
			this.fontLabel = fontLabel;
		}
		
		public String getFontLabel()
		{
			return fontLabel;
		}

		public int getFontNo()
		{
			return fontNo;
		}

		public int getFontType()
		{
			return fontType;
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param viewer ビューワー
	 */
	public ViewerInfo(MeCL viewer)
	{
		this.viewer = viewer;
		if (this.viewer == null)
			return;
		// The display size type becomes charSizeMode, which later chooses among the small, medium
		// and large sizes.
		charSizeMode = this.viewer.getDisplaySizeType();

		// データソースに含まれるコンテンツの数と各コンテンツのサイズを取得
		contentCount = this.viewer.getContentNum();
		// Sizes are read once here. getContentSize answers from this array and does not ask the
		// viewer again.
		contentSizes = new int[contentCount];
		for (int i = 0; i < contentCount; i++)
			contentSizes[i] = this.viewer.getContentSize(i);

		// ビューワフォント情報の取得
		updateFontInfo();
		// MeCLから取得した設定値を反映
		set(this.viewer.getViewerValidity(), this.viewer.getViewerDefaultValue());
		// リンク表示色を設定
		this.viewer.setLinkColors(linkColor, urlColor, otherColor);
	}

	/** 文字サイズモードに対応する文字サイズを返します。 */
	private int charSizeOf(int type)
	{
		// Maps a size code to a character size in steps of 20: 0 gives 80, 3 gives 140 and 4 gives
		// 160. Any other code, negative ones included, gives 120.
		switch (type)
		{
			case 0:		return (80);
			case 1:		return (100);
			case 2:		return (120);
			case 3:		return (140);
			case 4:		return (160);
			default:	return (120);
		}
	}

	/** lineFeedに対応する行送り幅を返します。 */
	private int lineFeedOf(int lineFeed)
	{
		// Code 0 through 4 gives a line feed of 15 through 19. For example, 2 gives 17. Any other
		// code gives 15, the same as the field's initial value.
		switch (lineFeed)
		{
			case 0:		return (15);
			case 1:		return (16);
			case 2:		return (17);
			case 3:		return (18);
			case 4:		return (19);
			default:	return (15);
		}
	}

	/** charFeedに対応する字送り幅を返します。 */
	private int charFeedOf(int charFeed)
	{
		// Code 0 through 4 gives a character feed of 10 through 14. For example, 4 gives 14. Any
		// other code gives 10, the same as the field's initial value.
		switch (charFeed)
		{
			case 0:		return (10);
			case 1:		return (11);
			case 2:		return (12);
			case 3:		return (13);
			case 4:		return (14);
			default:	return (10);
		}
	}

	/** 「著者」を返します。 */
	public String getBIAuthor1()
	{
		// Each book-info getter passes a fixed index from 0 to 12 to getBookInfo and returns the
		// viewer's string. Nothing is cached.
		return (viewer.getBookInfo(2));
	}

	/** 「翻訳者」を返します。 */
	public String getBIAuthor2()
	{
		return (viewer.getBookInfo(4));
	}

	/** 「著者フリガナ」を返します。 */
	public String getBIAuthorKana1()
	{
		return (viewer.getBookInfo(3));
	}

	/** 「翻訳者フリガナ」を返します。 */
	public String getBIAuthorKana2()
	{
		return (viewer.getBookInfo(5));
	}

	/** 「コンテンツフリガナ」を返します。 */
	public String getBIContentKana()
	{
		return (viewer.getBookInfo(1));
	}

	/** 「コンテンツ名」を返します。 */
	public String getBIContentName()
	{
		return (viewer.getBookInfo(0));
	}

	/** 「表紙画像」を返します。 */
	public String getBICover()
	{
		return (viewer.getBookInfo(11));
	}

	/** 「表紙画像(肩掛け用)」を返します。 */
	public String getBICoverThumbnail()
	{
		return (viewer.getBookInfo(12));
	}

	/** 「ジャンル」を返します。 */
	public String getBIGenre()
	{
		return (viewer.getBookInfo(10));
	}

	/** 「キーワード」を返します。 */
	public String getBIKeyWord()
	{
		return (viewer.getBookInfo(8));
	}

	/** 「発行所」を返します。 */
	public String getBIPublisher()
	{
		return (viewer.getBookInfo(6));
	}

	/** 「発行所フリガナ」を返します。 */
	public String getBIPublisherKana()
	{
		return (viewer.getBookInfo(7));
	}

	/** 「対象読者」を返します。 */
	public String getBITarget()
	{
		return (viewer.getBookInfo(9));
	}

	/** 背景モードを返します。 */
	public int getBackground()
	{
		return (background);
	}

	/** 背景画像を返します。 */
	public byte[] getBackgroundImage()
	{
		// Fetched by a fixed file name through the viewer on each call. The cover and thumbnail
		// getters work the same way.
		return (viewer.getImage("aBackImage.dat"));
	}

	/** 文字色を返します。 */
	public int getCharColor()
	{
		return (charColor);
	}

	/** 字送り幅を返します。 */
	public int getCharFeed()
	{
		return (charFeed);
	}

	/** 文字サイズを返します。 */
	public int getCharSize()
	{
		// After setCharSize, all three sizes are equal, so the mode no longer changes the result.
		switch (charSizeMode)
		{
			case 0:
				return (charSizeSmall);
			case 1:
				return (charSizeMedium);
			case 2:
				return (charSizeLarge);
			default:
				return (charSizeSmall);
		}
	}

	/** 奥付の文章を返します。 */
	public String getColophoneText()
	{
		// Appends the fixed colophon file path to the data source path and reads that file as
		// UTF-16 text.
		String coph = viewer.getDataSourcePath();
		coph += "/Info/aColophone.txt";
		return (viewer.getUtf16Text(coph));
	}

	/** コンテンツの数を返します。 */
	public int getContentCount()
	{
		return (contentCount);
	}

	/** コンテンツのディレクトリを返します。 */
	public String getContentDir(int contentId)
	{
		// An id at or above contentCount returns null without asking the viewer. getContentName
		// does the same.
		return (contentId < contentCount ? viewer.getContentDir(contentId) : null);
	}

	/** コンテンツの画像を返します。 */
	public byte[] getContentImage(String contentDir)
	{
		// The image path is built from the given content directory, so the caller supplies the
		// directory, for example from getContentDir.
		String path = contentDir + "/Info/aContent.dat";
		return (viewer.getImage(path));
	}
	
	/** コンテンツの名前を返します。 */
	public String getContentName(int contentId)
	{
		return (contentId < contentCount ? viewer.getContentName(contentId) : null);
	}

	/** コンテンツのサイズを返します。 */
	public int getContentSize(int contentId)
	{
		// An id at or above contentCount returns 0 instead of reading past the cached array.
		return (contentId < contentCount ? contentSizes[contentId] : 0);
	}

	/** 表紙画像を返します。 */
	public byte[] getCoverImage()
	{
		return (viewer.getImage("aCover.dat"));
	}
	
	/** コンテンツのダン数の設定値を返します。 */
	public int getDanNum()
	{
		return (danNum);
	}

	/** コンテンツの説明文を返します。 */
	public String getDescriptionText(String contentDir)
	{
		String desc = contentDir;
		desc += "/Info/aDescription.txt";
		return (viewer.getUtf16Text(desc));
	}

	/** デバイスの回転を検出するかどうかを返します。 */
	public int getDeviceRotation()
	{
		return (deviceRotation);
	}

	/** 縦横書きを返します。 */
	public int getDirection()
	{
		return (direction);
	}

	/** 見開き抑止を返します。 */
	public int getDisableMihiraki()
	{
		return (disableMihiraki);
	}
	
	/** ビューワーフォント情報の数を返します。 */
	public int getFontCount()
	{
		return (fontCount);
	}

	/** 仮名フォント番号を返します。 */
	public int getFontIdKana()
	{
		return (fontIdKana);
	}

	/** 漢字フォント番号を返します。 */
	public int getFontIdKanji()
	{
		return (fontIdKanji);
	}

	/** ローマ字フォント番号を返します。 */
	public int getFontIdRoman()
	{
		return (fontIdRoman);
	}

	/** ルビフォント番号を返します。 */
	public int getFontIdRuby()
	{
		return (fontIdRuby);
	}

	/** ビューワーフォント情報を返します。 */
	public ViewerFontInfo getFontInfo(int index)
	{
		// Indexes at or above fontCount return null. The table comes from the last updateFontInfo
		// call.
		return (index < fontCount ? fontInfos[index] : null);
	}

	/** 行送り幅を返します。 */
	public int getLineFeed()
	{
		return (lineFeed);
	}

	/** 行揃えを返します。 */
	public int getLineMode()
	{
		return (lineMode);
	}

	/** リンク表示色を返します。 */
	public int getLinkColor()
	{
		return (linkColor);
	}

	/** 指定されたテキストファイルに含まれるリンクの数を返します。 */
	public int getLinkCount(String textPath)
	{
		int[] nLink = new int[1];
		// getLinkPos writes the link count into nLink[0]. A null position array is reported as 0
		// links.
		return (viewer.getLinkPos(textPath, nLink) == null ? 0 : nLink[0]);
	}

	/** 指定されたテキストファイルに含まれるリンクの位置情報を返します。 */
	public int[] getLinkPositions(String textPath)
	{
		int[] nLink = new int[1];
		// The count written into nLink is dropped, so callers use the array's length and must
		// handle null.
		int[] linkPos = viewer.getLinkPos(textPath, nLink);
		return (linkPos);
	}

	/** 指定されたテキストファイルに含まれるリンクのタイトルを返します。 */
	public String getLinkTitle(String textPath, int linkId)
	{
		return (viewer.getLinkTitle(textPath, linkId));
	}

	/** 指定されたテキスト位置にあるリンクのタイトルを返します。 */
	public String getLinkTitleFromTextPos(String textPath, int textPos)
	{
		// Chooses the last link whose position is not greater than textPos. For example, with
		// positions {10, 40, 90}, textPos 50 stops the loop at i = 2 and returns link 1's title.
		// textPos 100 runs to i = 3 and returns link 2's title. Only the preceding position is
		// compared; no end of the link is checked.
		String linkTitle = null;

		// 指定されたテキストファイルに含まれるリンクの位置情報を取得
		int linkPos[] = getLinkPositions(textPath);
		if (linkPos == null)
			return (linkTitle);

		// 指定されたテキスト位置に該当するリンクのIDを取得
		int i;
		for (i = 0; i < linkPos.length; i++)
		{
			if (linkPos[i] > textPos)
			{
				// 指定されたテキスト位置に該当するリンクのIDを特定
				break;
			}
		}
		// An i of 0 means the array is empty or textPos lies before the first position, for
		// example 5 with {10, 40, 90}, so the result stays null.
		if (i != 0)
		{
			// 指定されたテキスト位置にあるリンクのタイトルを取得
			linkTitle = viewer.getLinkTitle(textPath, i - 1);
		}

		return (linkTitle);
	}

	/** MCCファイルのバージョンを返します。 */
	public String getMccVersion()
	{
		return (viewer.getMccVersion());
	}
	
	/** 取得したユーザーIDを返します。 */
	public int getUserId()
	{
		return (viewer.getUserId());
	}
	
	/** 長押しした文字列の色（その他の色）を返します。 */
	public int getOtherColor()
	{
		return (otherColor);
	}
	
	/** ページ送りのエフェクトを返します。 */
	public int getPageEffect()
	{
		return (pageEffect);
	}
	
	/** ルビの表示／非表示を返します。 */
	public int getRuby()
	{
		return (ruby);
	}

	/** 検索エンジンを返します。 */
	public int getSearchEngine()
	{
		return (searchEngine);
	}

	/** サムネイル画像を返します。 */
	public byte[] getThumbnailImage()
	{
		return (viewer.getImage("aThumbnail.dat"));
	}

	/** リンクURL色を返します。 */
	public int getUrlColor()
	{
		return (urlColor);
	}

	/** 段組設定の有効・無効を返します。 */
	public boolean isAutoColumnValidity()
	{
		return (autoColumnValidity);
	}

	/** 背景モードの有効・無効を返します。 */
	public boolean isBackgroundValidity()
	{
		return (backgroundValidity);
	}

	/** 背景色設定の有効・無効を返します。 */
	public boolean isBgCustomValidity()
	{
		return (bgCustomValidity);
	}

	/** 背景画像1の有効・無効を返します。 */
	public boolean isBgImage1Validity()
	{
		return (bgImage1Validity);
	}

	/** 背景画像2の有効・無効を返します。 */
	public boolean isBgImage2Validity()
	{
		return (bgImage2Validity);
	}

	/** 背景画像3の有効・無効を返します。 */
	public boolean isBgImage3Validity()
	{
		return (bgImage3Validity);
	}

	/** 背景白色モードの有効・無効を返します。 */
	public boolean isBgPlainValidity()
	{
		return (bgPlainValidity);
	}

	/** 背景白っぽいモードの有効・無効を返します。 */
	public boolean isBgReverseValidity()
	{
		return (bgReverseValidity);
	}

	/** 文字サイズの有効・無効を返します。 */
	public boolean isCharacterSizeValidity()
	{
		return (characterSizeValidity);
	}

	/** 縦横書きの有効・無効を返します。 */
	public boolean isDirectionValidity()
	{
		return (directionValidity);
	}

	/** フォントの切換えの有効・無効を返します。 */
	public boolean isFontValidity()
	{
		return (fontValidity);
	}

	/** 行送り／字送りの有効・無効を返します。 */
	public boolean isGyookuriValidity()
	{
		return (gyookuriValidity);
	}

	/** 字送り・左右マージンの有効・無効を返します。 */
	public boolean isJiokuriValidity()
	{
		return (jiokuriValidity);
	}

	/** 見開き抑止の有効・無効を返します。 */
	public boolean isMihirakiValidity()
	{
		return (mihirakiValidity);
	}

	/** メニューバー表示の有効・無効を返します。 */
	public boolean isOrientationValidity()
	{
		return (orientationValidity);
	}

	/** ページエフェクトの有効・無効を返します。 */
	public boolean isPageEffectValidity()
	{
		return (pageEffectValidity);
	}

	/** ルビの表示／非表示の有効・無効を返します。 */
	public boolean isRubyValidity()
	{
		return (rubyValidity);
	}

	/** 検索エンジンの有効・無効を返します。 */
	public boolean isSearchWebSiteValidity()
	{
		return (searchWebSiteValidity);
	}

	/** 操作ガイドの表示の有効・無効を返します。 */
	public boolean isShowGestureGuideValidity()
	{
		return (showGestureGuideValidity);
	}

	/** メモアイコンの表示の有効・無効を返します。 */
	public boolean isShowMemoIconValidity()
	{
		return (showMemoIconValidity);
	}

	/** ステータスバー表示の有効・無効の有効・無効を返します。 */
	public boolean isShowStatusbarValidity()
	{
		return (showStatusbarValidity);
	}

	/** タップエリアの表示の有効・無効を返します。 */
	public boolean isTapAreaValidity()
	{
		return (tapAreaValidity);
	}

	/** 有効・無効フラグと初期値を設定します。 */
	public void set(int[] validity, int[] value)
	{
		// Any nonzero entry counts as valid. The array needs at least 14 entries, mapped to the
		// flags in this fixed order.
		directionValidity		= (validity[0] != 0);
		rubyValidity			= (validity[1] != 0);
		jiokuriValidity			= (validity[2] != 0);
		orientationValidity		= (validity[3] != 0);
		backgroundValidity		= (validity[4] != 0);
		autoColumnValidity		= (validity[5] != 0);
		bgPlainValidity			= (validity[6] != 0);
		bgImage1Validity		= (validity[7] != 0);
		bgImage2Validity		= (validity[8] != 0);
		bgImage3Validity		= (validity[9] != 0);
		bgReverseValidity		= (validity[10] != 0);
		bgCustomValidity		= (validity[11] != 0);
		mihirakiValidity		= (validity[12] != 0);
		gyookuriValidity		= (validity[13] != 0);
		for (int i = 0; i < VIEWER_INFO_VALIDITY_NUM; i++)
		{
		}

		// The value array is read from index 0 through index 21, so it needs at least 22 entries.
		direction				= value[0];			// 縦横書きの初期値
		ruby					= value[1];			// ルビの初期値
		background				= value[2];			// 背景モードの初期値
		pageEffect				= value[3];			// ページエフェクトの初期値
		searchEngine			= value[4];			// 検索エンジンの初期値
		fontIdKanji				= value[5];			// 漢字フォントの初期値
		fontIdKana				= value[6];			// 仮名フォントの初期値
		fontIdRoman				= value[7];			// ローマ字フォントの初期値
		fontIdRuby				= value[8];			// ルビフォントの初期値
		// The raw codes at indexes 9 to 13 pass through the mapping methods. For example,
		// value[10] = 1 stores 100 as the medium size.
		charSizeSmall			= charSizeOf(value[9]); // 小文字サイズモードに
														// 対応する文字サイズ
		charSizeMedium			= charSizeOf(value[10]); // 中文字サイズモードに
															// 対応する文字サイズ
		charSizeLarge			= charSizeOf(value[11]); // 大文字サイズモードに
															// 対応する文字サイズ
		charFeed				= charFeedOf(value[12]); // charFeedに対応する字送り幅
		lineFeed				= lineFeedOf(value[13]); // lineFeedに対応する行送り幅
		lineMode				= value[14];		// 行揃えの初期値
		charColor				= value[15];		// コンテンツデフォルトの文字色
		linkColor				= value[16];		// リンク文字色
		urlColor				= value[17];		// URL文字色
		otherColor				= value[18];		// その他の色
		disableMihiraki			= value[19];		// 見開き抑止のデフォルト値
		int danNumMode			= value[20];		// ダン数設定の初期値
		int danNumValue			= value[21];		// ダン数値の初期値
		// Mode 1 always gives one column. Mode 2 uses the given value but turns 1 or less into 0,
		// so value 3 gives 3 and value 1 gives 0. Any other mode gives 0.
		switch (danNumMode)
		{
			case 1:		// モード1固定
						danNum = 1;
						break;
			case 2:		// モード2ユーザー設定値
						danNum = (danNumValue <= 1 ? 0 : danNumValue);
						break;
			default:	// 未対応のダン数設定モード
						danNum = 0;
						break;
		}
		for (int i = 0; i < VIEWER_DEFAULT_VALUE_NUM; i++)
		{
		}
		
	}

	/** 自動段組設定の有効・無効を設定します。 */
	public void setAutoColumnValidity(boolean autoColumnValidity)
	{
		this.autoColumnValidity = autoColumnValidity;
	}

	/** 背景モードを設定します。 */
	public void setBackground(int background)
	{
		this.background = background;
	}

	/** 背景モードの有効・無効を設定します。 */
	public void setBackgroundValidity(boolean backgroundValidity)
	{
		this.backgroundValidity = backgroundValidity;
	}

	/** 字送り幅を設定します。 */
	public void setCharFeed(int charFeed)
	{
		// Stores the width as given, without charFeedOf, whereas set stores converted widths.
		// setLineFeed works the same way.
		this.charFeed = charFeed;
	}

	/** 文字サイズを設定します。 */
	public void setCharSize(int size)
	{
		// Writes all three sizes, so getCharSize returns this size whichever mode is active.
		charSizeSmall = size;
		charSizeMedium = size;
		charSizeLarge = size;
	}

	/** 文字サイズの有効・無効を設定します。 */
	public void setCharacterSizeValidity(boolean characterSizeValidity)
	{
		this.characterSizeValidity = characterSizeValidity;
	}

	/** 段組数を設定します。 */
	public void setDanNum(int danNum)
	{
		this.danNum = danNum;
	}

	/** デバイスの回転を検出するかどうかを設定します。 */
	public void setDeviceRotation(int deviceRotation)
	{
		this.deviceRotation = deviceRotation;
	}

	/** 縦横書きを設定します。 */
	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	/** 縦横書きの有効・無効を設定します。 */
	public void setDirectionValidity(boolean directionValidity)
	{
		this.directionValidity = directionValidity;
	}

	/** 見開き抑止を設定します。 */
	public void setDisableMihiraki(int disableMihiraki)
	{
		this.disableMihiraki = disableMihiraki;
	}

	/** フォントの切換えの有効・無効を設定します。 */
	public void setFontValidity(boolean fontValidity)
	{
		this.fontValidity = fontValidity;
	}

	/** 行送り／字送りの有効・無効を設定します。 */
	public void setGyookuriValidity(boolean gyookuriValidity)
	{
		this.gyookuriValidity = gyookuriValidity;
	}

	/** 字送り・左右マージンの有効・無効を設定します。 */
	public void setJiokuriValidity(boolean jiokuriValidity)
	{
		this.jiokuriValidity = jiokuriValidity;
	}

	/** 行送り幅を設定します。 */
	public void setLineFeed(int lineFeed)
	{
		this.lineFeed = lineFeed;
	}

	/** 見開き抑止の有効・無効を設定します。 */
	public void setMihirakiValidity(boolean mihirakiValidity)
	{
		this.mihirakiValidity = mihirakiValidity;
	}

	/** メニューバー表示の有効・無効を設定します。 */
	public void setOrientationValidity(boolean orientationValidity)
	{
		this.orientationValidity = orientationValidity;
	}

	/** ページ送りのエフェクトを設定します。 */
	public void setPageEffect(int pageEffect)
	{
		this.pageEffect = pageEffect;
	}

	/** ページエフェクトの有効・無効を設定します。 */
	public void setPageEffectValidity(boolean pageEffectValidity)
	{
		this.pageEffectValidity = pageEffectValidity;
	}

	/** ルビの表示／非表示を設定します。 */
	public void setRuby(int ruby)
	{
		this.ruby = ruby;
	}

	/** ルビの表示／非表示の有効・無効を設定します。 */
	public void setRubyValidity(boolean rubyValidity)
	{
		this.rubyValidity = rubyValidity;
	}

	/** 検索エンジンを設定します。 */
	public void setSearchEngine(int searchEngine)
	{
		this.searchEngine = searchEngine;
	}

	/** 検索エンジンの有効・無効を設定します。 */
	public void setSearchWebSiteValidity(boolean searchWebSiteValidity)
	{
		this.searchWebSiteValidity = searchWebSiteValidity;
	}

	/** 操作ガイドの表示の有効・無効を設定します。 */
	public void setShowGestureGuideValidity(boolean showGestureGuideValidity)
	{
		this.showGestureGuideValidity = showGestureGuideValidity;
	}

	/** メモアイコンの表示の有効・無効を設定します。 */
	public void setShowMemoIconValidity(boolean showMemoIconValidity)
	{
		this.showMemoIconValidity = showMemoIconValidity;
	}

	/** ステータスバー表示の有効・無効の有効・無効を設定します。 */
	public void setShowStatusbarValidity(boolean showStatusbarValidity)
	{
		this.showStatusbarValidity = showStatusbarValidity;
	}

	/** タップエリアの表示の有効・無効を設定します。 */
	public void setTapAreaValidity(boolean tapAreaValidity)
	{
		this.tapAreaValidity = tapAreaValidity;
	}
	
	/** ビューワフォント情報を更新 */
	public void updateFontInfo()
	{
		// Replaces the whole font table from the viewer. getFontInfo writes the font count into
		// num[0] and returns two ints per font, the type and then the number. index steps by two
		// for each font. Each font's number is then reported back with setAvailableFontFlag.
		if (viewer == null)
			return;
		int[] num = new int[1];
		int fontData[] = viewer.getFontInfo(num);
		int index = 0;
		fontCount = num[0];
		fontInfos = new ViewerFontInfo[fontCount];
		for (int i = 0; i < fontCount; i++)
		{
			// Java evaluates the arguments left to right, so the first fontData[index++] is the
			// type and the second is the number. The label is looked up by font position i, not by
			// array index.
			fontInfos[i] = new ViewerFontInfo(fontData[index++], fontData[index++], viewer.getFontLabel(i));
			// 指定フォントのフォントファイルが出力されていることを示すフラグをオンにする
			viewer.setAvailableFontFlag(fontInfos[i].getFontNo());
		}
	}
}
