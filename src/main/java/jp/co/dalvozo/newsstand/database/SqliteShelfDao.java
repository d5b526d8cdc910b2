/*
 * Maps ShelfItem values to rows of shelfContentsTable7. insert replaces any row with the same book
 * and issue by deleting and then inserting in one transaction, so each pair has at most one row
 * written by this class. The query methods return Cursors with the same nine columns, filtered by
 * book alone, by book and issue, or by book and purchase type. queryByBook also builds its sort
 * order from caller strings.
 */
package jp.co.dalvozo.newsstand.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

class SqliteShelfDao implements ShelfDao {
	private SQLiteDatabase database;

	SqliteShelfDao(SQLiteDatabase db) {
		database = db;
	}

	/*
	 * ShelfDao implements
	 */
	@Override
	public long insert(final ShelfItem item) {
		long rowId = -1;
		database.beginTransaction();
		try {
			// Runs inside the open transaction, so if the insert fails the delete is rolled back
			// and the old row survives.
			deleteByBookAndIssue(item.getBookId(), item.getIssueId());

			SQLiteStatement statement = database.compileStatement(
					"INSERT INTO shelfContentsTable7 "
							+ "(_book_id, "
							+ "_issue_id, "
							+ "_cache_date, "
							+ "_release_date, "
							+ "_last_read_date, "
							+ "_last_access_date, "
							+ "_purchase_type, "
							+ "_favorite) "
							+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?);");
			statement.bindString(1, item.getBookId());
			statement.bindString(2, item.getIssueId());
			statement.bindString(3, item.getCacheDate());
			statement.bindString(4, item.getReleaseDate());
			statement.bindString(5, item.getLastReadDate());
			statement.bindString(6, item.getLastAccessDate());
			statement.bindLong(7, item.getPurchaseType());
			// Stores the raw int rather than isFavorite, so values other than 0 and 1 round-trip.
			statement.bindLong(8, item.getFavorite());
			rowId = statement.executeInsert();
			statement.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return rowId;
	}

	@Override
	public Cursor queryByBookAndPurchaseType(final String bookId, final int purchaseType) {
		final String[] columns = new String[] {
				"_id",
				"_book_id",
				"_issue_id",
				"_cache_date",
				"_release_date",
				"_last_read_date",
				"_last_access_date",
				"_purchase_type",
				"_favorite"
		};

		final String selection = "_book_id = ? AND _purchase_type = ?";
		// purchaseType is turned into text, e.g. 3 becomes "3", because selectionArgs are Strings.
		final String[] selectionArgs = new String[] { bookId, purchaseType + "" };

		return database.query(
				"shelfContentsTable7", columns, selection, selectionArgs,
				null, null, null);
	}

	@Override
	public Cursor queryByBookAndIssue(final String bookId, final String issueId) {
		final String[] columns = new String[] {
				"_id",
				"_book_id",
				"_issue_id",
				"_cache_date",
				"_release_date",
				"_last_read_date",
				"_last_access_date",
				"_purchase_type",
				"_favorite"
		};

		final String selection = "_book_id = ? AND _issue_id = ?";
		final String[] selectionArgs = new String[] { bookId, issueId };

		return database.query("shelfContentsTable7", columns, selection, selectionArgs, null, null, null);
	}

	@Override
	public Cursor queryByBook(final String bookId, final String columnName, final String sortOrder) {
		final String[] columns = new String[] {
				"_id",
				"_book_id",
				"_issue_id",
				"_cache_date",
				"_release_date",
				"_last_read_date",
				"_last_access_date",
				"_purchase_type",
				"_favorite"
		};

		final String selection = "_book_id = ?";
		final String[] selectionArgs = new String[] { bookId };
		StringBuilder _sortOrder = new StringBuilder();
		// sortOrder is appended with no separator, so it must bring its own leading space: column
		// _release_date with " DESC" gives "_release_date DESC, _issue_id DESC", and an empty
		// columnName leaves only "_issue_id DESC".
		if ( !TextUtils.isEmpty( columnName ) ) {
			_sortOrder.append( columnName ).append( sortOrder ).append( ", " );
		}
		// _issue_id always comes last as the tiebreaker, in the same direction.
		_sortOrder.append( "_issue_id" ).append( sortOrder );


		return database.query("shelfContentsTable7", columns, selection, selectionArgs, null, null, _sortOrder.toString() );
	}

	@Override
	public int deleteByBookAndIssue(final String bookId, final String issueId) {
		String whereClause = "_book_id = ? AND _issue_id = ?";
		String [] whereArgs = new String []{ bookId, issueId };
		// Returns how many rows were removed, 0 if the pair was absent.
		return database.delete("shelfContentsTable7", whereClause, whereArgs);
	}
}
