/*
 * Declares content_settings operations; the three queries return Cursors for the caller to read
 * and close.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;

public interface ContentSettingDao
{
	int deleteAll();
	int deleteByContent(String contentId);
	
	long insert(ContentSetting setting);
	
	Cursor queryAll();
	Cursor queryByContent(String contentId);
	Cursor queryByContentAndFormat(String contentId, int contentFormatType);
}
