/*
 * Writes and reads event log rows in the logs table through one SQLiteDatabase given at
 * construction. Construction first makes sure the _lang column exists, so insert and
 * queryByContent, which both use it, work even when the table lacks it at first.
 */
package jp.co.dalvozo.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

public class LogDaoImpl implements LogDao
{
    private SQLiteDatabase database;

    public LogDaoImpl(SQLiteDatabase database)
    {
    	this.database = database;
		// Runs on every construction and does nothing once the column exists. The logs table must
		// already exist for the ALTER to succeed.
		addColumnIfMissing("logs", "_lang", "TEXT", "");
    }

	private void addColumnIfMissing(String tableName, String columnName, String columnType,
									String defaultValue)
	{
		String query = "PRAGMA table_info(" + tableName + ")";
		Cursor cursor = database.rawQuery(query, null);
		boolean exists = false;
		try
		{
			int nameIndex = cursor.getColumnIndexOrThrow("name");
			while (cursor.moveToNext())
			{
				String name = cursor.getString(nameIndex);
				if (TextUtils.equals(name, columnName))
				{
					exists = true;
					break;
				}
			}
		}
		finally
		{
			cursor.close();
		}

		if (!exists)
		{
			// A non-null default adds a quoted DEFAULT clause, e.g. the empty default gives
			// DEFAULT "", and a null default adds no clause.
			String defaultClause = (defaultValue != null)
					? " DEFAULT \"" + defaultValue + "\""
					: "";
			String alter = "ALTER TABLE " + tableName
					+ " ADD COLUMN " + columnName
					+ " " + columnType + defaultClause;
			database.execSQL(alter);
		}
	}

	@Override
	public int deleteAll()
	{
		return database.delete("logs", null, null);
	}

	@Override
	public long insert(LogEntry entry)
	{
		long result = -1;

		// The single insert is wrapped in a transaction. An exception skips
		// setTransactionSuccessful, so endTransaction rolls it back.
		database.beginTransaction();

		try
		{
			String sql =
					"INSERT INTO logs (_content_id, _is_trial, _date, _action_code, _type_code, "
							+ "_page_range, _info, _lang)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, entry.getContentId());
			statement.bindLong(2, entry.getIsTrial());
			statement.bindString(3, entry.getDate());
			statement.bindLong(4, entry.getActionCode());
			statement.bindLong(5, entry.getTypeCode());
			statement.bindString(6, entry.getPageRange());
			statement.bindString(7, entry.getInfo());
			statement.bindString(8, entry.getLang());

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
	public Cursor queryByContent(String contentId)
	{
		String[] columns = new String[] {
			"_id",
			"_content_id",
			"_is_trial",
			"_date",
			"_action_code",
			"_type_code",
			"_page_range",
			"_info",
			"_lang"
		};

		String selection = "_content_id = ?";
		String[] selectionAtgs = new String[] { contentId };

		// Ascending _id returns a content's entries in insertion order.
		String orderBy = "_id ASC";

		Cursor cursor = database.query(
				"logs", columns, selection, selectionAtgs, null, null, orderBy);

		return cursor;
	}

	@Override
	public int deleteByContent(String contentId)
	{
		String whereClause = "_content_id = ?";
		String[] whereArgs = new String[] { contentId };

		return database.delete("logs", whereClause, whereArgs);
	}
}
