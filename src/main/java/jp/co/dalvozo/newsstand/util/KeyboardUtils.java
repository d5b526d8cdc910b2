/*
 * Hides and shows the soft keyboard through InputMethodManager. showKeyboard requests focus at
 * once and posts the show request after delayMillis on a Handler for the calling thread's Looper.
 * It must therefore be called from a thread that has a Looper, such as the main thread.
 */
package jp.co.dalvozo.newsstand.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {
	public static void hideKeyboard(Context context, View view) {
        // A null view is ignored; otherwise the keyboard is hidden through the view's window
        // token, and then the view's focus is cleared.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
	}

	public static void showKeyboard(final Context context, final View view, int delayMillis) {
        view.requestFocus();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The context is checked only when the delayed task runs; the view is used without
                // a check.
                if (context != null) {
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        new Handler().postDelayed(runnable, delayMillis);
	}
}
