/*
 * Stores subscription accounts in the subscriptionAccount table, keeping account and password as
 * encrypted blobs produced by SubscriptionAccount. Lookups and deletes encrypt the plain account
 * string again and compare the result as a hex blob literal. They match only when encryption gives
 * the same bytes it gave at insert time. upsert tries insert first and falls back to update on a
 * constraint error; each runs its own transaction on the shared database handle.
 */
package jp.co.dalvozo.newsstand.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class SqliteAccountDao implements AccountDao {
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private SQLiteDatabase database;

	SqliteAccountDao(SQLiteDatabase db) {
		database = db;
	}

	/**
	 * 指定バイト列からテキスト文字列へ変換
	 * @param src 変換したいバイト列
	 * @return src から変換されたテキスト文字列
	 */
	private String toHex(byte[] src) {
		// Each byte becomes two lowercase hex chars, high nibble first; the & 0xFF keeps negative
		// bytes from indexing below zero, e.g. -1 gives 255 and "ff", 10 gives "0a".
		char[] buffer = new char[src.length * 2];
		for (int i = 0; i < src.length; i++) {
			int temp = src[i] & 0xFF;
			buffer[i * 2]     = HEX_DIGITS[temp >>> 4];
			buffer[i * 2 + 1] = HEX_DIGITS[temp & 0x0F];
		}
		return new String(buffer);
	}

	/*
	 * AccountDao implements
	 */
	@Override
	public Cursor queryAll() {
		String[] columns = {
				"_id",
				"_account",
				"_password",
		};
		return database.query(
				"subscriptionAccount", columns, null, null, null, null, null);
	}

	@Override
	public Cursor queryByAccount(final String account) {
		String[] columns = {
				"_id",
				"_account",
				"_password",
		};
		final SubscriptionAccount subsc = new SubscriptionAccount();
		subsc.setAccount(account);
		// The x'..' literal makes SQLite compare blob to blob against the column written with
		// bindBlob.
		final String selection = String.format(
				"%s = x'%s'",
				"_account",
				toHex(subsc.getEncryptedAccount()));
		return database.query(
				"subscriptionAccount", columns, selection, null, null, null, null);
	}

	@Override
	public void upsert(final SubscriptionAccount account) {
		// No enclosing transaction: a failed insert would mark it failed and roll the update back.
		try {
			insert(account);
		} catch(SQLiteConstraintException e) {
			// Reached only when insert hits a constraint violation; other exceptions propagate and
			// no update is tried.
			update(account);
		}
	}

	@Override
	public int deleteByAccount(final String account) {
		final SubscriptionAccount subsc = new SubscriptionAccount();
		subsc.setAccount(account);
		final String whereClause = String.format(
				"%s = x'%s'",
				"_account",
				toHex(subsc.getEncryptedAccount()));
		// Returns the number of deleted rows, 0 when no stored blob matches.
		return database.delete("subscriptionAccount", whereClause, null);
	}

	public long insert(final SubscriptionAccount account) {
		long rowId = -1;
		database.beginTransaction();
		try {
			SQLiteStatement statement = database.compileStatement(
					"INSERT INTO subscriptionAccount "
							+ "(_account, "
							+ "_password, "
							+ "_extra_string1, "
							+ "_extra_integer1) "
							+ "VALUES (?, ?, ?, ?);");
			statement.bindBlob(1, account.getEncryptedAccount());
			statement.bindBlob(2, account.getEncryptedPassword());
			statement.bindString(3, account.getExtraString());
			statement.bindLong(4, account.getExtraInteger());
			// Returns the new rowid, or -1 when SQLite reports the insert failed.
			rowId = statement.executeInsert();
			statement.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return rowId;
	}

	public void update(final SubscriptionAccount account) {
		database.beginTransaction();
		try {
			SQLiteStatement statement = database.compileStatement("" +
					"UPDATE subscriptionAccount SET " +
					"_password=?," +
					"_extra_string1=?," +
					"_extra_integer1=? WHERE " +
					"_account = ?");
			statement.bindBlob(1, account.getEncryptedPassword());
			statement.bindString(2, account.getExtraString());
			statement.bindLong(3, account.getExtraInteger());
			// The WHERE binds the encrypted account blob, so only the row with identical
			// ciphertext is updated and the account column itself is never rewritten.
			statement.bindBlob(4, account.getEncryptedAccount());
			statement.executeUpdateDelete();
			statement.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
