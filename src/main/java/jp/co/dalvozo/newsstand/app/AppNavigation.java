/*
 * Gathers the app's navigation calls: store, settings and web pages start ACTION_VIEW or settings
 * intents, adding FLAG_ACTIVITY_NEW_TASK where the context may not be an activity. The fragment
 * helpers each build one transaction on R.id.container, so the host layout must have that id.
 */
package jp.co.dalvozo.newsstand.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import jp.ractive.newsstandhachimaruhero.R;

/**
 * Opens the store, the system settings and web pages, and swaps fragments in the host's
 * R.id.container. Web pages open in the default browser through ACTION_VIEW.
 */
public final class AppNavigation {
	private AppNavigation() {
	}

	/**
	 * The app's store page, in a new task (callers pass the application context).
	 */
	public static void openHomepage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, AppContext.getInstance().getStoreUri());
		// A non-activity context can start an activity only into a new task; without the flag,
		// startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The system's detail settings of this app, where the user grants permissions.
	 */
	public static void openAppSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Lays the fragment over the container's content, without a back stack entry.
	 */
	public static void addFragment(FragmentManager manager, Fragment fragment, String tag) {
		// commitAllowingStateLoss lets the add go through even after the host has saved its state,
		// but the change is lost if the host is later restored.
		manager.beginTransaction().add(R.id.container, fragment, tag).commitAllowingStateLoss();
	}

	/**
	 * Replaces the container's content; Back returns to the previous content.
	 */
	public static void replaceFragment(FragmentManager manager, Fragment fragment, String tag) {
		// A plain commit throws IllegalStateException if it is called after the host's state was
		// saved.
		manager.beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commit();
	}

	public static void replaceFragmentWithAnimation(FragmentManager manager, Fragment fragment, String tag, boolean addToBackStack) {
		// The same slide pair serves as enter/exit and as pop enter/exit, so when the entry is on
		// the back stack, Back plays the same slide.
		android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction()
				.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.replace(R.id.container, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	public static void removeFragment(FragmentManager manager, String tag) {
		Fragment fragment = manager.findFragmentByTag(tag);
		// A tag with no fragment does nothing rather than raising an error.
		if (fragment != null) {
			manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Throws ActivityNotFoundException when nothing can show the page.
	 */
	public static void openCustomTab(Context context, String url) {
		openCustomTab(context, Uri.parse(url));
	}

	public static void openCustomTab(Context context, Uri uri) {
		// An activity context keeps the page in its own task; any other context forces a new task,
		// for the same reason as in openHomepage.
		openCustomTabWithBack(context, uri, !(context instanceof Activity));
	}

	/**
	 * Without a new task, Back in the page returns to the calling screen.
	 */
	public static void openCustomTabWithBack(Context context, Uri uri, boolean newTask) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
