/*
 * Keeps viewer history rows in postHistoryLocation, one per book and issue. insert first deletes
 * any row for that pair and then writes the new one inside a single transaction, so a failure
 * leaves the old row in place. queryHistory reads rows back for a book, issue and viewer mode.
 */
package jp.co.dalvozo.newsstand.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class SqlitePostHistoryDao implements HistoryDao {
	private SQLiteDatabase database;

	SqlitePostHistoryDao(SQLiteDatabase db) {
		database = db;
	}

	/*
	 * HistoryDao implements
	 */
	@Override
	public long insert(final ViewerHistoryEntry entry) {
		long rowId = -1;
		database.beginTransaction();
		try {
			// The delete ignores viewer mode, so inserting a new mode replaces the old row for the
			// same book and issue.
			deleteHistory(entry.getBookId(), entry.getIssueId());
			SQLiteStatement statement = database.compileStatement(
					"INSERT INTO postHistoryLocation "
							+ "(_book_id, "
							+ "_issue_id, "
							+ "_viewer_mode, "
							+ "_extra_string1, "
							+ "_extra_integer1) "
							+ "VALUES (?, ?, ?, ?, ?);");
			statement.bindString(1, entry.getBookId());
			statement.bindString(2, entry.getIssueId());
			statement.bindLong(3, entry.getViewerMode());
			statement.bindString(4, entry.getExtraString1());
			statement.bindLong(5, entry.getExtraInteger1());
			rowId = statement.executeInsert();
			statement.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return rowId;
	}

	public int deleteHistory(final String bookId, final String issueId) {
		String whereClause = "_book_id = ? AND _issue_id = ?";
		String [] whereArgs = new String []{bookId, issueId};
		return database.delete("postHistoryLocation", whereClause, whereArgs);
	}

	@Override
	public Cursor queryHistory(final String bookId, final String issueId, final int viewerMode) {
		final String[] columns = new String[] {
				"_id",
				"_book_id",
				"_issue_id",
				"_viewer_mode"
		};
		final String whereClause =
			"_book_id = ? AND " +
			"_issue_id = ? AND " +
			"_viewer_mode = ?";
		final String[] whereArgs = new String[] {
				bookId,
				issueId,
				viewerMode + ""
		};
		return database.query(
				"postHistoryLocation",
				columns,
				whereClause,
				whereArgs,
				null,
				null,
				null);
	}
}
