/*
 * Static entry point over the cache database's four DAOs: cached file hashes, per-content
 * settings, page bookmark rows and event logs. Each method fetches its DAO from CacheDatabase on
 * every call, so the connection opens on first use and reopens after it has been closed. Reads
 * open a cursor, use the first matching row or walk every row, and close it in a finally block.
 * Page rows are written with a type: type 0 rows are reduced to one per content, while type 1 rows
 * carry per-page validity plus a label and image taken from LibraryManager's current book session.
 * The same session supplies the page id lists that the validity methods walk.
 */
package jp.co.dalvozo.library.cache;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.DateFormatter;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.database.Bookmark;
import jp.co.dalvozo.library.database.BookmarkDao;
import jp.co.dalvozo.library.database.ContentSetting;
import jp.co.dalvozo.library.database.LogEntry;
import jp.co.dalvozo.viewer.log.EventLogger;

public class ContentCacheManager {

	private static final String TAG = "b";

	/**
	 * Returns whatever the DAO's insert returns, without checking for an existing row for the same
	 * content and path.
	 */
	public static long insertCacheFile(Context context, String contentId, String path, String hash) {
		return CacheDatabase.getCacheFileDao(context).insert(contentId, path, hash);
	}

	/**
	 * Reads only the first matching row; returns null when nothing matches, so a missing entry and
	 * a stored null hash look the same to callers.
	 */
	public static String getHash(Context context, String contentId, String path) {
		Cursor cursor = null;
		String retHash = null;
		try {
			cursor = CacheDatabase.getCacheFileDao(context).queryByContentAndPath(contentId, path);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				retHash = cursor.getString(cursor.getColumnIndex("_hash"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retHash;
	}

	
	/**
	 * Builds a new setting from the arguments and inserts it as a new row.
	 */
	public static long insertContentSettings(Context context, String contentId, String url,
			long fileSize, int fileCountMax, int fileCountProgress, String issueHash,
			int loadingType, int contentFormatType) {
		ContentSetting item = new ContentSetting(contentId);
		item.setUrl(url);
		item.setFileSize(fileSize);
		item.setFileCountMax(fileCountMax);
		item.setFileCountProgress(fileCountProgress);
		item.setIssueHash(issueHash);
		item.setLoadingType(loadingType);
		item.setContentFormatType(contentFormatType);
		
		return CacheDatabase.getContentSettingsDao(context).insert(item);
	}

	/**
	 * formatType 0 queries by content alone; any other value also filters by format. With no match
	 * the setting has counts and loading type 0 instead of being null.
	 */
	public static ContentSetting getContentSettings(Context context, String contentId, 
			int formatType) {
		ContentSetting setting = new ContentSetting(contentId);
		Cursor cursor = null;

		try {
			if (formatType == 0) {
				cursor = CacheDatabase.getContentSettingsDao(context).queryByContent(contentId);
			} else {
				cursor = CacheDatabase.getContentSettingsDao(context).queryByContentAndFormat(contentId,
						formatType);
			}
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Only the counts, loading type and format type are read from the row; url, file
				// size and issue hash are not copied into the result.
				setting.setFileCountMax(cursor.getInt(cursor.getColumnIndex("_file_count_max")));
				setting.setFileCountProgress(cursor.getInt(cursor
						.getColumnIndex("_file_count_progress")));
				setting.setLoadingType(cursor.getInt(cursor.getColumnIndex("_loading_type")));
				setting.setContentFormatType(cursor.getInt(cursor
						.getColumnIndex("_content_format_type")));
			} else {
				setting.setFileCountMax(0);
				setting.setFileCountProgress(0);
				setting.setLoadingType(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return setting;
	}

	/**
	 * Clears cache files and settings only; bookmarks and logs remain, unlike clearAllTables.
	 */
	public static void clearCacheData(Context context) {
		CacheDatabase.getCacheFileDao(context).deleteAll();
		CacheDatabase.getContentSettingsDao(context).deleteAll();

	}

	/**
	 * Same split as clearCacheData, but limited to one content; removeContent also deletes its
	 * bookmarks and logs.
	 */
	public static void clearContent(Context context, String contentId) {
		CacheDatabase.getCacheFileDao(context).deleteByContent(contentId);
		CacheDatabase.getContentSettingsDao(context).deleteByContent(contentId);

	}

	/**
	 * Stored as type 0 with validity 1 and a null asset id.
	 */
	public static void insertPage(Context context, String contentId, String url, int pageNo) {
		insertPageWithImage(context, contentId, url, pageNo, null);
	}

	public static void insertPageWithImage(Context context, String contentId, String url, int pageNo,
			String imgPath) {
		ContentCacheManager.insertPageEntry(context, contentId, url, pageNo, imgPath,
				0, 1);
	}

	/**
	 * Type 0 blanks the text fields, tries an update and inserts only when no row was updated. Any
	 * other type keeps the registration date, label, comment and image of an existing row for the
	 * same content and page, or fills them in for a new row. It then stamps device and update date
	 * and either updates or inserts.
	 */
	private static void insertPageEntry(Context context, String contentId, String url, int pageNo,
			String imgPath, int type, int validity) {
		Bookmark bookmark = new Bookmark();
		bookmark.setContentId(contentId);
		bookmark.setPageId(url);
		bookmark.setPageNumber(pageNo);
		bookmark.setAssetId(imgPath);
		bookmark.setType(type);
		bookmark.setValidity(validity);

		long result = 0;
		if (type == 0) {
			bookmark.setRegistrationDate("");
			bookmark.setLabel("");
			bookmark.setComment("");
			bookmark.setPageImage("");
			bookmark.setDeviceType("");
			bookmark.setUpdateDate("");
			result = CacheDatabase.getPageDao(context).update(bookmark);
			// Example: the update reports 3 matching rows, so all type 0 rows of the content are
			// deleted, result is reset to 0, and the insert at the end leaves exactly one row.
			if (result >= 2) {
				CacheDatabase.getPageDao(context).deleteByContentAndType(contentId, 0);
				result = 0;
			}
		} else {
			// One timestamp serves as both registration and update date, so a newly inserted row
			// has the two equal.
			String currentDate = DateFormatter.formatDate(DateFormatter.DateFormatType.SECOND);
			Cursor cursor = null;
			boolean insertFlag = false;
			try {
				cursor = CacheDatabase.getPageDao(context).queryByContentAndPage(contentId, url);
				// An existing row keeps its user-facing text; nulls read from it become empty
				// strings.
				if (cursor.moveToFirst()) {
					bookmark.setRegistrationDate(StringUtils.nullToEmpty(cursor.getString(
							cursor.getColumnIndex("_registration_date"))));
					bookmark.setLabel(StringUtils.nullToEmpty(cursor.getString(cursor
							.getColumnIndex("_label"))));
					bookmark.setComment(StringUtils.nullToEmpty(cursor.getString(cursor
							.getColumnIndex("_comment"))));
					bookmark.setPageImage(StringUtils.nullToEmpty(cursor.getString(cursor
							.getColumnIndex("_page_image"))));
				} else {
					bookmark.setRegistrationDate(currentDate);
					String tmpPageText = "";
					String tmpPageImage = "";
					// Only type 1 takes the label and image from the open book session; other
					// types start with empty strings.
					if (type == 1) {
						tmpPageText = StringUtils.nullToEmpty(LibraryManager.getInstance().getBookSession().getTitleAt(url));
						tmpPageImage = StringUtils.nullToEmpty(LibraryManager.getInstance().getBookSession().getEntryName(url));
					}
					bookmark.setLabel(tmpPageText);
					bookmark.setComment("");
					bookmark.setPageImage(tmpPageImage);
					insertFlag = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// Records the device model, product and SDK level on every non-zero-type write,
			// whether it inserts or updates.
			bookmark.setDeviceType(String.format("Android MODEL:%s, PRODUCT:%s, SDK:%s", Build.MODEL, Build.PRODUCT, Build.VERSION.SDK_INT));
			bookmark.setUpdateDate(currentDate);
			if (insertFlag) {
				CacheDatabase.getPageDao(context).insert(bookmark);
			} else {
				CacheDatabase.getPageDao(context).update(bookmark);
			}
			// Returning here keeps non-zero types away from the type 0 insert below.
			return;
		}
		// Zero means the update matched no row, or duplicates were just removed.
		if (result == 0) {
			CacheDatabase.getPageDao(context).insert(bookmark);
		}
	}
	
	/**
	 * 全てのTableをクリアします.
	 */
	public static void clearAllTables(Context context) {
		CacheDatabase.getPageDao(context).deleteAll();
		CacheDatabase.getCacheFileDao(context).deleteAll();
		CacheDatabase.getContentSettingsDao(context).deleteAll();
		CacheDatabase.getLogDao(context).deleteAll();
	}
	
	public static void removeContent(Context context, String contentId) {
		CacheDatabase.getPageDao(context).deleteByContent(contentId);
		CacheDatabase.getCacheFileDao(context).deleteByContent(contentId);
		CacheDatabase.getContentSettingsDao(context).deleteByContent(contentId);
		CacheDatabase.getLogDao(context).deleteByContent(contentId);
	}
	
	/**
	 * Defaults to 1 while progress defaults to 0, so content without a settings row is never
	 * reported complete.
	 */
	public static int getFileCountMax(Context context, String contentId, int formatType) {
		int ret = 1;
		Cursor cursor = null;
		try {
			cursor = CacheDatabase.getContentSettingsDao(context).queryByContentAndFormat(contentId, formatType);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getInt(cursor.getColumnIndex("_file_count_max"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * ファイル数の最大値と進捗数が一致すればtrueを返す
	 */
	public static boolean isComplete(Context context, String contentId, String url) {
		// The format key is derived from the url by ContentSetting.stringHashOrZero, so counts
		// saved under another formatType are not found. Example: stored max 10 and progress 10
		// gives true; with no row, 1 and 0 give false.
		int formatType = ContentSetting.stringHashOrZero(url);
		int max = getFileCountMax(context, contentId, formatType);
		int progress = getFileCountProgress(context, contentId, formatType);
		return (max == progress);
	}

	/**
	 * Shares the class lock with removeContentData. A null cached hash gives false; a null hash
	 * argument throws NullPointerException.
	 */
	public static synchronized boolean matchesHash(Context context, String contentId, String relativePath, String hash) {
		String cachedHash = getHash(context, contentId, relativePath);
		if (hash.equals(cachedHash)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stops at the first page whose row has validity 1; pages without a row count as 0, and a null
	 * list gives false.
	 */
	public static boolean hasValidPages(Context context, String contentId, int formatType, boolean flagSkipSp) {
		ArrayList<String> pageIds = null;
		pageIds = LibraryManager.getInstance().getBookSession().getNameList(formatType, flagSkipSp);
		if (pageIds != null) {
			int size = pageIds.size();
			for (int i = 0; i < size; i++) {
				int result = getValidity(context, contentId, pageIds.get(i));
				if (result == 1) return true;
			}
		}
		return false;
	}
	
	/**
	 * 有効なページが一つでもあれば全ページを無効に、なければ全ページを有効にする
	 */
	public static void refreshPageValidity(Context context, String contentId, int formatType, boolean flagSkipSp) {
		// The decision is made once before any row is written, so every page receives the same
		// validity value.
		boolean isInvalid = !hasValidPages(context, contentId, formatType, flagSkipSp);
		ArrayList<String> pageIds = LibraryManager.getInstance().getBookSession().getNameList(formatType, flagSkipSp);
		if (pageIds != null) {
			int size = pageIds.size();
			
			for (int i = 0; i < size; i++) {
				// Rows are written as type 1 with page number getPageOrder + 1, so an order of 0
				// is stored as page 1.
				int index = LibraryManager.getInstance().getBookSession().getPageOrder(pageIds.get(i));
				if (!isInvalid) {
					insertPageEntry(context, contentId, pageIds.get(i), index + 1, null, 1,
							0);
				} else {
					insertPageEntry(context, contentId, pageIds.get(i), index + 1, null, 1,
							1);
				}
			}
			// Set only when a name list existed, after all rows have been written.
			LibraryManager.getInstance().setOverrideFlag(true);
		}
	}
	
	/**
	 * Defaults to 0 when no settings row matches the content and format.
	 */
	public static int getFileCountProgress(Context context, String contentId, int formatType) {
		int ret = 0;
		Cursor cursor = null;
		try {
			cursor = CacheDatabase.getContentSettingsDao(context).queryByContentAndFormat(contentId, formatType);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = cursor.getInt(cursor.getColumnIndex("_file_count_progress"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	
	/**
	 * Walks every matching row and keeps the last _validity, so with duplicate rows the last one
	 * the cursor returns wins; no row gives 0.
	 */
	private static int getValidity(Context context, String contentId, String url){
		int ret = 0;
		Cursor cursor = null;
		try {
			cursor = CacheDatabase.getPageDao(context).queryByContentAndPage(contentId, url);
			for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
				ret = cursor.getInt(cursor.getColumnIndex("_validity"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * A content id is added once per settings row with _loading_type 2, so it can appear more than
	 * once.
	 */
	public static ArrayList<String> getLoadingContentIds(Context context) {
		ArrayList<String> contentIds = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = CacheDatabase.getContentSettingsDao(context).queryAll();
			for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndex("_loading_type")) == 2) {
					contentIds.add(cursor.getString(cursor.getColumnIndex("_content_id")));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contentIds;
	}

	/**
	 * Deletes only type 0 and type 1 page rows; cache files, settings and logs remain.
	 */
	public static synchronized void removeContentData(Context context, String contentId) {
		ContentCacheManager.deletePages(context, contentId,
				0);
		ContentCacheManager.deletePages(context, contentId,
				1);
	}

	/**
	 * Passes the DAO's result through unchanged.
	 */
	public static String getCachePath(Context context, String contentId) {
		return CacheDatabase.getPageDao(context).getLastPageId(contentId);
	}

	private static void deletePages(Context context, String contentId, int type) {
		CacheDatabase.getPageDao(context).deleteByContentAndType(contentId, type);
	}
	
	public static String getPageImagePath(Context context, String contentId) {
		return CacheDatabase.getPageDao(context).getFirstAssetId(contentId);
	}

	/**
	 * Returns getPageOrder values from the current session rather than the stored _page_number,
	 * skipping page ids the session lacks. Duplicates are dropped by a linear contains check, and
	 * order follows the cursor.
	 */
	public static ArrayList<Integer> getValidPageNumbers(Context context, String contentId) {
		ArrayList<Integer> ret = new ArrayList<Integer>();
		BookmarkDao bookmarkDao = CacheDatabase.getPageDao(context);
		Cursor cursor = null;
		try {
			cursor = bookmarkDao.queryByContent(contentId);
			for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor
					.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndex("_validity")) == 1) {
					String url = cursor.getString(cursor.getColumnIndex("_page_id"));
					if (LibraryManager.getInstance().getBookSession().hasPage(url)) {
						int pageNo = LibraryManager.getInstance().getBookSession().getPageOrder(url);
						if (!ret.contains(pageNo)) {
							ret.add(pageNo);
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Passing 0 selects the content-only query in getContentSettings.
	 */
	public static ContentSetting getContentSettingsOf(Context context, String contentId) {
		return getContentSettings(context, contentId, 0);
	}

	/**
	 * Emits one line per log row with no header: date, content id, trial flag, then category,
	 * phase and action names decoded from the two codes, page range, info and language. Null text
	 * becomes empty, and the result is an empty string when there are no rows.
	 */
	public static String exportLogCsv(Context context, String contentId) {
		StringBuilder builder = new StringBuilder();
		Cursor c = CacheDatabase.getLogDao(context).queryByContent(contentId);
		try {
			for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
				int actCode = c.getInt(c.getColumnIndex("_action_code"));
				String kind = EventLogger.categoryName(actCode);
				String phase = EventLogger.phaseName(actCode);
				String act = EventLogger.actionName(c.getInt(c.getColumnIndex("_type_code")));
				
				builder.append(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_date")))).append(",");
				builder.append(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_content_id")))).append(",");
				builder.append(c.getInt(c.getColumnIndex("_is_trial"))).append(",");
				builder.append(StringUtils.nullToEmpty(kind)).append(",");
				builder.append(StringUtils.nullToEmpty(phase)).append(",");
				builder.append(StringUtils.nullToEmpty(act)).append(",");
				builder.append(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_page_range")))).append(",");
				builder.append(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_info")))).append(",");
				builder.append(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_lang")))).append("\n");
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return builder.toString();
	}
	
	public static void clearLogs(Context context, String contentId) {
		CacheDatabase.getLogDao(context).deleteByContent(contentId);
	}

	/**
	 * Content id, trial flag and language come from LibraryManager's current state, not from the
	 * arguments. In info, backslashes are doubled before commas are escaped, so "a,b" becomes
	 * "a\,b" and a literal backslash stays distinct from an escaping one.
	 */
	public static void insertLog(Context context, int actCode, int typeCode, String pageRange, String info) {
		LogEntry entry = new LogEntry();
		entry.setContentId(LibraryManager.getInstance().getBookId());
		entry.setIsTrial(EventLogger.boolToInt(LibraryManager.getInstance().isDownloadEnabled()));
		entry.setDate(DateFormatter.formatCurrentTimestamp());
		entry.setActionCode(actCode); 
		entry.setTypeCode(typeCode);
		entry.setPageRange(StringUtils.nullToEmpty(pageRange));
		entry.setInfo(TextUtils.isEmpty(info) ? "" : 
			StringUtils.nullToEmpty(info.replace("\\", "\\\\").replace(",", "\\,")));
		entry.setLang(LibraryManager.getInstance().getLanguage());
		
		// The entry is always built but stored only while logging is enabled.
		if (LibraryManager.getInstance().isLoggingEnabled()) {
			CacheDatabase.getLogDao(context).insert(entry);
		}
	}
}
