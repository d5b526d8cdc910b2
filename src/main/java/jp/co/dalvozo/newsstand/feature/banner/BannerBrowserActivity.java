/*
 * Shows a web page full-screen in a WebView. start wraps the caller's Bundle under the intent
 * extra "bundle", and onCreate reads the "url" string from that Bundle and loads it. Callers must
 * put "url" into the Bundle they pass.
 */
package jp.co.dalvozo.newsstand.feature.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import jp.ractive.newsstandhachimaruhero.R;

public class BannerBrowserActivity extends Activity {
    private static final String TAG = "BannerBrowserActivity";

    public static void start(Activity source, Bundle bundle) {
        source.startActivity(createIntent(source, bundle));
    }

    private static Intent createIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, BannerBrowserActivity.class);
        intent.putExtra("bundle", bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // The Bundle is used without a null check, so the activity must be started with the
        // "bundle" extra, as start does.
        final Bundle bundle = getIntent().getBundleExtra("bundle");
        final String webPageUrl = bundle.getString("url");

        WebView webView = (WebView) findViewById(R.id.view_web);
        webView.loadUrl(webPageUrl);
    }
}
