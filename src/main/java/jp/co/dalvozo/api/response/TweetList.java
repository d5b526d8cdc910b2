/*
 * Collects the tweets from a search response. TweetSearchResponse.parse sets the three paging
 * strings and calls addTweet for each element of the tweets array, in array order.
 */
package jp.co.dalvozo.api.response;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * トゥイート検索レスポンスのデータを格納するクラス
 */
class TweetList {

	/** 総数 */
	protected String totalCount;
	/** ページ番号 */
	protected String page;
	/**
	 * Kept as the string the server sent, like totalCount and page.
	 */
	protected String limit;

	/** ツイートのリスト */
	protected ArrayList<Tweet> tweets = new ArrayList<Tweet>();

	/**
	 * 要素数を取得する
	 */
	public int getCount() {
		// The null check makes the count 0 instead of throwing.
		return (this.tweets != null ? this.tweets.size() : 0);
	}

	/**
	 * 要素を取得する
	 * @param index
	 * @return
	 */
	public Tweet getTweet(int index) {
		// ArrayList.get throws IndexOutOfBoundsException for an out-of-range index;
		// TweetSearchResponse checks the count before calling.
		return (this.tweets != null ? this.tweets.get(index) : null);
	}

	/**
	 * 要素に追加する
	 * @param object
	 */
	public void addTweet(final JSONObject object) {
		Tweet item = new Tweet();

		// optString gives "" for an absent key and turns numbers into text, so page_no 12 becomes
		// "12".
		item.tweetId = object.optString("t_tweet_id", "");
		item.bookCode = object.optString("book_code", "");
		item.pageNo = object.optString("page_no", "");
		item.area = object.optString("area", "");
		item.areaX = object.optString("area_x", "");
		item.areaY = object.optString("area_y", "");
		item.screenName = object.optString("screen_name", "");
		item.message = object.optString("message", "");
		item.iconUrl = object.optString("icon_url", "");
		item.accountType = object.optString("account_type", "");
		item.createdAt = object.optString("created_at", "");
		
		this.tweets.add(item);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("{");
		result.append(" totalCount=").append(this.totalCount);
		result.append(", page=").append(this.page);
		result.append(", limit=").append(this.limit);
		result.append(", tweetList.size=").append(this.getCount());
		result.append(" }");
		return result.toString();
	}

}
