/*
 * Declares bookmark table operations: deletes return row counts, two queries return Cursors for
 * the caller to close, and two lookups return one string each.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;

public interface BookmarkDao
{
	int deleteAll();
	int deleteByContent(String contentId);
	int deleteByContentAndType(String contentId, int type);

	long insert(Bookmark bookmark);
	long update(Bookmark bookmark);

	Cursor queryByContent(String contentId);
	Cursor queryByContentAndPage(String contentId, String pageId);
	
	String getLastPageId(String contentId);
	String getFirstAssetId(String contentId);
}
