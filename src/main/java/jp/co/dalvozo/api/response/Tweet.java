/*
 * Holds one search result as strings; TweetList.addTweet fills the fields directly through package
 * access, and the getters only read them. getScreenNameLength passes screenName to
 * TweetApi.getPageOrder and caches the result in a field, so that call runs at most once per
 * nonzero result.
 */
package jp.co.dalvozo.api.response;

import jp.co.dalvozo.tweet.TweetApi;

/**
 * トゥイートレスポンスデータの単位
 */
public class Tweet {

	/** ツイートID */
	protected String tweetId;
	/** ブックコード */
	protected String bookCode;
	/** ページ番号 */
	protected String pageNo;
	/** エリア */
	protected String area;
	/** エリアX */
	protected String areaX;
	/** エリアY */
	protected String areaY;
	/** 画面表示用名称 */
	protected String screenName;
	/** メッセージ */
	protected String message;
	/** アイコンURL */
	protected String iconUrl;
	/** アカウントタイプ */
	protected String accountType;
	/** 作成日時 */
	protected String createdAt;

	/** 画面表示用名称から算出した値（初回取得時に計算してキャッシュする） */
	private int screenNameLength = 0;

	/**
	 * コンストラクタ
	 */
	public Tweet() {
	}

	public String getTweetId() {
		return this.tweetId;
	}

	public String getBookCode() {
		return this.bookCode;
	}

	public String getPageNo() {
		return this.pageNo;
	}

	public String getArea() {
		return this.area;
	}

	public String getAreaX() {
		return this.areaX;
	}

	public String getAreaY() {
		return this.areaY;
	}

	public String getScreenName() {
		return this.screenName;
	}

	public String getMessage() {
		return this.message;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	/**
	 * 0 doubles as "not computed yet", so a tweet whose computed value is 0 calls
	 * TweetApi.getPageOrder again on every call.
	 */
	public int getScreenNameLength() {
		if (this.screenNameLength == 0)
			this.screenNameLength = TweetApi.getPageOrder(this.screenName);

		return this.screenNameLength;
	}

	/**
	 * Prints every parsed field but not the cached screenNameLength.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("{");
		result.append(" tweetId=").append(this.tweetId);
		result.append(", bookCode=").append(this.bookCode);
		result.append(", pageNo=").append(this.pageNo);
		result.append(", area=").append(this.area);
		result.append(", areaX=").append(this.areaX);
		result.append(", areaY=").append(this.areaY);
		result.append(", screenName=").append(this.screenName);
		result.append(", message=").append(this.message);
		result.append(", iconUrl=").append(this.iconUrl);
		result.append(", accountType=").append(this.accountType);
		result.append(", createdAt=").append(this.createdAt);
		result.append(" }");
		return result.toString();
	}

}
