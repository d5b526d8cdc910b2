package jp.co.dalvozo.mecl;

/**
 * シート作成用 外字情報クラス
 */

public class SheetGaijiInfo
{
	/**
	 * Used for the anchor color lookup and the image fetch, so it must be non-null before either
	 * is called.
	 */
	private	final MeCL	owner;

	private int	textNo;			// 記事番号
	private	int	posX;			// 外字を描く開始座標X
	private	int	posY;			// 外字を描く開始座標Y
	private	int	width;			// 外字の横サイズ
	private	int	height;			// 外字の縦サイズ
	private	int	color;			// 色情報
	private	int anchorID;		// アンカーID
	private	int bSetColorAnchor;// 色変更アンカーフラグ
	private String	pImgFile;	// 外字画像ファイル

	/**
	 * One record takes 8 ints and 1 string. SheetImgInfo.loadCaption steps through the buffers by
	 * these strides.
	 */
	public static final int INT_MEMBER_NUM		= 8;
	public static final int STRING_MEMBER_NUM	= 1;

	/**
	 * Reads 8 ints from inStart and one string at inStrStart. The int order must match the field
	 * order above.
	 */
	public SheetGaijiInfo( MeCL inOwner, int[] inIntBuf, int inStart, String[] inStrBuf, int inStrStart )
	{
		owner = inOwner;

		int	i = inStart;
		textNo = inIntBuf[i++];
		posX = inIntBuf[i++];
		posY = inIntBuf[i++];
		width = inIntBuf[i++];
		height = inIntBuf[i++];
		color = inIntBuf[i++];
		anchorID = inIntBuf[i++];
		bSetColorAnchor = inIntBuf[i++];

		pImgFile = inStrBuf[inStrStart];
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
     * 外字の色情報を取得する。
 	 * @return 外字の色情報
	 */
	public int getColor()
	{
		return color;
	}

    /**
     * アンカー設定時の色情報を取得する。
	 * @return アンカー設定時の色情報
     */
	public int getColorByAnchorID()
	{
		// A nonzero flag keeps the glyph's own color and skips the owner. With 0, the owner picks
		// the color from color and anchorID.
		if (bSetColorAnchor != 0) {
			return color;
		}

		return owner.getColorByAnchorID(color, anchorID);
	}

	/**
     * 外字画像のバイナリを取得する。
 	 * @return 外字画像のバイナリ
 	 */
	public byte[] getGaijiImgFile()
	{
		// 1回目でサイズを取得し、2回目でデータを取得する
		int lnRet = owner.getGaijiImage(owner.getDataSourcePath(), pImgFile, null);
		// The first call, with a null buffer, reports the size. Zero or a negative value means
		// there is no image, and null is returned.
		if (lnRet <= 0) {
			return null;
		}

		byte lbtBuf[] = new byte[lnRet];
		lnRet = owner.getGaijiImage(owner.getDataSourcePath(), pImgFile, lbtBuf);
		// Even when the size is known, a failed second read returns null rather than an empty
		// buffer.
		if (lnRet <= 0) {
			return null;
		}

		return lbtBuf;
	}

	/**
     * 外字画像の縦サイズを取得する。
 	 * @return 外字画像の縦サイズ
 	 */
	public int getHeight()
	{
		return height;
	}

	/**
     * 外字を描く開始X座標を取得する。
 	 * @return 外字を描く開始X座標
 	 */
	public int getPosX()
	{
		return posX;
	}

	/**
     * 外字を描く開始Y座標を取得する。
 	 * @return 外字を描く開始Y座標
	 */
	public int getPosY()
	{
		return posY;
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
     * 外字画像の横サイズを取得する。
 	 * @return 外字画像の横サイズ
 	 */
	public int getWidth()
	{
		return width;
	}

	/**
     * bSetColorAnchorを取得する。
 	 * @return bSetColorAnchor
 	 */
	public int getbSetColorAnchor()
	{
		return bSetColorAnchor;
	}

	/**
     * 外字画像のファイル名を取得する。
 	 * @return 外字画像のファイル名
 	 */
	public String getpImgFile()
	{
		return pImgFile;
	}

	/**
	* [説明]
	*    	アンカーIDを設定する。
 	* [パラメータ]
	*     inAnchorID (in)      アンカーID
 	* [戻り値]
	*		なし
 	*/
    public void setAnchorID( int inAnchorID )
    {
		anchorID = inAnchorID;
	}

	/**
	* [説明]
	*    	外字色情報を設定する。
 	* [パラメータ]
	*     inColor (in)      色情報
 	* [戻り値]
	*		なし
 	*/
	public void setColor( int inColor )
	{
		color = inColor;
	}

	/**
	* [説明]
	*    	外字画像の縦幅を設定する。
 	* [パラメータ]
	*     inHeight (in)      縦幅
 	* [戻り値]
	*		なし
 	*/
	public void setHeight( int inHeight )
	{
		height = inHeight;
	}

	/**
	* [説明]
	*    	外字を描くX座標を設定する。
 	* [パラメータ]
	*     inPosX (in)      X座標
 	* [戻り値]
	*		なし
 	*/
	public void setPosX( int inPosX )
	{
		posX = inPosX;
	}

	/**
	* [説明]
	*    	外字を描くY座標を設定する。
 	* [パラメータ]
	*     inPosY (in)      Y座標
 	* [戻り値]
	*		なし
 	*/
	public void setPosY( int inPosY )
	{
		posY = inPosY;
	}

	/**
	* [説明]
	*    	外字の記事番号を設定する。
 	* [パラメータ]
	*     inTextNo (in)      記事番号
 	* [戻り値]
	*		なし
 	*/
	public void setTextNo( int inTextNo )
	{
		textNo = inTextNo;
	}

	/**
	* [説明]
	*    	外字の横幅を設定する。
 	* [パラメータ]
	*     inWidth (in)      横幅
 	* [戻り値]
	*		なし
 	*/
	public void setWidth( int inWidth )
	{
		width = inWidth;
	}

	/**
	* [説明]
	*    	bSetColorAnchorを設定する。
 	* [パラメータ]
	*     inbSetColorAnchor (in)      bSetColorAnchor
 	* [戻り値]
	*		なし
 	*/
	public void setbSetColorAnchor( int inbSetColorAnchor )
	{
		bSetColorAnchor = inbSetColorAnchor;
	}

	/**
	* [説明]
	*    	外字のファイル名を設定する。
 	* [パラメータ]
	*     inPImgFile (in)      ファイル名
 	* [戻り値]
	*		なし
 	*/
	public void setpImgFile( String inPImgFile )
	{
		pImgFile = inPImgFile;
	}

	/**
	 * This is Object's default text, unlike SheetCharInfo, which lists its fields.
	 */
	public String toString()
	{
		return super.toString();
	}
}
