/*
 * Base for API response holders: it keeps an error code and message, and uses the inherited
 * selected flag as a success marker. Subclasses call parseError, compare getErrorCode with 0, and
 * set selected only after a full parse; reset clears both the flag and the status.
 */
package jp.co.dalvozo.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.dalvozo.common.view.Selectable;

/**
 * 【説明】
 * トゥイート管理APIのレスポンスを格納する基底クラス
 * 
 */
abstract class BaseResponse extends Selectable {

	protected class ErrorStatus {
		/** エラーコード */
		private int code;
		/** エラーメッセージ */
		private String message;

		/**
		 * コンストラクタ
		 */
		public ErrorStatus() {
			// -1 means not yet parsed, so a new or reset response never reads as error code 0.
			this(-1, "");
		}
		
		/**
		 * コンストラクタ
		 * @param code エラーコード
		 * @param message エラーメッセージ
		 */
		public ErrorStatus(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	private ErrorStatus status;

	/**
	 * コンストラクタ
	 */
	public BaseResponse() {
		super();

		this.reset();
	}
	
	/**
	 * エラー情報をJSONObjectからパースする
	 */
	public void parseError(JSONObject error) {
		try {
			// If error_code is read but error_message is missing, the exception is swallowed after
			// code is set, and the old message stays.
			this.status.code = error.getInt("error_code");
			this.status.message = error.getString("error_message");
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 各インスタンスをクリアする
	 */
	public void reset() {
		super.setSelected(false);

		this.status = new ErrorStatus();
	}

	/**
	 * エラーコードを返します
	 * @return エラーコード（エラーが発生していない場合は0）
	 */
	public int getErrorCode() {
		return this.status.code;
	}
	
}
