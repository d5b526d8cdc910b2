/*
 * Records five layout values from a Bookform (text direction, ruby flag, character feed, line feed
 * and character color) so that a later check can tell whether any of them has changed. Call
 * capture first: until then every field is zero, so isChangedFrom compares against zeros.
 */
package jp.co.dalvozo.mecl;

class BookformSnapshot
{

	//====================================================================
	// フィールド変数
	//====================================================================

	private final static String TAG = "a";

	private int				textDir;		// 縦横書き
	private int				rubyFlag;		// ルビの有効化
	private int				jiOkuri;		// 字送り
	private int				gyoOkuri;		// 行送り
	private int				charColor;		// 文字色


	//====================================================================
	// 関数
	//====================================================================

	public int getJiOkuri() { return jiOkuri; }

	public void capture(Bookform b) {
		this.textDir    = b.getTextDir();
		this.rubyFlag   = b.getbRuby();
		this.gyoOkuri   = b.getGyoOkuri();
		this.jiOkuri	= b.getJiOkuri();
		this.charColor  = b.getCharColor();
	}

	public int getGyoOkuri() { return gyoOkuri; }

	/**
	 * Returns true when at least one of the five values differs from the captured ones, and false
	 * when all five match.
	 */
	public boolean isChangedFrom(Bookform b){
		return ( this.textDir != b.getTextDir()
				|| this.rubyFlag != b.getbRuby()
				|| this.gyoOkuri != b.getGyoOkuri()
				|| this.jiOkuri != b.getJiOkuri()
				|| this.charColor != b.getCharColor());
	}

	public int getCharColor() { return charColor; }

}
