/*
 * Runs a digital ID sign-in page in a WebView and returns its outcome to the caller as an activity
 * result. onCreate clears the WebView cookies and then loads a store-server page. When a page
 * finishes loading on the configured callback host and path, the WebViewClient runs script that
 * raises an alert holding the JSON of window.oauthCallback(). The WebChromeClient catches every
 * alert and finishes with RESULT_OK and the alert text under "response". An empty alert text
 * finishes with RESULT_CANCELED, and a malformed page URL shows an error toast and cancels.
 */
package jp.co.dalvozo.newsstand.feature.digitalid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.network.StoreServerClient;
import jp.ractive.newsstandhachimaruhero.R;

public class AuthenticationActivity extends AppCompatActivity {

    private static final String TAG = "AuthenticationActivity";

    /**
     * Removes all WebView cookies. On API 22 and above it uses removeAllCookies with flush; older
     * levels wrap the removal in a CookieSyncManager sync. onCreate calls this before the first
     * loadUrl, so the sign-in page loads with no cookies left from an earlier session.
     */
    protected static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // API 22 and above
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            // Older API levels
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private WebView webView = null;

    /**
     * A null bundle gives RESULT_CANCELED with no data. A non-null bundle gives RESULT_OK, with
     * its extras copied into the result intent.
     */
    private void finishWithResult(Bundle result) {
        if (result != null) {
            Intent intent = new Intent().putExtras(result);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void showErrorAndFinish() {
        AppApplication.showToastResource(R.string.digital_id_oauth_message_error_try_again_later, Toast.LENGTH_LONG);
        finishWithResult(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled when the key is released: onBackPressed runs once and the event is
        // consumed. Unlike the toolbar's Up button, this never steps back through the WebView
        // history.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_web);

        clearCookies(getApplicationContext());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.digital_id_oauth_header);
        }

        webView = (WebView) findViewById(R.id.view_web);

        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for the injected javascript: alert call to run.
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                // Resource loads are ignored
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // An unparseable URL throws MalformedURLException, which ends the activity
                    // with the error toast and a cancel.
                    URL urlHandleable = new URL(url);
                    // Asks the callback page for its result, delivered through onJsAlert
                    String refNico = "";
                    refNico = refNico.concat("javascript:alert(");
                    refNico = refNico.concat("JSON.stringify(");
                    refNico = refNico.concat("window.oauthCallback()));");
                    String callbackAuthority = AppContext.getInstance().getContext().getString(R.string.digital_id_oauth_callback_authority);
                    String callbackPath = AppContext.getInstance().getContext().getString(R.string.digital_id_oauth_callback_path);
                    // Only the host and the path are compared, and each must match exactly. The
                    // scheme and the query string do not affect the match.
                    if (urlHandleable.getHost().equals(callbackAuthority) &&
                        urlHandleable.getPath().equals(callbackPath)) {
                        view.loadUrl(refNico);
                    }
                } catch (MalformedURLException e) {
                    showErrorAndFinish();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // This handler catches any alert the page raises, not only the injected one. An
                // empty message, for example "", finishes with RESULT_CANCELED instead of OK.
                Bundle bundle = null;
                if (!TextUtils.isEmpty(message)) {
                    bundle = new Bundle();
                    bundle.putString("response", message);
                }
                finishWithResult(bundle);
                // confirm() closes the pending JavaScript dialog, and returning true tells the
                // WebView not to show its own dialog.
                result.confirm();

                return true;
            }
        });

        // StoreServerClient builds the first page from the script name and the current session's
        // book id.
        String startUrl = StoreServerClient.buildBookUrl("GetNiconicoIssueList.php", AppApplication.getSession().getBookId());
        webView.loadUrl(startUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Up steps back through the WebView history first, and falls back to onBackPressed
            // only when there is no page to go back to.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
