/*
 * Parses the issue-information JSON into a PermissionInfo with two sections: per-key sheet lists
 * from the issue's acl, and publisher account and style tables. The inherited selected flag
 * becomes true only when the error code is 0 and no JSONException is thrown. isPermitted then
 * looks up a key in the sheet lists. getColor and getSize resolve an account ID to its attribute,
 * then that attribute to a style entry.
 */
package jp.co.dalvozo.api.response;

import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【説明】
 * トゥイート管理APIの「イシュー情報取得」レスポンスを格納するJavaPOJO
 * 
 */
public class IssueResponse extends BaseResponse {
	private static final String TAG = "b";
	
	/** イシュー情報取得レスポンスの情報 */
	private PermissionInfo permissions = new PermissionInfo();

	/**
	 * JSONObjectからパースする
	 * @param jsonStr パースするJSONObject
	 */
	public void parse(String jsonStr) {
		// Null or empty input only resets the status to unselected and -1; the permissions field
		// is not replaced.
		if (TextUtils.isEmpty(jsonStr)) {
			this.reset();
			return;
		}
		
		try {
			JSONObject issueResult = new JSONObject(jsonStr);
			
			// A missing error object throws, and the catch below swallows it, so nothing further
			// is parsed.
			this.parseError(issueResult.getJSONObject("error"));

			if (this.getErrorCode() != 0)
				return;
			
			// The previous permissions are replaced only after the error check passes.
			this.permissions = new PermissionInfo();
			
			// isNull is true both for an absent key and for JSON null; either way issue gets an
			// empty IssueInfo, so later lookups need no null checks.
			if (issueResult.isNull("issue_info"))
				this.permissions.issue = new PermissionInfo.IssueInfo();
			else {
				JSONObject issueInfo = issueResult.getJSONObject("issue_info");
				
				this.permissions.issue = new PermissionInfo.IssueInfo();
				this.permissions.issue.issueId = issueInfo.optString("issue_id", "");
				this.permissions.issue.title = issueInfo.optString("title", "");
				// acl is optional; without it sheetLists stays empty and isPermitted returns false
				// for every address.
				if (issueInfo.has("acl"))
					this.permissions.issue.parseSheetLists(issueInfo.getJSONObject("acl"));
			}

			if (issueResult.isNull("publisher_info"))
				this.permissions.publisher = new PermissionInfo.PublisherInfo();
			else {
				JSONObject publisherInfo = issueResult.getJSONObject("publisher_info");

				this.permissions.publisher = new PermissionInfo.PublisherInfo();
				this.permissions.publisher.name = publisherInfo.optString("name", "");
				this.permissions.publisher.publisherId = publisherInfo.optString("publisher_id", "");
				if (publisherInfo.has("account_info"))
					this.permissions.publisher.parseAccounts(publisherInfo.getJSONObject("account_info"));
			}
			
			// Reached only when every read above succeeded.
			super.setSelected(true);
			
		} catch (JSONException e) {
		}
	}
	
	/**
	 * ロケーション許可情報が指定アドレスを含んでいるか
	 * @param address
	 * @return true:　含む, false :含まない
	 */
	public boolean isPermitted(String address) {
		// Both a successful parse and a parsed issue section are required before any lookup.
		if (!super.getSelected() ||
				this.permissions.issue == null) return false;

		// The address is matched as a key of the acl object, and a missing key gives null, which
		// means false.
		return (this.permissions.issue.findSheetList(address) != null);
	}

	/**
	 * アカウントIDから対応する色を取得
	 * @param account アカウントID
	 * @return 色（見つからない場合はInteger.MAX_VALUE）
	 */
	public int getColor(final String account) {
		// Two-step lookup. For example, account "a1" has attribute "gold", and style "gold" has
		// color "#FF0000", so the result is Color.parseColor's 0xFFFF0000. parseColor throws
		// IllegalArgumentException for strings it cannot read, including the "" default.
		if (this.permissions.publisher != null) {
			PermissionInfo.PublisherInfo.AccountInfo.AccountEntry accountEntry = this.permissions.publisher.findAccount(account);
			if (accountEntry != null) {
				PermissionInfo.PublisherInfo.AccountInfo.StyleEntry styleEntry = this.permissions.publisher.findStyle(accountEntry.attribute);
				if (styleEntry != null) return Color.parseColor(styleEntry.color);
			}
		}
		
		// Integer.MAX_VALUE is the sentinel for an unknown account or attribute.
		return Integer.MAX_VALUE;
	}

	/**
	 * アカウントIDから対応するサイズを取得
	 * @param account アカウントID
	 * @return サイズ（見つからない場合はInteger.MAX_VALUE）
	 */
	public int getSize(final String account) {
		if (this.permissions.publisher != null) {
			PermissionInfo.PublisherInfo.AccountInfo.AccountEntry accountEntry = this.permissions.publisher.findAccount(account);
			if (accountEntry != null) {
				PermissionInfo.PublisherInfo.AccountInfo.StyleEntry styleEntry = this.permissions.publisher.findStyle(accountEntry.attribute);
				// Integer.parseInt throws NumberFormatException for a non-numeric size, including
				// the "" default; for example, "24" gives 24.
				if (styleEntry != null) return Integer.parseInt(styleEntry.size);
			}
		}
		
		return Integer.MAX_VALUE;
	}
}
