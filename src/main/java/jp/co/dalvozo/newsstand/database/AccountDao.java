/*
 * Contract for listing, finding, upserting and deleting subscription accounts, with Cursor
 * results.
 */
package jp.co.dalvozo.newsstand.database;

import android.database.Cursor;

interface AccountDao {
	Cursor queryByAccount(final String account);

	Cursor queryAll();

	void upsert(final SubscriptionAccount account);

	int deleteByAccount(final String account);
}
