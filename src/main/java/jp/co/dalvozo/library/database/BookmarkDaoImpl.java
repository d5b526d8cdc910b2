/*
 * Reads and writes the bookmarks table through one SQLiteDatabase given at construction. Rows are
 * split by _type: both cursor queries return only type 1 rows ordered by page number, while
 * update's first branch, getLastPageId and getFirstAssetId work on type 0 rows. insert and update
 * each run in their own transaction, and the returned Cursors stay open for the caller to close.
 */
package jp.co.dalvozo.library.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class BookmarkDaoImpl implements BookmarkDao
{
    private SQLiteDatabase database;

    public BookmarkDaoImpl(SQLiteDatabase database)
    {
    	this.database = database;
    }

	@Override
	public int deleteAll()
	{
		return database.delete("bookmarks", null, null);
	}

	@Override
	public int deleteByContentAndType(String contentId, int type)
	{
		String selection = "_content_id = ? AND _type = ?";
		// The int type is bound as its decimal text, e.g. 1 becomes "1", since selection arguments
		// are strings.
		String[] selectionArgs = new String[]{
				contentId,
				String.valueOf(type)
		};

		return database.delete("bookmarks", selection, selectionArgs);
	}

	@Override
	public int deleteByContent(String contentId)
	{
		String selection = "_content_id = ?";
		String[] selectionArgs = new String[]{ contentId };

		return database.delete("bookmarks", selection, selectionArgs);
	}

	@Override
	public long insert(Bookmark bookmark)
	{
		long result = -1;

		// The statement runs between beginTransaction and endTransaction. If binding or executing
		// throws, setTransactionSuccessful is skipped and endTransaction in finally rolls the
		// insert back.
		database.beginTransaction();

		try
		{
			String sql =
					"INSERT INTO bookmarks (_content_id, _page_id, _page_number, _page_image, _asset_id, _type, "
							+ "_label, _comment, _device_type, _validity, _update_date, _registration_date)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, bookmark.getContentId());
			statement.bindString(2, bookmark.getPageId());
			// getPageNumber, getType and getValidity are unboxed here, so each must be non-null.
			statement.bindLong(3, bookmark.getPageNumber());
			statement.bindString(4, bookmark.getPageImage());
			statement.bindString(5, bookmark.getAssetId());
			statement.bindLong(6, bookmark.getType());
			statement.bindString(7, bookmark.getLabel());
			statement.bindString(8, bookmark.getComment());
			statement.bindString(9, bookmark.getDeviceType());
			statement.bindLong(10, bookmark.getValidity());
			statement.bindString(11, bookmark.getUpdateDate());
			statement.bindString(12, bookmark.getRegistrationDate());
			// executeInsert returns the new row id, or -1 if no row was inserted.
			result = statement.executeInsert();
			statement.close();

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}

		return result;
	}

	@Override
	public long update(Bookmark bookmark)
	{
		// Holds database.update's count of changed rows; 0 means no row matched and nothing was
		// written.
		long result = 0;

		database.beginTransaction();

		try
		{
			// type 0 is the reading position, kept once per content
			if (bookmark.getType() == 0)
			{
				// For the reading position, only page id, page number and asset id are rewritten.
				// Rows are matched by content id and type alone, so every type 0 row of that
				// content receives the same values.
				ContentValues values = new ContentValues();
				values.put("_page_id", bookmark.getPageId());
				values.put("_page_number", bookmark.getPageNumber());
				values.put("_asset_id", bookmark.getAssetId());

				String where = "_content_id = ? AND _type = ?";

				String[] whereArgs = new String[]{
						bookmark.getContentId(), String.valueOf(bookmark.getType())
				};

				result = database.update(
						"bookmarks", values, where, whereArgs);
			}
			else
			{
				// Other types match one page of one content and refresh only device type, validity
				// and update date. Label, comment and page image are left as stored.
				ContentValues values = new ContentValues();
				values.put("_device_type", bookmark.getDeviceType());
				values.put("_validity", bookmark.getValidity());
				values.put("_update_date", bookmark.getUpdateDate());

				String where = "_content_id = ? AND _page_id = ? AND _type = ?";

				String[] whereArgs = new String[]{
						bookmark.getContentId(),
						bookmark.getPageId(),
						String.valueOf(bookmark.getType())
				};

				result = database.update(
						"bookmarks", values, where, whereArgs);
			}

			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}

		return result;
	}

	@Override
	public Cursor queryByContent(String contentId)
	{
		String[] columns = new String[] {
			"_id",
			"_content_id",
			"_page_id",
			"_page_number",
			"_page_image",
			"_asset_id",
			"_type",
			"_label",
			"_comment",
			"_device_type",
			"_validity",
			"_update_date",
			"_registration_date" };

		// The second argument is fixed to "1", so only type 1 rows are returned, lowest page
		// number first.
		String selection = "_content_id = ? AND _type = ?";

		String[] selectionArgs = new String[] {
				contentId, String.valueOf(1)
		};

		String orderBy = "_page_number ASC";

		Cursor cursor = database.query(
				"bookmarks", columns, selection, selectionArgs, null, null, orderBy);

		return cursor;
	}

	@Override
	public Cursor queryByContentAndPage(String contentId, String pageId)
	{
		String[] columns = new String[] {
			"_id",
			"_content_id",
			"_page_id",
			"_page_number",
			"_page_image",
			"_asset_id",
			"_type",
			"_label",
			"_comment",
			"_device_type",
			"_validity",
			"_update_date",
			"_registration_date" };

		// Works like queryByContent but is narrowed to one page id; the cursor is empty when that
		// page has no type 1 row.
		String selection = "_content_id = ? AND _page_id = ? AND _type = ?";

		String[] selectionArgs = new String[] {
				contentId, pageId, String.valueOf(1)
		};

		String orderBy = "_page_number ASC";

		Cursor cursor = database.query(
				"bookmarks", columns, selection, selectionArgs, null, null, orderBy);

		return cursor;
	}

	@Override
	public String getLastPageId(String contentId)
	{
		String[] columns = new String[] {
				"_page_id"
		};

		String selection = "_content_id = ? AND _type = ?";

		String[] selectionArgs = new String[] {
				contentId, String.valueOf(0)
		};

		// Descending _id puts the most recently inserted type 0 row first, so its page id is
		// returned. An empty string comes back when no such row exists.
		String orderBy = "_id DESC";

		Cursor cursor = database.query(
				"bookmarks",
				columns, selection, selectionArgs, null, null, orderBy);

		String result = "";

		if (cursor.moveToFirst())
		{
			result = cursor.getString(
					cursor.getColumnIndex("_page_id"));
		}

		cursor.close();
		return result;
	}

	@Override
	public String getFirstAssetId(String contentId)
	{
		String[] columns = new String[] {
			"_asset_id"
		};

		String selection = "_content_id = ? AND _type = ?";

		String[] selectionArgs = new String[] {
				contentId, String.valueOf(0)
		};

		// Grouping by _type over rows that all have type 0 folds them into at most one result row,
		// whose asset id is returned. The empty string is returned when the content has no type 0
		// row.
		Cursor cursor = database.query(
				"bookmarks",
				columns, selection, selectionArgs,
				"_type", null, null);

		String result = "";

		if (cursor.moveToFirst())
		{
			result = cursor.getString(
					cursor.getColumnIndex("_asset_id"));
		}

		cursor.close();
		return result;
	}
}
