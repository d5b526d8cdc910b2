package jp.co.dalvozo.common.view;

/**
 * 任意のコンテンツの選択状態を保持する抽象クラスです.
 */
public abstract class Selectable
{
	/**
	 * コンテンツが選択されている際にtrue、それ以外をfalse とします.
	 */
	private boolean selected;
	private String label;
	
	/**
	 * コンストラクタです.
	 */
	public Selectable() {
		this.selected = false;
		this.label = null;
	}
	
	/**
	 * 選択状態を設定します.
	 * @param selected 選択状態を表す値
	 */
	public void setSelected(boolean selected) {
		// This only stores the flag and notifies no one, so any view showing the state must be
		// refreshed by the caller.
		this.selected = selected;
	}

	/**
	 * 選択状態を取得します.
	 * @return 選択状態を表す値
	 */
	public boolean getSelected() {
		return this.selected;
	}
}
