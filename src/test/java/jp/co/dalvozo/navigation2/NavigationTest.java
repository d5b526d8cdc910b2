/*
 * Opens the reader on the sample content, adds a bookmark on the second page and a saved note on
 * the third sheet, then opens the navigation screen from the bottom bar and checks the list length
 * on each of its four tabs. A tap on the second chapter must finish navigation with RESULT_OK, and
 * once that result is handed back the reader's page viewer shows view 2. The note is removed and
 * the session saved again in finally, whether the checks pass or fail, so the shared annotation
 * session is left without it.
 */
package jp.co.dalvozo.navigation2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.annotation.NoteInputData;
import jp.co.dalvozo.annotation.Sheet;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.MrswActivityMainTest;
import jp.co.dalvozo.library.MrswActivityNavigation;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.viewer.SampleContent;
import jp.co.dalvozo.viewer2.PageViewer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void navigationListsThePagesChaptersBookmarksAndNotesAndATapMovesTheReader() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MrswActivityMain reader = Robolectric.buildActivity(MrswActivityMain.class,
				SampleContent.open(folder.getRoot(), null)).setup().get();
		// Idling lets the page viewer be added before its first child is read.
		idle(500);
		PageViewer viewer = (PageViewer) ((ViewGroup) reader.findViewById(R.id.mrsw_layout_activity_view)).getChildAt(0);

		// A bookmark on the second page, a note on the third.
		reader.onPageChanged(1, false, false, false);
		reader.findViewById(R.id.mrsw_action_bookmark).performClick();
		reader.onPageChanged(0, false, false, false);
		// The note is added to the sheet fetched as "s3" and put back into the session before
		// saving, so the stored session includes it.
		Sheet sheet = AnnotationSession.getInstance().getEntry(context, "s3");
		NoteInputData note = new NoteInputData();
		note.setDrawRect(350, 50, 550, 250);
		note.setText("A note");
		sheet.addInput(note);
		AnnotationSession.getInstance().putEntry(sheet);
		AnnotationSession.getInstance().save(context);

		try {
			reader.findViewById(R.id.mrsw_menu_bottom_button_navigation).performClick();
			// Robolectric records the navigation start rather than launching it, so the screen is
			// built from that recorded intent.
			ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
			MrswActivityNavigation navigation = Robolectric.buildActivity(MrswActivityNavigation.class,
					request.intent).setup().get();
			idle(500);
			ViewPager pager = (ViewPager) navigation.findViewById(R.id.mrsw_view_viewpager);

			// Holds each tab's list item count, in tab order.
			int[] items = new int[4];
			// Each tab is tapped on the tab strip.
			for (int tab = 0; tab < 4; tab++) {
				MrswActivityMainTest.tapTab(navigation, tab);
				idle(300);
				// The tab's list is found by its adapter class, not by its position among the
				// pager's children.
				items[tab] = list(pager, tab).getAdapter().getItemCount();
			}
			// Three sheets; two chapters; one bookmark; a page heading and its note.
			assertEquals("3 2 1 2", items[0] + " " + items[1] + " " + items[2] + " " + items[3]);

			// Tapping the second chapter sends its page back, and the reader moves there.
			pager.setCurrentItem(1, false);
			idle(300);
			RecyclerView chapters = list(pager, 1);
			// The view holder at adapter position 1 is the second chapter; clicking its item view
			// sets the navigation result.
			chapters.findViewHolderForAdapterPosition(1).itemView.performClick();
			ShadowActivity result = shadowOf(navigation);
			assertEquals(Activity.RESULT_OK, result.getResultCode());
			// The reader receives the navigation's result as onActivityResult would, then idles so
			// the page can change.
			shadowOf(reader).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
			idle(300);
			assertEquals(2, viewer.getCurrentViewNumber());
		} finally {
			sheet.removeInput(note);
			AnnotationSession.getInstance().save(context);
		}
	}

	/**
	 * The list of the tab: thumbnails, chapters, bookmarks or notes.
	 */
	private static RecyclerView list(ViewGroup group, int tab) {
		// Adapter classes in tab order; the tab index picks the one that the list must have.
		Class<?>[] adapters = {PageNavigationAdapter.class, ChapterAdapter.class, PageAdapter.class, ContentsAdapter.class};
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Depth-first over the group; the first RecyclerView with a matching adapter is
			// returned, and null means none was found.
			if (child instanceof RecyclerView && adapters[tab].isInstance(((RecyclerView) child).getAdapter())) {
				return (RecyclerView) child;
			}
			if (child instanceof ViewGroup) {
				RecyclerView found = list((ViewGroup) child, tab);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle(long millis) throws InterruptedException {
		// Steps of 20 ms of looper time, each with a 10 ms real sleep; idle(500) makes 25 rounds.
		for (long t = 0; t < millis; t += 20) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}
}
