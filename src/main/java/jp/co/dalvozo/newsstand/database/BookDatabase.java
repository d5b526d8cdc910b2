/*
 * Opens a single process-wide SQLite connection for the shelf, viewer-history and
 * subscription-account tables, and hands out DAOs bound to it. A nested helper creates the schema
 * on first run. On upgrade it moves older shelf tables into shelfContentsTable7 and rewrites
 * stored account credentials as encrypted blobs. Each DAO getter first opens the connection
 * through the application context. close() drops the connection together with every cached DAO, so
 * the next getter rebuilds them.
 */
package jp.co.dalvozo.newsstand.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppContext;

class BookDatabase {

	private static final class BookDatabaseHelper extends SQLiteOpenHelper {

		private static final String BOOK_DATABASE_NAME = "mrsw_application.db";
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade with the version stored on the device
		 * as oldVersion.
		 */
		private static final int BOOK_DATABASE_VERSION = 8;

		public BookDatabaseHelper(final Context context) {
			super(context, BOOK_DATABASE_NAME, null, BOOK_DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			createTables(db, 0, BOOK_DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The drop, the shelf copies and the account rewrite share one transaction, so a
			// failure in any of them rolls back all of them.
			db.beginTransaction();
			try {

				db.execSQL("DROP TABLE IF EXISTS " + "postHistoryPurchase" + ";");

				// The target table must exist before the copies below insert into it; createTables
				// later leaves it alone through IF NOT EXISTS.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + "shelfContentsTable7"
						+ " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "_book_id"
						+ " TEXT NOT NULL, " + "_issue_id" + " TEXT NOT NULL, " + "_cache_date"
						+ " TEXT, " + "_release_date" + " TEXT, " + "_last_read_date"
						+ " TEXT, " + "_last_access_date" + " TEXT, " + "_purchase_type"
						+ " INTEGER, " + "_favorite" + " INTEGER );");

				// A version 6 database keeps its shelf rows in shelfContentsTable. The copy leaves
				// _cache_date empty, fills both _last_read_date and _last_access_date from the old
				// access date, and sets _favorite to 0; the old table is then dropped.
				if (oldVersion == 6) {
					db.execSQL("INSERT INTO " + "shelfContentsTable7"
							+ " ( " + "_book_id" + ", " + "_issue_id" + ", " + "_cache_date"
							+ ", " + "_release_date" + ", " + "_last_read_date"
							+ ", " + "_last_access_date" + ", " + "_purchase_type"
							+ ", " + "_favorite" + ") " + "SELECT " + "_book_id" + ", "
							+ "_issue_id" + ", " + "''" + ", " + "_release_date" + ", "
							+ "_last_access_date" + ", " + "_last_access_date" + ", "
							+ "_purchase_type" + ", " + "0" + " FROM " + "shelfContentsTable" + ";");
					db.execSQL("DROP TABLE IF EXISTS " + "shelfContentsTable" + ";");
				}

				// Below version 6 the same column mapping is copied from shelfItems instead. For
				// example, an upgrade from 5 takes only this branch, while one from 7 takes
				// neither copy.
				if (oldVersion < 6) {
					db.execSQL("INSERT INTO " + "shelfContentsTable7"
							+ " ( " + "_book_id" + ", " + "_issue_id" + ", " + "_cache_date"
							+ ", " + "_release_date" + ", " + "_last_read_date"
							+ ", " + "_last_access_date" + ", " + "_purchase_type"
							+ ", " + "_favorite" + ") " + "SELECT " + "_book_id" + ", "
							+ "_issue_id" + ", " + "''" + ", " + "_release_date" + ", "
							+ "_last_access_date" + ", " + "_last_access_date" + ", "
							+ "_purchase_type" + ", " + "0" + " FROM " + "shelfItems" + ";");

					db.execSQL("DROP TABLE IF EXISTS " + "shelfItems" + ";");
				}

				// For databases at versions 3 to 7, each account row is read as strings and
				// written back, keyed by _id, as the blobs from getEncryptedAccount and
				// getEncryptedPassword.
				if (oldVersion >= 3 && oldVersion < 8) {
					// This transaction nests inside the outer one; if it ends without being marked
					// successful, the outer transaction is rolled back as well.
					db.beginTransaction();
					try {
						final Cursor cursor = db.query("subscriptionAccount", new String[] {
							"_id", "_account", "_password"
							}, null, null, null, null, String.format("%s ASC", "_id"));
						final List<SubscriptionAccount> accounts = new ArrayList<SubscriptionAccount>();
						// Every row is collected and the cursor is closed before any UPDATE runs,
						// so no row is rewritten while the cursor still walks the table.
						final boolean hasRows = (cursor.getCount() > 0);
						if (hasRows) {
							boolean hasRow = cursor.moveToFirst();
							while (hasRow) {
								final SubscriptionAccount account = new SubscriptionAccount();

								account.setRowId(cursor.getInt(0)); // id
								account.setAccount(cursor.getString(1)); // account
								account.setPassword(cursor.getString(2)); // password
								accounts.add(account);

								hasRow = cursor.moveToNext();
							}
						}
						cursor.close();

						if (hasRows) {
							for (final SubscriptionAccount account : accounts) {
								final SQLiteStatement stmt = db.compileStatement(
										String.format("UPDATE %s SET %s = ?, %s = ? WHERE %s = ?;",
												"subscriptionAccount",
												"_account",
												"_password",
												"_id"));
								stmt.bindBlob(1, account.getEncryptedAccount());
								stmt.bindBlob(2, account.getEncryptedPassword());
								stmt.bindLong(3, account.getRowId());
								stmt.executeUpdateDelete();
								stmt.close();
							}
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// Runs after the migration commits, so tables that an older database lacks, such as
			// coverImageCacheDate or postHistoryLocation, are created here; existing ones are
			// kept.
			createTables(db, oldVersion, newVersion);
		}

		private static void createTables(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "shelfContentsTable7"
					+ " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "_book_id"
					+ " TEXT NOT NULL, " + "_issue_id" + " TEXT NOT NULL, " + "_cache_date"
					+ " TEXT, " + "_release_date" + " TEXT, " + "_last_read_date"
					+ " TEXT, " + "_last_access_date" + " TEXT, " + "_purchase_type"
					+ " INTEGER, " + "_favorite" + " INTEGER );" + "_cache_date" + " TEXT );");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "coverImageCacheDate"
					+ " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "_key" + " TEXT NOT NULL, " + "_date"
					+ " TEXT, " + "_extra_string1" + " TEXT, "
					+ "_extra_integer1" + " INTEGER );");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "postHistoryLocation"
					+ " ( " + ViewerHistoryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "_book_id" + " TEXT NOT NULL, " + "_issue_id"
					+ " TEXT, " + "_viewer_mode" + " INTEGER, "
					+ "_extra_string1" + " TEXT, " + "_extra_integer1"
					+ " INTEGER );");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "subscriptionAccount"
					+ " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "_account" + " BLOB NOT NULL, " + "_password"
					+ " BLOB, " + "_extra_string1" + " TEXT, "
					+ "_extra_integer1" + " INTEGER );");
			// A second row with the same _account blob fails to insert because of this index.
			db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s);",
					"unique_index_subscriptionAccount_on__account",
					"subscriptionAccount",
					"_account"));
			db.execSQL("DROP TABLE IF EXISTS " + "cacheHistoryCoverImage" + ";");
		}
	}

	/**
	 * Every DAO below is built on this connection; it is null until open() runs and again after
	 * close().
	 */
	private static SQLiteDatabase database = null;
	private static ShelfDao shelfDao = null;
	private static HistoryDao historyDao = null;
	private static AccountDao accountDao = null;

	public static void close() {
		if (isOpen()) {
			database.close();
			database = null;
			// The DAOs hold the closed connection; the next getters build them on the reopened one.
			shelfDao = null;
			historyDao = null;
			accountDao = null;
		}
	}

	/**
	 * synchronized, so concurrent first calls build only one helper; a connection closed elsewhere
	 * is reopened because isOpen() also checks the connection itself.
	 */
	public static synchronized void open(final Context context) {
		if (isOpen() == false) {
			final BookDatabaseHelper helper = new BookDatabaseHelper(context);
			database = helper.getWritableDatabase();
		}
	}

	/**
	 * Opens the database if needed, then builds the DAO once and reuses it until close().
	 */
	static ShelfDao getShelfDao() {
		open(AppContext.getInstance().getContext());
		if (shelfDao == null) {
			shelfDao = new SqliteShelfDao(database);
		}
		return shelfDao;
	}

	static HistoryDao getHistoryDao() {
		open(AppContext.getInstance().getContext());
		if (historyDao == null) {
			historyDao = new SqlitePostHistoryDao(database);
		}
		return historyDao;
	}

	static AccountDao getAccountDao() {
		open(AppContext.getInstance().getContext());
		if (accountDao == null) {
			accountDao = new SqliteAccountDao(database);
		}
		return accountDao;
	}

	private static boolean isOpen() {
		return (database != null && database.isOpen());
	}
}
