/*
 * Parses a response that has only an error object, and sets the selected flag when error_code is
 * 0.
 */
package jp.co.dalvozo.api.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【説明】
 * トゥイート管理APIのエラー情報のみのレスポンスをパースするJavaPOJO
 */
public class SimpleResponse extends BaseResponse {
	private static final String TAG = "f";

	/**
	 * JSONObjectからパースする
	 * @param jsonStr パースするJSONObject
	 */
	public void parse(String jsonStr) {
		// Malformed JSON or a missing error object is swallowed, leaving the flag and the status
		// as they were.
		try {
			JSONObject result = new JSONObject(jsonStr);

			JSONObject error = result.getJSONObject("error");

			this.parseError(error);

			if (this.getErrorCode() != 0)
				return;
			
			super.setSelected(true);
			
		} catch (JSONException e) {
		}
	}

}
