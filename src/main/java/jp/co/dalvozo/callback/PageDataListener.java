/*
 * Callbacks for the books loaded under a scheme id and for a selected position.
 */
package jp.co.dalvozo.callback;

import java.util.ArrayList;

import jp.co.dalvozo.model.Book;

public interface PageDataListener {

	public void onPagesLoaded(String schemeId, ArrayList<Book> books);
	public void onPageSelected(int position);

}
