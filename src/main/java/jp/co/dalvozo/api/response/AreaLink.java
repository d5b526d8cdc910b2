/*
 * Pairs a rectangle with one of two payloads, chosen by the constructor used: tweet details with
 * type 1, or a click listener with type 2. Callers should check getType before reading the
 * getters, because the unused group keeps its default values.
 */
package jp.co.dalvozo.api.response;

import android.graphics.Rect;
import android.view.View;

/**
 * 【説明】
 * エリアのリンク情報（ツイートまたはクリック処理）
 * 
 */
public class AreaLink {

// インスタンス変数
	private final int type;

	protected String tweetId = "";
	private String screenName = "";
	private String message = "";
	private String createdAt = "";
	/**
	 * Has no initializer, so it stays null in the listener form, while the other tweet strings
	 * stay "".
	 */
	private String iconUrl;
	private final Rect rect;
	/**
	 * Stays null in the tweet form, because only the second constructor sets it.
	 */
	private View.OnClickListener listener = null;
	

	public AreaLink(Rect rect, String tweetId, String screenName, String message, String createdAt, String iconUrl) {
		this.type = 1;
		this.rect = rect;
		this.tweetId = tweetId;
		this.screenName = screenName;
		this.message = message;
		this.createdAt = createdAt;
		this.iconUrl = iconUrl;
	}

	public AreaLink(Rect rect, View.OnClickListener listener) {
		this.type = 2;
		this.rect = rect;
		this.listener = listener;
	}

	public int getType() {
		return this.type;
	}
	
	public Rect getRect() {
		return this.rect;
	}
	
	public String getTweetId() {
		return this.tweetId;
	}
	
	public String getScreenName() {
		return this.screenName;
	}
	
	public String getMessage() {
		return this.message;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}
	
	public String getIconUrl() {
		return this.iconUrl;
	}
	
	public View.OnClickListener getListener() {
		return this.listener;
	}

	@Override
	public String toString() {
		// Lists only the tweet fields; type, rect and listener are left out, so a listener entry
		// prints empty strings and iconUrl=null.
		StringBuilder result = new StringBuilder();
		result.append("{");
		result.append(" tweetId=").append(this.tweetId);
		result.append(", screenName=").append(this.screenName);
		result.append(", message=").append(this.message);
		result.append(", createdAt=").append(this.createdAt);
		result.append(", iconUrl=").append(this.iconUrl);
		result.append(" }");
		return result.toString();
	}

}
