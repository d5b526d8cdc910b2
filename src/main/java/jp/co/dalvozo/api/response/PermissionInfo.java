/*
 * Data model filled by IssueResponse.parse, in two parts. IssueInfo maps each acl key to a
 * SheetList of PermittedSheet entries, where each entry holds account IDs and a RectF.
 * PublisherInfo holds two HashMaps: one from account ID to AccountEntry, and one from attribute
 * name to StyleEntry; an account's attribute value is the key into the second map. Every parse
 * method swallows JSONException, so whatever was read before a failure stays in place.
 */
package jp.co.dalvozo.api.response;

import android.graphics.RectF;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トゥイート管理APIのイシュー情報取得レスポンスに使用するデータ格納
 */
class PermissionInfo {
	private static final String TAG = "d";

	/** イシュー情報取得レスポンスの情報 */
	protected IssueInfo issue;
	/** 出版社情報 */
	protected PublisherInfo publisher;
	

	/**
	 * イシュー情報
	 */
	protected static class IssueInfo {
		/** イシューID */
		protected String issueId;
		/** タイトル */
		protected String title;
		/** アカウントごとの許可情報 */
		protected LinkedHashMap<String, SheetList> sheetLists = new LinkedHashMap<String, SheetList>();

		/**
		 * One permission entry. bounds stays 0,0,0,0 unless a rect array with at least four values
		 * is read.
		 */
		public static class PermittedSheet {
			/** アカウントID */
			protected ArrayList<String> accountIds;
			/** 許可範囲 */
			protected RectF bounds = new RectF();

			public PermittedSheet() {
				this.accountIds = new ArrayList<String>();;
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append("{");
				result.append(" accounts=").append(this.accountIds);
				result.append(", rect=").append(this.bounds);
				result.append(" }");
				return result.toString();
			}

		}

		/**
		 * Holds the PermittedSheet entries stored under one acl key.
		 */
		protected static class SheetList {
			protected ArrayList<PermittedSheet> sheets;

			public SheetList() {
				this.sheets = new ArrayList<PermittedSheet>();;
			}

			/**
			 * Builds one PermittedSheet from an object such as
			 * {"accounts":["u1",2],"rect":[0,0,10.5,20]}, which gives accountIds ["u1","2"] and
			 * bounds (0,0,10.5,20).
			 */
			public void parse(final JSONObject object) {
				PermittedSheet sheet = new PermittedSheet();
				
				try {
					// Each element is read as a string; numeric IDs are converted to their
					// string form.
					JSONArray accounts = object.getJSONArray("accounts");
					int length = accounts.length();
					if (length > 0) {
						for (int i = 0; i < length; i++)
							sheet.accountIds.add(accounts.getString(i));
					}
					
					JSONArray rect = object.getJSONArray("rect");
					// Values are read in RectF order: left, top, right, bottom. Values after the
					// fourth are ignored, and a shorter array leaves bounds at zero.
					if (rect.length() >= 4) {
						// Each value is read as a number; integer, long and decimal values are
						// accepted.
						float vl = BigDecimal.valueOf(rect.getDouble(0)).floatValue();
						float vt = BigDecimal.valueOf(rect.getDouble(1)).floatValue();
						float vr = BigDecimal.valueOf(rect.getDouble(2)).floatValue();
						float vb = BigDecimal.valueOf(rect.getDouble(3)).floatValue();
						sheet.bounds.set(vl, vt, vr, vb);
					}					
				} catch (JSONException e) {
				}
				
				// Placed after the catch, so the sheet is added even when accounts or rect is
				// missing. A missing accounts array also means rect is never read.
				this.sheets.add(sheet);
			}
		}

		/**
		 * 許可されたロケーションのマップを取得する
		 * @return
		 */
		public SheetList findSheetList(String issueId) {
			// Returns null for a key the acl object did not contain.
			return this.sheetLists.get(issueId);
		}

		/**
		 * アカウントIDに対するアカウント情報のマップからロケーション許可情報をパースする（配列）
		 * @param object
		 */
		public void parseSheetLists(final JSONObject object) {
			try {
				// sheetLists is a LinkedHashMap, so keys keep the order in which the JSON iterator
				// returns them.
				for (Iterator<String> it = object.keys(); it.hasNext(); ) {
					final String issueId = it.next();
					// A value that is not an array throws and ends the whole loop; keys already
					// stored stay.
					JSONArray accounts = object.getJSONArray(issueId);
					// An empty array adds no entry, so findSheetList returns null for that key.
					int length = accounts.length();
					for (int i = 0; i < length; i++) {
						SheetList sheetList = new SheetList();
						sheetList.parse(accounts.getJSONObject(i));
						this.sheetLists.put(issueId, sheetList);
					}
				}
			} catch (JSONException e) {
			}
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("{");
			result.append(" issueId=").append(issueId);
			result.append(", title=").append(title);
			// Counts acl keys, not individual sheets.
			result.append(", permittedSheetMap.size()=").append(sheetLists.size());
			result.append(" }");
			return result.toString();
		}
	}

	/**
	 * 出版社情報
	 */
	protected static class PublisherInfo {
		/** 出版社ID */
		protected String publisherId;
		/** 出版社名 */
		protected String name;
		/** アカウント情報 */
		protected AccountInfo accounts = new AccountInfo();

		/**
		 * Holds the two lookup tables used by findAccount and findStyle.
		 */
		protected static class AccountInfo {

			protected static class AccountEntry {
				/** アカウント名 */
				protected String name;
				/** アカウントID */
				protected String account;
				/** アトリビュート */
				protected String attribute;

				@Override
				public String toString() {
					StringBuilder result = new StringBuilder();
					result.append("{");
					result.append(" name=").append(name);
					result.append(", account=").append(account);
					result.append(", attribute=").append(attribute);
					result.append(" }");
					return result.toString();
				}
			}

			protected static class StyleEntry {
				/** アトリビュート名 */
				protected String name;
				/** サイズ */
				protected String size;
				/** アトリビュートごとの色 */
				protected String color;

				@Override
				public String toString() {
					StringBuilder result = new StringBuilder();
					result.append("{");
					result.append(" name=").append(name);
					result.append(", size=").append(size);
					result.append(", color=").append(color);
					result.append(" }");
					return result.toString();
				}
			}

			/** アカウントIDで引けるアイテムおよびアトリビュート　*/
			protected HashMap<String, AccountEntry> accountsById = new HashMap<String, AccountEntry>();

			/**
			 * Keyed by style name; AccountEntry.attribute values are looked up here.
			 */
			protected HashMap<String, StyleEntry> stylesByName = new HashMap<String, StyleEntry>();
			
			/**
			 * アカウントIDで引けるアイテムおよびアトリビュート
			 * @param object
			 */
			public void parseAccount(final JSONObject object) {
				// Missing fields become "". An account ID that appears twice keeps the later
				// entry, because put replaces the earlier one.
				AccountEntry entry = new AccountEntry();
				entry.name = object.optString("name", "");
				entry.account = object.optString("account", "");
				entry.attribute = object.optString("attribute", "");
				this.accountsById.put(entry.account, entry);
			}

			/**
			 * アトリビュート
			 * @param object
			 */
			public void parseStyle(final JSONObject object) {
				StyleEntry entry = new StyleEntry();
				entry.name = object.optString("name", "");
				entry.size = object.optString("size", "");
				entry.color = object.optString("color", "");
				// A repeated name replaces the earlier style, so the last one in the array wins.
				this.stylesByName.put(entry.name, entry);
			}
			
		}

		/**
		 * @param accountId　アカウントID
		 */
		public AccountInfo.AccountEntry findAccount(final String accountId) {
			// Returns null for an unknown ID, and IssueResponse then falls back to its sentinel.
			return this.accounts.accountsById.get(accountId);
		}

		/**
		 * アカウント情報とアトリビュート情報をパースする
		 * @param object
		 */
		public void parseAccounts(final JSONObject object) {
			// accounts is read first; if it is missing, or an element is not an object, the
			// exception skips attributes entirely.
			try {
				JSONArray accounts = object.getJSONArray("accounts");
				int length = accounts.length();
				if (length > 0) {
					for (int i = 0; i < length; i++)
						this.accounts.parseAccount(accounts.getJSONObject(i));
				}

				JSONArray attributes = object.getJSONArray("attributes");
				if (attributes.length() > 0) {
					for (int i = 0; i < attributes.length(); i++)
						this.accounts.parseStyle(attributes.getJSONObject(i));
				}
			} catch (JSONException e) {
			}
		}

		/**
		 * @param styleName　アトリビュート名
		 */
		public AccountInfo.StyleEntry findStyle(final String styleName) {
			// Returns null when no style has this name.
			return this.accounts.stylesByName.get(styleName);
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("{");
			result.append(" name=").append(name);
			result.append(", publisherId=").append(publisherId);
			result.append(" }");
			return result.toString();
		}
	}

}
