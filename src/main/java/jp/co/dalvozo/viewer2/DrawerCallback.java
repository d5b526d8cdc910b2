/*
 * Callback contract, extending PageChangeListener, for pushing drawer position, title, visibility,
 * capability flags and item selection.
 */
package jp.co.dalvozo.viewer2;

public interface DrawerCallback extends PageChangeListener
{

    void setPosition(int type, int number);

	void setTitle(int type, String name);
	
	void setVisible(boolean visible);
	
	void setFlags(boolean canLoadMemo, boolean canSearchWithWebView);

	void selectItem(int id);
}
