/*
 * Opens a plain one-page content and shows the viewer's tweet, note, message, playback and
 * tutorial dialogs in a hosted activity. Each test checks that a dialog builds its views from its
 * arguments or from the manager's state. For the playback dialog, the test also checks that a
 * change is written back to the viewer preferences.
 */
package jp.co.dalvozo.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.common.widgets.MrswOverScrollViewPager;
import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerDialogsTest {
	private LibraryManager manager;
	private AppCompatActivity activity;

	/**
	 * Empty issue settings give a default content; each test gets a new manager and activity.
	 */
	@Before
	public void openContent() throws Exception {
		manager = Viewer.open("");
		activity = Viewer.host();
	}

	@Test
	public void tweetSettingsShowTheSignedInAccount() {
		// With an id and a screen name set on the manager, the dialog is expected to show the
		// signed-in layout and hide the sign-in one.
		manager.setTweetMortweetId("token");
		manager.setTweetScreenName("alice");
		TweetSettingsDialogFragment dialog = Viewer.show(activity, TweetSettingsDialogFragment.newInstance());
		View view = dialog.getView();
		assertEquals(View.VISIBLE, view.findViewById(R.id.mrsw_layout_tweet_logout).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.mrsw_layout_tweet_login).getVisibility());
		// The screen name is shown with an @ in front.
		assertEquals("@alice", ((TextView) view.findViewById(R.id.mrsw_text_screen_name)).getText().toString());
	}

	@Test
	public void tweetTimelineListsTheTweetsWithTheirScreenNames() {
		Bundle args = new Bundle();
		args.putInt("sheetNumber", 0);
		// The timeline is built from the JSON passed in the arguments, which holds one tweet.
		args.putString("responseData", "{\"result\":true,\"error\":{\"error_code\":0,\"error_message\":\"\"},\"data\":{\"tweets\":["
				+ "{\"t_tweet_id\":\"1\",\"book_code\":\"book1\",\"page_no\":\"p1\",\"screen_name\":\"alice\",\"message\":\"hello\","
				+ "\"icon_url\":\"http://localhost:1/icon\",\"created_at\":\"2020-01-02 03:04:05\"}]}}");
		TweetTimelineDialogFragment dialog = Viewer.show(activity, TweetTimelineDialogFragment.newInstance(args));
		RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.mrsw_widget_recyclerview);
		// Measuring with 0, an unspecified spec, and laying out at 480 by 800 gives the list a
		// size so it binds its rows, which makes getChildAt(0) the first row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(1, list.getAdapter().getItemCount());
		View row = list.getChildAt(0);
		assertEquals("@alice", ((TextView) row.findViewById(R.id.mrsw_text_screen_name)).getText().toString());
		assertEquals("hello", ((TextView) row.findViewById(R.id.mrsw_text_tweet)).getText().toString());
	}

	@Test
	public void tweetInputOpensWithItsPostAction() {
		Bundle args = new Bundle();
		args.putString("pageId", "p1");
		TweetDialogFragment dialog = Viewer.show(activity, TweetDialogFragment.newInstance(args));
		Toolbar toolbar = (Toolbar) dialog.getView().findViewById(R.id.mrsw_widget_toolbar);
		// The post action is looked up among the toolbar's menu items.
		assertNotNull(toolbar.getMenu().findItem(R.id.mrsw_action_post));
	}

	@Test
	public void noteEditorOpensWithTheGivenText() {
		Bundle args = new Bundle();
		args.putString("inputText", "memo");
		NoteEditorDialogFragment dialog = Viewer.show(activity, NoteEditorDialogFragment.newInstance(args));
		assertEquals("memo", ((EditText) dialog.getView().findViewById(R.id.mrsw_edittext_input)).getText().toString());
	}

	@Test
	public void messageDialogShowsItsMessage() {
		Bundle args = new Bundle();
		args.putString("message", "sure?");
		args.putInt("positiveResourceId", R.string.mrsw_message_common_done);
		// The second argument is left null; the test reads the standard message view of the
		// AlertDialog that was built.
		MessageDialog dialog = Viewer.show(activity, MessageDialog.newInstance(args, null));
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		assertEquals("sure?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void playbackRateDialogStoresAutoPlay() {
		PlaybackRateDialog dialog = Viewer.show(activity, new PlaybackRateDialog());
		// The switch is looked up through the dialog's window rather than through getView.
		android.support.v7.widget.SwitchCompat autoPlay = (android.support.v7.widget.SwitchCompat) dialog.getDialog()
				.findViewById(R.id.mrsw_switch_dialog_speech_viewer_settings_auto_play);
		// Flipping the switch stores the setting at once, so the preference must equal the new
		// state, whichever state it started in.
		autoPlay.setChecked(!autoPlay.isChecked());
		assertEquals(autoPlay.isChecked(), manager.getViewerPreferences().isSpeechViewerAutoPlayEnabled());
	}

	@Test
	public void startupTutorialPagesThroughItsPanels() {
		Bundle args = new Bundle();
		args.putInt("type", 1);
		TutorialDialogFragment dialog = Viewer.show(activity, TutorialDialogFragment.newInstance(args));
		View view = dialog.getView();
		// The custom widget wraps the ViewPager, which getOverScrollView returns.
		ViewPager pager = (ViewPager) ((MrswOverScrollViewPager) view.findViewById(R.id.mrsw_view_viewpager)).getOverScrollView();
		// There is one position dot per panel, and type 1 is expected to give four of each.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((MrswPositionDot) view.findViewById(R.id.mrsw_position_dot)).getChildCount());
		// Next moves the tutorial forward one page; idling lets the change settle before the pager
		// and dots are checked.
		view.findViewById(R.id.mrsw_button_next).performClick();
		Viewer.idle();
		assertEquals(1, pager.getCurrentItem());
		// The dot at index 1, the current page, is checked.
		assertTrue(((android.widget.RadioButton) ((MrswPositionDot) view.findViewById(R.id.mrsw_position_dot)).getChildAt(1)).isChecked());
	}
}
