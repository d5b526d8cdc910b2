/*
 * Contract for inserting and querying viewer-history rows.
 */
package jp.co.dalvozo.newsstand.database;

import android.database.Cursor;

interface HistoryDao {

	long insert(ViewerHistoryEntry data);

	Cursor queryHistory(String bookId, String issueId, int viewerType);
}
