/*
 * Declares cachefiles table operations keyed by content id and file path.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;

public interface CacheFileDao
{
	int deleteAll();
	int deleteByContent(String contentId);
	
	Cursor queryByContentAndPath(String contentId, String path);
	
	long insert(String contentId, String path, String hash);
}
