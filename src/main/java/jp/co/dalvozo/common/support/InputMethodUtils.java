/*
 * Shows or hides the soft keyboard for a view; showing requests focus at once and asks
 * InputMethodManager later from a posted Runnable.
 */
package jp.co.dalvozo.common.support;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class InputMethodUtils
{
	public static void showSoftInput(final Context context, final View view, int delayMillis)
	{
		view.requestFocus();

		Runnable runnable = new Runnable()
	    {
			public void run()
	        {
				if (context != null)
				{
					InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
	        }
	    };

	    // new Handler() binds to the calling thread's Looper, so the caller must run on a thread
	    // that has one, normally the UI thread; a delay of 0 still defers the call to a later
	    // message.
	    Handler handler = new Handler();
	    handler.postDelayed(runnable, delayMillis);
	}

	public static void showSoftInput(Context context, View view)
	{
		showSoftInput(context, view, 0);
	}

	public static void hideSoftInput(Context context, View view)
	{
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			view.clearFocus();
		}
	}
}
