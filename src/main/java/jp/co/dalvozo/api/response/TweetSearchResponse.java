package jp.co.dalvozo.api.response;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【説明】
 * トゥイート管理APIの「ツイート検索」レスポンスを格納するJavaPOJO
 * 
 */
public class TweetSearchResponse extends BaseResponse {
	private static final String TAG = "c";
	
	/** ツイート検索レスポンスの情報 */
	private TweetList tweets = null;

	/**
	 * JSONObjectからパースする
	 * @param jsonStr パースするJSONObject
	 */
	public void parse(String jsonStr) {
		// Replaced at the start of every parse, including empty input, so earlier tweets never
		// carry over.
		this.tweets = new TweetList();
		
		if (TextUtils.isEmpty(jsonStr)) {
			this.reset();
			return;
		}
		
		try {
			JSONObject tweetResult = new JSONObject(jsonStr);

			this.parseError(tweetResult.getJSONObject("error"));

			// With a nonzero error code the list stays empty and the flag is not changed.
			if (this.getErrorCode() != 0)
				return;

			// data and tweets are required; a missing one throws and is swallowed. If an element
			// fails partway, the tweets already added stay, but the flag is not updated.
			JSONObject tweetData = tweetResult.getJSONObject("data");
			this.tweets.totalCount = tweetData.optString("total_count", "");
			this.tweets.page = tweetData.optString("page", "");
			this.tweets.limit = tweetData.optString("limit", "");
			
			JSONArray tweetList = tweetData.getJSONArray("tweets");

			int length = tweetList.length();
			if (length > 0) {
				for (int i = 0; i < length; i++)
					this.tweets.addTweet(tweetList.getJSONObject(i));
			}
			
			// The flag follows the result field, so it can be false even when the error code is 0.
			boolean result = tweetResult.getBoolean("result");
			super.setSelected(result);
			
		} catch (JSONException e) {
		}
	}

	public Tweet getTweet(int index) {
		// Only the upper bound is checked, so index must be non-negative; an index past the end
		// returns null.
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index) : null);
	}
	
	public String getTweetId(int index) {
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index).tweetId : null);
	}

	/**
	 * 指定ツイートIDのTweetクラスを取得する
	 * @param tweetId
	 * @return 見つからない場合はnull
	 */
	public Tweet findTweet(String tweetId) {
		if (this.tweets != null) {
			int count = this.tweets.getCount();
			for (int i = 0; i < count; i++) {
				// tweetId must be non-null. The scan is linear and returns the first tweet whose
				// ID matches.
				if (tweetId.equals(this.getTweetId(i))) return this.getTweet(i);
			}
		}
		
		return null;
	}
	
	public String getPageNo(int index) {
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index).pageNo : null);
	}

	public int getTweetCount() {
		return (this.tweets == null ? 0 : this.tweets.getCount());
	}

	public String getAreaX(int index) {
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index).areaX : null);
	}

	public String getAreaY(int index) {
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index).areaY : null);
	}

	public String getIconUrl(int index) {
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index).iconUrl : null);
	}

	public int getScreenNameLength(int index) {
		// An index past the end returns Integer.MAX_VALUE, the same sentinel IssueResponse uses
		// for a missing value.
		return (this.tweets != null && this.getTweetCount() > index ? this.tweets.getTweet(index).getScreenNameLength() : Integer.MAX_VALUE);
	}
	
}
