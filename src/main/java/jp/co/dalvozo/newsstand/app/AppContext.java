/*
 * Singleton that holds the application Context. init replaces the instance on each call, and
 * getInstance throws RuntimeException until init has run, as AppApplication.onCreate does. It also
 * builds a store-page URI and an android.resource URI from the package name.
 */
package jp.co.dalvozo.newsstand.app;

import android.content.Context;
import android.net.Uri;

public class AppContext {
    private static AppContext instance;

    private Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    public static AppContext getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new RuntimeException("AppContext should be initialized!");
        }
    }

    public static void init(Context context) {
        instance = new AppContext(context);
    }

    public Context getContext() {
        return context;
    }

    public Uri getStoreUri() {
		return Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public Uri getResourceUri() {
		return Uri.parse("android.resource://" + context.getPackageName() + "/mipmap/2131623936");
    }
}
