/*
 * Static facade through which the app reaches the shelf, subscription-account and viewer-history
 * tables, using DAOs from BookDatabase, which opens the connection on first use. Shelf rows are
 * keyed by the current user token from BookLibrary, stored as the book id, together with the issue
 * id. The update methods load a row with loadShelfItem, change some fields, and write it back
 * through saveShelfItem; they return -1 when no row exists. Readers copy what they need from a
 * cursor and close it in a finally block, and the list methods turn issue ids back into Issue
 * objects through BookLibrary.
 */
package jp.co.dalvozo.newsstand.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.SortComparator;
import jp.co.dalvozo.newsstand.model.DigitalIdAccount;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.StringUtils;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;

/**
 * データベース
 */
public class ShelfRepository {

	private static final String LOG_TAG = "b";

	/**
	 * コンストラクタ
	 */
	private ShelfRepository() {
	}

	public static void closeDatabase() {
		BookDatabase.close();
	}

	public static void openDatabase(Context context) {
		BookDatabase.open(context);
	}

	/**
	 * The new row gets empty last-read and last-access dates, because insertIssue maps the null
	 * dates to "".
	 */
	public static long addIssue(Issue issue, int purchaseType) {
		return insertIssue(issue, null, null, purchaseType);
	}

	/**
	 * Sets both the last-read and the last-access date, whereas updateIssueAccess keeps the stored
	 * last-read date; null inputs become "".
	 */
	public static long updateIssueInfo(Issue issue, String lastAccessDate) {
		long result = -1;

		ShelfItem item = loadShelfItem(issue.getId());
		if (item != null) {
			item.setCacheDate(StringUtils.nullToEmpty(issue.getUpdated()));
			item.setReleaseDate(StringUtils.nullToEmpty(issue.getReleased()));
			item.setLastReadDate(StringUtils.nullToEmpty(lastAccessDate));
			item.setLastAccessDate(StringUtils.nullToEmpty(lastAccessDate));
			result = saveShelfItem(item);
		}
		return result;
	}

	public static long updateIssueAccess(Issue issue, String lastAccessDate) {
		long result = -1;

		ShelfItem item = loadShelfItem(issue.getId());
		if (item != null) {
			item.setCacheDate(StringUtils.nullToEmpty(issue.getUpdated()));
			item.setReleaseDate(StringUtils.nullToEmpty(issue.getReleased()));
			item.setLastAccessDate(StringUtils.nullToEmpty(lastAccessDate));
			result = saveShelfItem(item);
		}
		return result;
	}

	/**
	 * Stores 1 for true and 0 for false; isFavorite treats only 1 as favorite.
	 */
	public static long updateFavorite(String issueId, boolean favorite) {
		long result = -1;

		ShelfItem item = loadShelfItem(issueId);
		if (item != null) {
			item.setFavorite(favorite ? 1 : 0);
			result = saveShelfItem(item);
		}
		return result;
	}

	/**
	 * The row's book id is the user token, not a value from the issue. The cache and release dates
	 * are stored exactly as the issue returns them, without the null-to-empty mapping applied to
	 * the two dates below.
	 */
	public static long insertIssue(Issue issue, String lastReadDate, String lastAccessDate, int purchaseType) {
		String userToken = BookLibrary.getInstance().getUserToken();

		ShelfItem item = new ShelfItem();
		item.setBookId(userToken);
		item.setIssueId(issue.getId());
		item.setCacheDate(issue.getUpdated());
		item.setReleaseDate(issue.getReleased());
		item.setLastReadDate(StringUtils.nullToEmpty(lastReadDate));
		item.setLastAccessDate(StringUtils.nullToEmpty(lastAccessDate));
		item.setPurchaseType(purchaseType);

		return saveShelfItem(item);
	}

	public static void removeIssue(String issueId) {
		String userToken = BookLibrary.getInstance().getUserToken();

		BookDatabase.getShelfDao().deleteByBookAndIssue(userToken, issueId);
	}


	/**
	 * Every write in this class goes through the DAO's insert, whether the row is new or was
	 * loaded for update, and that call's result is returned.
	 */
	private static long saveShelfItem(final ShelfItem data) {
		return BookDatabase.getShelfDao().insert(data);
	}

	/**
	 * Returns null when the current user has no row for the issue. The row's book id column is not
	 * read back; the user token is set in its place.
	 */
	private static ShelfItem loadShelfItem(String issueId) {
		ShelfItem item = null;
		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBookAndIssue(userToken, issueId);
			if (c.getCount() > 0) {
				// 結果セットの最初の行へ移動
				c.moveToFirst();

				item = new ShelfItem();
				item.setBookId(userToken);
				item.setIssueId(issueId);
				item.setCacheDate(c.getString(c.getColumnIndex("_cache_date")));
				item.setReleaseDate(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_release_date"))));
				item.setLastReadDate(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_last_read_date"))));
				item.setLastAccessDate(StringUtils.nullToEmpty(c.getString(c.getColumnIndex("_last_access_date"))));
				item.setPurchaseType(c.getInt(c.getColumnIndex("_purchase_type")));
				item.setFavorite(c.getInt(c.getColumnIndex("_favorite")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return item;
	}

	/**
	 * Unlike the other shelf readers, this one takes the book id from the caller and passes
	 * purchase type 32 to the DAO; it returns an empty list when nothing matches.
	 */
	public static ArrayList<String> getIssueIdsByBook(String bookId) {
		ArrayList<String> issueIds = new ArrayList<String>();

		Cursor c = null;
		try {
			c = BookDatabase.getShelfDao().queryByBookAndPurchaseType(bookId, 32);
			if (c.getCount() > 0) {
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					issueIds.add(c.getString(c.getColumnIndex("_issue_id")));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return issueIds;
	}

	/**
	 * Wraps the two strings in a SubscriptionAccount and hands it to the DAO's upsert.
	 */
	public static void saveSubscriptionAccount(final String account, final String password) {
		SubscriptionAccount data = new SubscriptionAccount();
		data.setAccount(account);
		data.setPassword(password);

		BookDatabase.getAccountDao().upsert(data);
	}

	public static void removeSubscriptionAccount(String account) {
		BookDatabase.getAccountDao().deleteByAccount(account);
	}

	/**
	 * Reads only the _password blob and reuses the account string passed in. If several rows
	 * match, the loop keeps the last one; null means no row matched.
	 */
	public static DigitalIdAccount getSubscriptionAccount(String account) {
		DigitalIdAccount entry = null;

		Cursor c = null;
		try {
			c = BookDatabase.getAccountDao().queryByAccount(account);
			if (c.getCount() > 0) {
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					SubscriptionAccount data = new SubscriptionAccount();
					data.setEncryptedPassword(c.getBlob(c.getColumnIndex("_password")));

					entry = new DigitalIdAccount(account, data.getPassword());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return entry;
	}

	/**
	 * Both columns are stored as blobs, so each row is decoded through SubscriptionAccount's
	 * getters before it becomes a DigitalIdAccount.
	 */
	public static ArrayList<DigitalIdAccount> getSubscriptionAccounts() {
		ArrayList<DigitalIdAccount> arrayList = new ArrayList<DigitalIdAccount>();

		Cursor c = null;
		try {
			c = BookDatabase.getAccountDao().queryAll();
			if (c.getCount() > 0) {
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					SubscriptionAccount data = new SubscriptionAccount();
					data.setEncryptedAccount(c.getBlob(c.getColumnIndex("_account")));
					data.setEncryptedPassword(c.getBlob(c.getColumnIndex("_password")));

					DigitalIdAccount entry = new DigitalIdAccount(data.getAccount(), data.getPassword());
					arrayList.add(entry);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return arrayList;
	}

	/**
	 * 履歴を保存する
	 *
	 * @param issueId 号ID
	 * @param viewerMode ビューアモード
	 */
	public static long saveViewerMode(String issueId, int viewerMode) {
		// Each call inserts a new row; nothing here looks for an existing entry with the same
		// issue and mode.
		String bookId = BookLibrary.getInstance().getUserToken();
		ViewerHistoryEntry entry = new ViewerHistoryEntry();
		entry.setBookId(bookId);
		entry.setIssueId(issueId);
		entry.setViewerMode(viewerMode);

		return BookDatabase.getHistoryDao().insert(entry);
	}

	/**
	 * 履歴を確認する
	 *
	 * @param issueId 号ID
	 * @param viewerType ビューアモード
	 */
	public static boolean hasNoViewerMode(String issueId, int viewerType) {
		// Starts as true, so an empty result means no history for this issue and viewer type; any
		// matching row turns it false.
		boolean result = true;

		Cursor c = null;
		try {
			String bookId = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getHistoryDao().queryHistory(bookId, issueId, viewerType);

			if (c.getCount() > 0) {
				c.moveToFirst();
				result = false;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * The query orders rows by the preferred column, but the list is then re-sorted with
	 * SortComparator(10, -1), which decides the final order. Issue ids that BookLibrary does not
	 * find are skipped.
	 */
	public static ArrayList<Issue> getShelfIssueList() {
		ArrayList<Issue> list = new ArrayList<Issue>();
		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBook(userToken, getSortColumn(), getSortOrderText());
			if (c.getCount() > 0) {
				BookLibrary bookLibrary = BookLibrary.getInstance();
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					Issue issue = bookLibrary.findItem(c.getString(c.getColumnIndex("_issue_id")));
					if (issue != null) {
						list.add(issue);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// ソート
		Collections.sort(list, new SortComparator(10, -1));
		return list;
	}

	/**
	 * Same query, filtering and final sort as getShelfIssueList.
	 */
	public static ArrayList<Issue> getShelfIssues() {
		ArrayList<Issue> list = new ArrayList<Issue>();
		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBook(userToken, getSortColumn(), getSortOrderText());
			if (c.getCount() > 0) {
				BookLibrary bookLibrary = BookLibrary.getInstance();
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					Issue issue = bookLibrary.findItem(c.getString(c.getColumnIndex("_issue_id")));
					if (issue != null) {
						list.add(issue);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// ソート
		Collections.sort(list, new SortComparator(10, -1));
		return list;
	}

	/**
	 * Returns 0 when the current user has no shelf row for the issue.
	 */
	public static int getPurchaseType(String issueId) {
		int purchaseType = 0;
		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBookAndIssue(userToken, issueId);
			if (c.getCount() > 0) {
				// 結果セットの最初の行へ移動
				c.moveToFirst();
				purchaseType = c.getInt(c.getColumnIndex("_purchase_type"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return purchaseType;
	}

	public static boolean isFavorite(String issueId) {
		boolean favorite = false;

		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBookAndIssue(userToken, issueId);
			if (c.getCount() > 0) {
				// 結果セットの最初の行へ移動
				c.moveToFirst();
				favorite = (c.getInt(c.getColumnIndex("_favorite")) == 1);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return favorite;
	}

	/**
	 * Synchronized on the class, so this method and getLastAccessDate never run at once. It
	 * returns null when there is no row; rows written through the update methods hold "" instead
	 * of null.
	 */
	public static synchronized String getLastReadDate(String issueId) {
		String lastReadDate = null;

		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBookAndIssue(userToken, issueId);
			if (c.getCount() > 0) {
				// 結果セットの最初の行へ移動
				c.moveToFirst();
				lastReadDate = c.getString(c.getColumnIndex("_last_read_date"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lastReadDate;
	}

	public static synchronized String getLastAccessDate(String issueId) {
		String lastAccessDate = null;
		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBookAndIssue(userToken, issueId);
			if (c.getCount() > 0) {
				// 結果セットの最初の行へ移動
				c.moveToFirst();
				lastAccessDate = c.getString(c.getColumnIndex("_last_access_date"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lastAccessDate;
	}

	/**
	 * Ignores the sort preferences and always orders by _last_access_date, descending.
	 */
	public static ArrayList<String> getRecentlyAccessedIssueIds() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			String userToken = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBook(userToken, "_last_access_date", " DESC");
			if (c.getCount() > 0) {
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					list.add(c.getString(c.getColumnIndex("_issue_id")));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * 読了マークをすべて付ける
	 * すでに読了マークをつけているものについては、対象にしないのでそのまま残す
	 * 
	 * @param bookId bookId
	 */
	public static void markIssuesRead(String bookId) {
		Cursor c = null;
		try {
			c = BookDatabase.getShelfDao().queryByBook(bookId, null, " ASC");
			if (c.getCount() > 0) {
				boolean hasRow = c.moveToFirst();
				// Holds the shelf DAO's monitor for the whole loop, so other code locking the same
				// DAO waits until every row is handled. Each row is reloaded by issue id under the
				// current user token, not under the bookId argument.
				synchronized (BookDatabase.getShelfDao()) {
					while (hasRow) {
						String issueId = c.getString(c.getColumnIndex("_issue_id"));
						ShelfItem item = loadShelfItem(issueId);
						if (item != null) {
							if (TextUtils.isEmpty(item.getLastReadDate())) {
								// Any non-empty value counts as read in getUnreadCountLabel; rows
								// that already have a date keep it.
								item.setLastReadDate("1");
								saveShelfItem(item);
							}
						}
						hasRow = c.moveToNext();
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * 未読冊数 (クリックしていないもの) を取得する 件数は10件まで
	 *
	 * @param bookId bookId
	 * @return 未読冊数
	 */
	public static String getUnreadCountLabel(String bookId) {
		int unreadCount = 0;
		Cursor c = null;
		try {
			c = BookDatabase.getShelfDao().queryByBook(bookId, null, " ASC");
			if (c.getCount() > 0) {
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					String issueId = c.getString(c.getColumnIndex("_issue_id"));
					String lastReadDate = c.getString(c.getColumnIndex("_last_read_date"));
					// Empty issue ids and the id "9999" are never counted, whatever their
					// last-read date.
					if (!TextUtils.isEmpty(issueId) && !issueId.equals("9999")) {
						if (TextUtils.isEmpty(lastReadDate)) {
							unreadCount++;
						}
					}

				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// For example, 12 unread rows give "10+", exactly 10 give "10", 3 give "3", and none give
		// the empty string.
		if (unreadCount > 10) {
			return "10+";
		} else if (unreadCount == 0) {
			return "";
		}
		return String.valueOf(unreadCount);
	}

	/**
	 * 本棚に登録されているか どうかを確認する
	 *
	 * @param issueId 号ID
	 * @return 登録されている場合はtrue
	 */
	public static boolean hasShelfEntry(String issueId) {
		// Returns true as soon as a row exists; the finally block still closes the cursor before
		// the method returns.
		Cursor c = null;
		try {
			String bookId = BookLibrary.getInstance().getUserToken();
			c = BookDatabase.getShelfDao().queryByBookAndIssue(bookId, issueId);
			if (c.getCount() > 0) {
				return true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * ソートのキーカラムを取得する
	 */
	private static String getSortColumn() {
		// A sort key other than "issueDate" or "accessDate" leaves the column null.
		String sortColumn = null;
		if (AppPreferences.getInstance().getShelfSortKey().equals("issueDate")) {
			sortColumn = "_release_date";
		} else if (AppPreferences.getInstance().getShelfSortKey().equals("accessDate")) {
			sortColumn = "_last_access_date";
		}
		return sortColumn;
	}

	/**
	 * ソートオーダーを取得する
	 */
	private static String getSortOrderText() {
		// A true preference selects ascending order; the leading space matches the " DESC" literal
		// used in getRecentlyAccessedIssueIds.
		return AppPreferences.getInstance().isShelfSelectOrder() ? " ASC" : " DESC";
	}

}
