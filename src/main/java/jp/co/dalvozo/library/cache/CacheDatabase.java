/*
 * Keeps one process-wide SQLite connection and builds one DAO per table on top of it, each created
 * only when first requested. Every getter calls open first, which creates the connection through
 * the nested SQLiteOpenHelper on the first call or after the handle was closed, and then builds
 * its DAO if the field is null. All four DAOs therefore share the single static handle. close
 * shuts the handle and drops every DAO, so the next getter reopens the file and binds fresh DAOs
 * to the new handle. The helper creates the bookmarks, cachefiles, content_settings and logs
 * tables and migrates older schemas in place.
 */
package jp.co.dalvozo.library.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.dalvozo.library.database.BookmarkDao;
import jp.co.dalvozo.library.database.BookmarkDaoImpl;
import jp.co.dalvozo.library.database.CacheFileDao;
import jp.co.dalvozo.library.database.CacheFileDaoImpl;
import jp.co.dalvozo.library.database.ContentSettingDao;
import jp.co.dalvozo.library.database.ContentSettingDaoImpl;
import jp.co.dalvozo.library.database.LogDao;
import jp.co.dalvozo.library.database.LogDaoImpl;

/**
 * キャッシュファイル用のデータベースです.<br>
 * 
 */
public class CacheDatabase {
	@SuppressWarnings("unused")
	private static final String TAG = "a";
	
	/**
	 * Shared handle for all DAOs; null before the first open and after close.
	 */
	private static SQLiteDatabase database;
	
	/**
	 * Cached DAOs bound to the current handle; close sets each to null so it is rebuilt against
	 * the reopened handle.
	 */
	private static BookmarkDao pageDao;
	private static CacheFileDao cacheFileDao;
	private static ContentSettingDao contentSettingsDao;
	private static LogDao logDao;
	
	
	
	/**
	 * close works on static fields, so finalizing any instance closes the connection shared by
	 * every caller.
	 */
	@Override
	protected void finalize() {
		close();
	}
	
	
	
	/**
	 * The DAOs are cleared even when the handle is already closed, so no getter can hand out a DAO
	 * still holding an old handle.
	 */
	public static void close() {
		if (isOpen()) {
			database.close();
			database = null;
		}
		
		pageDao = null;
		cacheFileDao = null;
		contentSettingsDao = null;
		logDao = null;
	}
	
	/**
	 * Checks both null and isOpen, so a handle closed elsewhere is replaced by a fresh one instead
	 * of being reused.
	 */
	public static synchronized void open(Context context) {
		if (!isOpen()) {
			database = (new CacheDatabaseHelper(context)).getWritableDatabase();
		}
	}
	
	
	/**
	 * open runs before the null check so a newly built DAO always receives the live handle.
	 */
	public static BookmarkDao getPageDao(Context context) {
		open(context);
		
		if (pageDao == null) {
			pageDao = new BookmarkDaoImpl(database);
		}
		
		return pageDao;
	}
	
	private static boolean isOpen() {
		return (database != null && database.isOpen());
	}
	
	public static CacheFileDao getCacheFileDao(Context context) {
		open(context);
		
		if (cacheFileDao == null) {
			cacheFileDao = new CacheFileDaoImpl(database);
		}
		
		return cacheFileDao;
	}
	
	
	public static ContentSettingDao getContentSettingsDao(Context context) {
		open(context);
		
		if (contentSettingsDao == null) {
			contentSettingsDao = new ContentSettingDaoImpl(database);
		}
		
		return contentSettingsDao;
	}
	
	public static LogDao getLogDao(Context context) {
		open(context);
		
		if (logDao == null) {
			logDao = new LogDaoImpl(database);
		}
		
		return logDao;
	}
	
	
	
	/**
	 * Schema version 3 is passed to SQLiteOpenHelper, which calls onCreate for a new file and
	 * onUpgrade when the stored version is lower.
	 */
	private static final class CacheDatabaseHelper extends SQLiteOpenHelper {
		
		public CacheDatabaseHelper(Context context) {
			super(context, "SampleViewerLib.db", null, 3);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		
		/**
		 * Steps are keyed on oldVersion, so a version 1 file runs both and a version 2 file only
		 * adds the column. Each step commits only if its execSQL did not throw. The dropped logs
		 * table is rebuilt with the current columns by createTables at the end.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				db.beginTransaction();
				try {
					db.execSQL("DROP TABLE IF EXISTS logs;");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			// Needed because CREATE TABLE IF NOT EXISTS in createTables leaves an existing
			// bookmarks table unchanged and would never add _asset_id.
			if (oldVersion < 3) {
				db.beginTransaction();
				try {
					db.execSQL("ALTER TABLE bookmarks ADD COLUMN _asset_id TEXT;");
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			createTables(db);
		}
		
		/**
		 * Every statement uses IF NOT EXISTS, so running this on an existing database leaves
		 * tables and rows untouched and only adds what is absent.
		 */
		private static void createTables(SQLiteDatabase db) {
			StringBuilder strSql;
			
			strSql = new StringBuilder();
			strSql.append("CREATE TABLE IF NOT EXISTS ");
			// _content_id is the only required column; dates are stored as text and _validity and
			// _type as integers.
			strSql.append("bookmarks")
			      .append(" ( ")
			      .append("_id")
			      .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			      .append("_content_id")
			      .append(" TEXT NOT NULL, ")
			      .append("_page_id")
			      .append(" TEXT, ")
			      .append("_page_number")
			      .append(" INTEGER, ")
			      .append("_page_image")
			      .append(" TEXT, ")
			      .append("_asset_id")
			      .append(" TEXT, ")
			      .append("_type")
			      .append(" INTEGER, ")
			      .append("_label")
			      .append(" TEXT, ")
			      .append("_comment")
			      .append(" TEXT, ")
			      .append("_device_type")
			      .append(" TEXT, ")
			      .append("_validity")
			      .append(" INTEGER, ")
			      .append("_update_date")
			      .append(" TEXT, ")
			      .append("_registration_date")
			      .append(" TEXT );");
			db.execSQL(strSql.toString());
			
			strSql = new StringBuilder();
			strSql.append("CREATE TABLE IF NOT EXISTS ");
			strSql.append("cachefiles")
			      .append(" ( ")
			      .append("_id")
			      .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			      .append("_content_id")
			      .append(" TEXT NOT NULL, ")
			      .append("_file_path")
			      .append(" TEXT, ")
			      .append("_hash")
			      .append(" TEXT );");
			db.execSQL(strSql.toString());
			// The index leads with _content_id, so SQLite can use it both for lookups by content
			// alone and by content plus file path.
			strSql = new StringBuilder();
			strSql.append("CREATE INDEX IF NOT EXISTS ");
			strSql.append("cachefiles_idx")
			      .append(" ON ")
			      .append("cachefiles")
			      .append(" ( ")
			      .append("_content_id")
			      .append(" , ")
			      .append("_file_path")
			      .append(" );");
			db.execSQL(strSql.toString());
			
			strSql = new StringBuilder();
			strSql.append("CREATE TABLE IF NOT EXISTS ");
			// Counts and sizes are declared TEXT; SQLite's type affinity still lets them be read
			// back with Cursor.getInt.
			strSql.append("content_settings")
			      .append(" ( ")
			      .append("_id")
			      .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
			      .append("_content_id")
			      .append(" TEXT NOT NULL, ")
			      .append("_url")
			      .append(" TEXT, ")
			      .append("_file_size")
			      .append(" TEXT, ")
			      .append("_file_count_max")
			      .append(" TEXT, ")
			      .append("_file_count_progress")
			      .append(" TEXT, ")
			      .append("_issue_hash")
			      .append(" TEXT, ")
			      .append("_loading_type")
			      .append(" TEXT, ")
			      .append("_content_format_type")
			      .append(" TEXT );");
			db.execSQL(strSql.toString());
			
			strSql = new StringBuilder();
			strSql.append("CREATE TABLE IF NOT EXISTS ");
			// _action_code and _type_code hold the numeric codes that the CSV export turns into
			// names.
			strSql.append("logs")
					.append(" ( ")
					.append("_id")
					.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
					.append("_content_id")
					.append(" TEXT NOT NULL, ")
					.append("_is_trial")
					.append(" INTEGER, ")
					.append("_date")
					.append(" TEXT, ")
					.append("_action_code")
					.append(" INTEGER, ")
					.append("_type_code")
					.append(" INTEGER, ")
					.append("_page_range")
					.append(" TEXT, ")
					.append("_info")
					.append(" TEXT, ")
					.append("_lang")
					.append(" TEXT );");
			db.execSQL(strSql.toString());
		}
	}
}
