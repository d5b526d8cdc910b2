/*
 * Runs an OAuth sign-in inside a WebView. It loads the oauth path built by TweetApi.
 * onLoadResource watches for a denied callback and records an avatar image URL. When the callback
 * page finishes loading, a script raises the page's result as a JavaScript alert. onJsAlert
 * accepts only alerts from that callback page, parses the message as JSON, stores the ID and
 * screen name through controller, and finishes with RESULT_OK. Denial, an empty message or missing
 * fields finish without that result, and failures show an error toast.
 */
package jp.co.dalvozo.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.tweet.TweetApi;

public class MrswActivityTweetOauth extends BaseActivity {
//==================================================
//■ static values
//--------------------------------------------------
	private static final String TAG = MrswActivityTweetOauth.class.getSimpleName();
	
//==================================================
//■ membervalues
//--------------------------------------------------
	private WebView webView = null;
	/**
	 * Cookie read for the most recent resource URL; it is written back for each finished page.
	 */
	private String cookie;

//==================================================
//■ process
//--------------------------------------------------
	private void cancelToast() {
		// Shows the sign-in failure toast and closes; used when loading, URL parsing or JSON
		// parsing fails.
		Toast.makeText(getApplicationContext(), R.string.mrsw_tweet_settings_message_error_oauth_failed, Toast.LENGTH_LONG).show();
		finish();
	}
	
//==================================================
//■ life cycle
//--------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mrsw_activity_tweet_oauth);

		// バーの設定
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.mrsw_activity_title_tweet_oauth);
			bar.setHomeAsUpIndicator(ColorHelper.tintDrawable(getApplicationContext(), R.drawable.mrsw_menu_back));
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowHomeEnabled(true);
			bar.setElevation(0.0F);
		}

		webView = (WebView)findViewById(R.id.mrsw_widget_webview);
		
		// WebViewの設定
		WebSettings settings = webView.getSettings();
		// Needed for the injected script that reports the result through an alert.
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				try {
					URL u = new URL(url);
					
					if (u.getAuthority().equals(TweetApi.getAuthority())) {
						if (u.getPath().equals("/mortweet/api/app/twitter/callback")) {
							String query = u.getQuery();
							// A callback query beginning with "denied" closes the screen without
							// setting a result.
							if (!TextUtils.isEmpty(query) && query.startsWith("denied")) {
								finish();
								return;
							}
						}
					}
					
					// アバター画像のURLを保存しておく
					if (url.startsWith("https://pbs.twimg.com/")) {
						// Swaps the "_mini." size marker for "_bigger." before storing the avatar
						// URL.
						url = url.replace("_mini.", "_bigger.");
						controller.setTweetAvatarUrl(url);
					}
				} catch (MalformedURLException e) {
					// Resources whose scheme URL cannot parse are not part of the sign-in exchange.
				}
				// Runs for every resource, including ones whose URL failed to parse.
				cookie = CookieManager.getInstance().getCookie(url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				CookieManager.getInstance().setCookie(url, cookie);
				try {
					URL u = new URL(url);
					if (u.getAuthority().equals(TweetApi.getAuthority())) {
						if (u.getPath().equals("/mortweet/api/app/twitter/callback")) {
							// Evaluates window.oauthCallback() in the page and passes its return
							// value to alert, which arrives in onJsAlert as the message.
							view.loadUrl("javascript:alert(window.oauthCallback());");
						}
					}
				} catch (MalformedURLException e) {
					cancelToast();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message , JsResult result) {
				// Only alerts raised by the callback page carry the sign-in result.
				try {
					URL origin = new URL(url);
					// Alerts from any other origin or path are dismissed without effect.
					if (!TweetApi.getAuthority().equals(origin.getAuthority())
							|| !"/mortweet/api/app/twitter/callback".equals(origin.getPath())) {
						result.confirm();
						return true;
					}
				} catch (MalformedURLException e) {
					result.confirm();
					return true;
				}

				if (TextUtils.isEmpty(message)) {
					result.confirm();
					finish();
					return true;
				}

				try {
					JSONObject obj = new JSONObject(message);
					// The "null" fallback covers both a missing key and a JSON null, since both
					// come back as the string "null".
					String id         = obj.optString("mortweet_id", "null");
					String twitter_id = obj.optString("screen_name", "");
					if (id.equals("null") || twitter_id.equals("")) {
						// Incomplete data clears any stored sign-in before asking the user to
						// retry.
						controller.resetTweetInfo();
						Toast.makeText(getApplicationContext(), R.string.mrsw_tweet_settings_message_error_oauth_try_again_later, Toast.LENGTH_LONG).show();
						result.confirm();
						finish();
						return true;
					}

					controller.setTweetMortweetId(id);
					controller.setTweetScreenName(twitter_id);

					Intent res = new Intent();
					Bundle b = new Bundle();
					// The result carries an empty bundle; the stored ID and screen name are set
					// through controller just above.
					setResult(RESULT_OK, res.putExtras(b));
					finish();
				} catch (JSONException e) {
					cancelToast();
				} finally {
					// Confirming dismisses the alert; the page's script waits until it is
					// dismissed.
					result.confirm();
				}
				
				// Returning true tells the WebView the alert was handled, so no dialog is drawn.
				return true;
			}
		});
		
		try {
			// Building the URL is guarded because any failure there should end in the failure
			// toast rather than a blank page.
			String url = TweetApi.buildUrl("/mortweet/api/app/oauth");
			webView.loadUrl(url);
		} catch (Exception e) {
			cancelToast();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
//--------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handling back on key-up sends it through onBackPressed, so the WebView's history is
		// stepped back first.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			onBackPressed();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
