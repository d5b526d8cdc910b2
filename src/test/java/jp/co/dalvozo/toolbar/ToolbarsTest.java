/*
 * Opens content through Viewer.open before each test and keeps the LibraryManager it returns. Each
 * test builds a toolbar on the application context and clicks its buttons or moves its seek bars.
 * It then checks what lands in the shared AnnotationSession, in the manager's viewer preferences,
 * and in the toolbar listeners. The session is one instance, so each tool's stroke and colour are
 * read back under that tool's own number.
 */
package jp.co.dalvozo.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.dialog.Viewer;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.MrswServiceAudioController.PlaybackState;
import jp.co.dalvozo.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolbarsTest {
	private LibraryManager manager;

	@Before
	public void openContent() throws Exception {
		manager = Viewer.open("");
	}

	@Test
	public void penToolbarStoresStrokeAndColourAndReportsTrash() {
		// onToolSelected writes the tool number here; after the trash click it must be 1, the tool
		// whose settings are checked below.
		final int[] trashed = {0};
		PenToolbar toolbar = new PenToolbar(RuntimeEnvironment.getApplication());
		toolbar.open(true, new EditToolbar.EditToolbarListener() {
			public void onToolSelected(int tool) {
				trashed[0] = tool;
			}

			public void onStashed() {
			}

			public void onPaletteToggled() {
			}

			public void onDismissed() {
			}
		});
		// open makes the toolbar shown before any button is clicked.
		assertTrue(toolbar.isShown());
		toolbar.findViewById(R.id.mrsw_button_stroke_bold).performClick();
		toolbar.findViewById(R.id.mrsw_button_color_red).performClick();
		toolbar.findViewById(R.id.mrsw_button_trash).performClick();

		// The bold and red clicks store stroke level 2 and colour index 12 for tool 1.
		assertEquals(2, AnnotationSession.getInstance().getToolStrokeLevel(1));
		assertEquals(12, AnnotationSession.getInstance().getToolColorIndex(1));
		assertEquals(1, trashed[0]);
	}

	@Test
	public void highlighterAndNoteToolbarsKeepTheirColoursApart() {
		EditToolbar2 highlighter = new EditToolbar2(RuntimeEnvironment.getApplication());
		// A null listener: the colour clicks must store without one.
		highlighter.showWithListener(true, null);
		NoteToolbar note = new NoteToolbar(RuntimeEnvironment.getApplication());
		note.showWithListener(true, null);
		highlighter.findViewById(R.id.mrsw_button_color_green).performClick();
		note.findViewById(R.id.mrsw_button_color_purple).performClick();

		// Tools 3 and 2 keep separate values; with one shared slot the later purple click would
		// show in both checks.
		assertEquals(3, AnnotationSession.getInstance().getToolColorIndex(3));
		assertEquals(6, AnnotationSession.getInstance().getToolColorIndex(2));
	}

	@Test
	public void audioToolbarStoresThePlaybackRate() {
		final float[] reported = {0};
		AudioToolbar toolbar = new AudioToolbar(RuntimeEnvironment.getApplication());
		toolbar.showWithListener(true, new AudioToolbar.AudioToolbarListener() {
			public void onSkipBack() {
			}

			public void onRateChanged(float rate) {
				reported[0] = rate;
			}

			public void onPlay(int startMillis) {
			}

			public void onSeek(int positionMillis, PlaybackState state) {
			}

			public void onRepeatChanged(boolean repeat) {
			}

			public void onPause() {
			}

			public void onStop() {
			}
		});
		// The state intent gives the toolbar its rate range of 0.5 to 2.0 and a duration of 60000
		// ms before any seek bar is touched.
		Intent state = new Intent();
		state.putExtra("extra.STATE", PlaybackState.Paused);
		state.putExtra("extra.MIN_PLAYBACK_RATE", 0.5f);
		state.putExtra("extra.MAX_PLAYBACK_RATE", 2.0f);
		state.putExtra("extra.DURATION", 60000);
		toolbar.setStateSoundController(state);

		SeekBar rate = (SeekBar) toolbar.findViewById(R.id.mrsw_seekbar_playback_rate);
		rate.setProgress(rate.getMax());
		// setProgress alone does not finish a drag, so onStopTrackingTouch is called by hand, as a
		// drag's end would call it.
		shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);

		// Maximum progress maps to the top of the range, 2.0, which is both stored in the
		// preferences and reported to the listener.
		assertEquals(2.0f, manager.getViewerPreferences().getAudioPlaybackRate(), 0.001f);
		assertEquals(2.0f, reported[0], 0.001f);
		// A 60000 ms duration gives the position bar a maximum of 60, one step per second.
		assertEquals(60, ((SeekBar) toolbar.findViewById(R.id.mrsw_seekbar_play_position)).getMax());
	}
}
