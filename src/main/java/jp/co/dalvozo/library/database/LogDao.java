/*
 * Declares logs table operations for event entries keyed by content id.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;

public interface LogDao
{
	int deleteAll();
	int deleteByContent(String contentId);

	long insert(LogEntry entry);

	Cursor queryByContent(String contentId);
}
