/*
 * Contract for shelf rows keyed by book and issue: insert, delete that pair, and Cursor queries by
 * book, issue or purchase type.
 */
package jp.co.dalvozo.newsstand.database;

import android.database.Cursor;

interface ShelfDao {
	long insert(final ShelfItem item);

	Cursor queryByBookAndPurchaseType(final String bookId, final int purchaseType);

	Cursor queryByBookAndIssue(final String bookId, final String issueId);

	Cursor queryByBook(final String bookId, final String columnName, final String sortOrder);

	int deleteByBookAndIssue(final String bookId, final String issueId);
}
