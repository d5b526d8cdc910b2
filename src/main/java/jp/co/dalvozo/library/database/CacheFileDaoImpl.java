/*
 * Keeps the cachefiles table, one hash per content id and file path pair as written by insert,
 * through one SQLiteDatabase given at construction. insert replaces any earlier rows for the pair
 * inside a transaction, then asks SQLite to free spare memory.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CacheFileDaoImpl implements CacheFileDao
{
    private SQLiteDatabase database;

    public CacheFileDaoImpl(SQLiteDatabase database)
    {
    	this.database = database;
    }

	@Override
	public int deleteAll()
	{
		return database.delete("cachefiles", null, null);
	}

	@Override
	public int deleteByContent(String contentId)
	{
		String where = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };

		return database.delete("cachefiles", where, whereArgs);
	}
	
	public int releaseMemory()
	{
		// SQLiteDatabase.releaseMemory is static and returns the number of bytes SQLite released,
		// so it acts on SQLite in the process as a whole, not just this database.
		return SQLiteDatabase.releaseMemory();
	}

	public int deleteByContentAndPath(String contentId, String path)
	{
		String where = "_content_id = ? AND _file_path = ?";

		String[] whereArgs = new String[] { contentId, path };

		return database.delete("cachefiles", where, whereArgs);
	}
	
	@Override
	public Cursor queryByContentAndPath(String contentId, String path)
	{
		String[] columns = new String[] {
				"_id",
				"_content_id",
				"_file_path",
				"_hash"
		};

		String where = "_content_id = ? AND _file_path = ?";

		String[] whereArgs = new String[] { contentId, path };

		// Puts the newest row first, in case more than one row shares the pair.
		String orderBy = "_id DESC";

		Cursor cursor = database.query(
				"cachefiles", columns, where, whereArgs, null, null, orderBy);

		return cursor;
	}

	@Override
	public long insert(String contentId, String path, String hash)
	{
		long result = -1;

		database.beginTransaction();

		try
		{
			// Deleting the old row for the pair inside the same transaction means a failed insert
			// rolls the delete back too, so the old hash survives.
			deleteByContentAndPath(contentId, path);

			String sql =
					"INSERT INTO cachefiles (_content_id, _file_path, _hash) VALUES (?, ?, ?);";

			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, contentId);
			statement.bindString(2, path);
			statement.bindString(3, hash);
			result = statement.executeInsert();

			database.setTransactionSuccessful();

			statement.clearBindings();
			statement.close();
		}
		finally
		{
			database.endTransaction();
		}

		releaseMemory();

		return result;
	}
}
