package jp.co.dalvozo.mecl;

/**
 * シート作成用 文字情報クラス（フォント別）
 */
public class SheetCharInfo 
{
	/**
	 * The field order here is the order of one record in the flat int buffer. The constructor and
	 * toArray both follow this order, and INT_MEMBER_NUM counts these fields.
	 */
	int	uniCode;					//!< Unicodeコード
	int	cidCode;					//!< 字形CID
	int	textNo;						//!< 記事番号
	int	posX;						//!< 文字X座標
	int	posY;						//!< 文字Y座標
	int	charSizeW;					//!< 文字サイズW
	int	charSizeH;					//!< 文字サイズH
	int	color;						//!< 色
	int	pitch;						//!< ピッチ
	int	bodyStart;					//!< 字体開始位置
	int	fNo;						//!< フォント番号
	int	rotate;						//!< 回転角
	int	textDir;					//!< テキスト方向
	int	bRubyText;					//!< ルビテキスト	
	int	bKentenText;				//!< 圏点テキスト	
	int	anchorID;					//!< アンカーID
	int	bNombre;					//!< ノンブル
	int	bHashira;					//!< 柱
	int	bCtrlChar;					//!< 制御文字テキスト
	int	bSetColorAnchor;			//!< 色変更アンカーフラグ
	int	bOblique;					//!< 斜体フラグ
	
	/**
	 * Number of ints in one record, so record k starts at k * 21. This must change whenever a
	 * field is added or removed.
	 */
	public static final int INT_MEMBER_NUM	= 21;

	public static final int ANCHOR_ATTR_NO_SUPPORT = 0;			//<! 未対応アンカー
	public static final int ANCHOR_ATTR_LABEL = 1;				//<! label

	public static final int ANCHOR_ATTR_HTTP = 2;				//<! http
	public static final int ANCHOR_ATTR_EMAIL = 3;				//<! email

	public static final int ANCHOR_ATTR_TEL = 4;				//<! tel
	public static final int ANCHOR_ATTR_SMS = 5;				//<! sms
	public static final int ANCHOR_ATTR_AUDIO = 6;				//<! audio
	public static final int ANCHOR_ATTR_NOTE = 7;				//<! note

	/**
	 * Kept apart from the 0 to 7 link kinds above.
	 */
	public static final int ANCHOR_ATTR_TEXT_POSITION = 101;	//<! 位置取得用
    
	/**
	 * Reads 21 consecutive ints from inStart, so inIntBuf needs at least inStart + 21 elements or
	 * an ArrayIndexOutOfBoundsException is thrown. The read order must match toArray.
	 */
	SheetCharInfo(int[] inIntBuf, int inStart)
	{
		int i = inStart;
		uniCode = inIntBuf[i++];
		cidCode = inIntBuf[i++];
		textNo = inIntBuf[i++];
		posX = inIntBuf[i++];
		posY = inIntBuf[i++];
		charSizeW = inIntBuf[i++];
		charSizeH = inIntBuf[i++];
		color = inIntBuf[i++];
		pitch = inIntBuf[i++];
		bodyStart = inIntBuf[i++];
		fNo = inIntBuf[i++];
		rotate = inIntBuf[i++];
		textDir = inIntBuf[i++];
		bRubyText = inIntBuf[i++];
		bKentenText = inIntBuf[i++];
		anchorID = inIntBuf[i++];
		bNombre = inIntBuf[i++];
		bHashira = inIntBuf[i++];
		bCtrlChar = inIntBuf[i++];
		bSetColorAnchor = inIntBuf[i++];
		bOblique = inIntBuf[i++];
	}

	/**
	 * Writes the fields in the same order the constructor reads them, so new
	 * SheetCharInfo(x.toArray(), 0) gives back the same values.
	 */
	int[] toArray()
	{
		return new int[]{ uniCode, cidCode,
								textNo, posX, posY,
								charSizeW, charSizeH,
								color, pitch, bodyStart,
								fNo, rotate, textDir,
								bRubyText, bKentenText,
								anchorID, bNombre, bHashira, bCtrlChar,
								bSetColorAnchor, bOblique };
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
	 * 文字の字体開始座標を取得する。
 	 * @return 文字の字体開始座標
	 */
	public int getBodyStart()
	{
		return bodyStart;
	}

	/**
	 * 文字の高さを取得する。
	 * @return 文字の高さ
 	 */
	public int getCharSizeH()
	{ 
		return charSizeH; 
	}
	
	/**
	 * 文字の幅を取得する。
 	 * @return 文字の幅
 	 */
    public int getCharSizeW()
    {
		return charSizeW;
	}

	/**
	 * 文字のCIDコードを取得する。
 	 * @return 文字のCIDコード
 	 */
	public int getCidCode()
	{ 
		return cidCode; 
	}
	
	/**
     * 文字の色情報を取得する。
 	 * @return 文字の色情報
	 */
	public int getColor() 
	{
		return color;
	}

	/**
 	 * 文字のピッチを取得する。
 	 * @return 文字のピッチ
 	 */
	public int getPitch()
	{
		return pitch;
	}

	/**
 	 * 文字の描画X座標を取得する。
 	 * @return 文字の描画X座標
 	 */
	public int getPosX()
	{
		return posX;
	}

	/**
 	 * 文字の描画Y座標を取得する。
 	 * @return 文字の描画Y座標
 	 */
	public int getPosY()
	{
		return posY;
	}

	/**
 	 * 文字の回転角を取得する。
 	 * @return 文字の回転角
 	 */
	public int getRotate() 
	{
		return rotate;
	}

	/**
	 * 文字の縦組横組情報を取得する。
 	 * @return 文字の縦組横組情報
	 */
	public int getTextDir()
	{
		return textDir;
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
	 * UNICODEを取得する。
 	 * @return UNICODE
 	 */
	public int getUniCode() 
	{ 
		return uniCode; 
	}
    
    public int getbCtrlChar()
    {
		return bCtrlChar;
	}
    
	/**
	 * 柱かどうかを取得する。
 	 * @return 柱：1 / 柱ではない：0
	 */
	public int getbHashira()
	{
		return bHashira;
	}
    
	/**
	 * 圏点かどうかを取得する。
 	 * @return 圏点：1 / 圏点ではない：0
	 */
	public int getbKentenText()
	{
		return bKentenText;
	}

	/**
	 * ノンブルかどうかを取得する。
 	 * @return ノンブル：1 / ノンブルではない：0
	 */
	public int getbNombre()
	{
		return bNombre;
	}

	/**
	 * 斜体かどうかを取得する。
 	 * @return 斜体：1 / 斜体ではない：0
	 */
	public int getbOblique()
	{
		return bOblique;
	}

	/**
	 * ルビかどうかを取得する。
 	 * @return ルビ：1 / ルビではない：0
	 */
	public int getbRubyText()
	{
		return bRubyText;
	}

    /**
     * 	色変更アンカー設置か
	 * @return 色変更アンカー設置：1 / 色変更アンカー設置不可：0
     */
    public int getbSetColorAnchor()
    {
		return bSetColorAnchor;
	}

    /**
     * フォント番号を取得する。
 	 * @return フォント番号
     */
    public int getfNo()
    {
		return fNo;
	}

	/**
	 * True only when the ruby, kenten, nombre, hashira and control flags are all 0. The anchor ID
	 * and the oblique and color-anchor flags do not affect the result.
	 */
	public boolean isNormal() {
		return bRubyText == 0 && bKentenText == 0 &&
				bNombre == 0 && bHashira == 0 && bCtrlChar == 0;
	}

	public String toString() {
		return "{ uniCode=" + uniCode + ", cidCode=" + cidCode + 
				", textNo=" + textNo + ", posX=" + posX + ", posY=" + posY +
				", charSizeW=" + charSizeW + ", charSizeH=" + charSizeH +
				", color=" + color + ", pitch=" + pitch + 
				", bodyStart=" + bodyStart + "" +
				", fNo=" + fNo + ", rotate=" + rotate +
				", textDir=" + textDir +
				", bRubyText=" + bRubyText + ", bKentenText=" + bKentenText +
				", anchorID=" + anchorID + ", bNombre=" + bNombre +
				", bHashira=" + bHashira + ", bCtrlChar=" +
				bCtrlChar + ", bSetColorAnchor=" + bSetColorAnchor +
				", bOblique=" + bOblique + " }";
	}
}
