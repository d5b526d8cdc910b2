/*
 * Test helper that reads and drives a view tree the way a user would. texts() and find() walk the
 * hierarchy depth first, skipping every subtree that is not shown or has no visible area on
 * screen, so hidden pages and off-screen rows never count. tap() finds a view by its text, climbs
 * to the nearest view that takes taps and clicks it. Both tap() and selectTab() then call
 * AppStart.idle().
 */
package jp.co.dalvozo.newsstand.main;

import static org.junit.Assert.assertNotNull;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ractive.newsstandhachimaruhero.R;

/**
 * What the user sees of a window, and taps on it.
 */
final class Screen {
	private Screen() {
	}

	/**
	 * The texts of the views that are on screen now.
	 */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or fully clipped view ends the walk for its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// Empty texts are left out, so the list holds only texts a user can read.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Taps the text shown: the nearest view around it that takes taps.
	 */
	static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull("not shown: " + text, view);
		// The climb starts at the matching view itself, so a text view with its own listener is
		// clicked directly.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppStart.idle();
	}

	static View find(View view, String text) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return null;
		}
		// The text must match exactly and the first match in depth-first order wins, so a
		// duplicate text later in the tree is never found.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Shows the tab's page at once (a tap on the tab scrolls there, which needs frames drawn).
	 */
	static void selectTab(View root, int index) {
		ViewPager pager = root.findViewById(R.id.view_viewpager);
		// Passing false jumps straight to the page without smooth scrolling.
		pager.setCurrentItem(index, false);
		for (int i = 0; i < 5; i++) {
			AppStart.idle();
		}
	}
}
