/*
 * Reads and writes content_settings rows through one SQLiteDatabase given at construction. insert
 * keeps a single row per content id and format type by first deleting that pair's rows within one
 * transaction. The three queries return open Cursors over all nine columns, newest _id first.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ContentSettingDaoImpl implements ContentSettingDao
{
    private SQLiteDatabase database;

    public ContentSettingDaoImpl(SQLiteDatabase database)
    {
    	this.database = database;
    }
	
	@Override
	public int deleteAll()
	{
		return database.delete("content_settings", null, null);
	}

	@Override
	public int deleteByContent(String contentId)
	{
		String where = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };

		return database.delete("content_settings", where, whereArgs);
	}

	/**
	 * Isn't declared on ContentSettingDao; insert uses it to clear the pair. The format type is
	 * bound as text, e.g. 2 becomes "2".
	 */
	public int deleteByContentAndFormat(String contentId, int contentFormatType)
	{
		String selection = "_content_id = ? AND _content_format_type = ?";
		String[] selectionArgs = new String[] {
				contentId, String.valueOf(contentFormatType)
		};

		return database.delete("content_settings", selection, selectionArgs);
	}

	@Override
	public Cursor queryAll()
	{
		String[] columns = new String[] {
				"_id",
				"_content_id",
				"_url",
				"_file_size",
				"_file_count_max",
				"_file_count_progress",
				"_issue_hash",
				"_loading_type",
				"_content_format_type"
		};

		// Descending _id lists the most recently inserted settings first.
		String orderBy = "_id DESC";

		Cursor cursor = database.query(
				"content_settings", columns, null, null, null, null, orderBy);

		return cursor;
	}

	@Override
	public Cursor queryByContentAndFormat(String contentId, int contentFormatType)
	{
		String[] columns = new String[]{
				"_id",
				"_content_id",
				"_url",
				"_file_size",
				"_file_count_max",
				"_file_count_progress",
				"_issue_hash",
				"_loading_type",
				"_content_format_type"
		};

		String selection = "_content_id = ? AND _content_format_type = ?";
		String[] selectionArgs = new String[] {
				contentId, String.valueOf(contentFormatType)
		};

		String orderBy = "_id DESC";

		Cursor cursor = database.query(
				"content_settings", columns, selection, selectionArgs, null, null, orderBy);

		return cursor;
	}

	@Override
	public Cursor queryByContent(String contentId)
	{
		String[] columns = new String[] {
			"_id",
			"_content_id",
			"_url",
			"_file_size",
			"_file_count_max",
			"_file_count_progress",
			"_issue_hash",
			"_loading_type",
			"_content_format_type"
		};

		// Matches every format type of the content, so one cursor can hold several rows, one per
		// format written through insert.
		String selection = "_content_id = ?";
		String[] selectionArgs = new String[] { contentId };

		String orderBy = "_id DESC";

		Cursor cursor = database.query(
				"content_settings", columns, selection, selectionArgs, null, null, orderBy);

		return cursor;
	}

	@Override
	public long insert(ContentSetting setting)
	{
		long result = -1;

		database.beginTransaction();

		try
		{
			// Deleting inside the transaction ties the delete to the insert: if binding or
			// executing throws, endTransaction rolls back and the earlier row stays.
			deleteByContentAndFormat(setting.getContentId(), setting.getContentFormatType());
			
			String sql =
					"INSERT INTO content_settings (_content_id, _url, _file_size, _file_count_max, "
							+ "_file_count_progress, _issue_hash, _loading_type, _content_format_type)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, setting.getContentId());
			statement.bindString(2, setting.getUrl());
			// The Long and Integer getters are unboxed here, and url and issueHash go to
			// bindString. A null in any of them throws before the insert runs, and nothing is
			// committed.
			statement.bindLong(3, setting.getFileSize());
			statement.bindLong(4, setting.getFileCountMax());
			statement.bindLong(5, setting.getFileCountProgress());
			statement.bindString(6, setting.getIssueHash());
			statement.bindLong(7, setting.getLoadingType());
			statement.bindLong(8, setting.getContentFormatType());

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
}
