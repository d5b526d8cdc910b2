/*
 * Runs the text settings panel: a seek bar for character size, a label naming the current color
 * type, and links to font settings, the composition color type dialog and advanced settings. The
 * size is committed to LibraryManager only when the user releases the bar. The advanced settings
 * layout is hidden when the book session's config is not enabled.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;

public class TextSettingsFragment extends Fragment {
	protected static final String TAG = "t";

	public TextSettingsFragment() {
		;
	}

	public static TextSettingsFragment newInstance() {
		TextSettingsFragment fragment = new TextSettingsFragment();

		return fragment;
	}

	/**
	 * Assigned in onViewCreated; updateColorTypeText needs it, so that method can run only after
	 * the view exists.
	 */
	private TextView colorTypeText = null;

	/**
	 * Reloads the color type name from the viewer preferences, so the label can be refreshed after
	 * the type changes elsewhere.
	 */
	protected void updateColorTypeText() {
		LibraryManager libraryManager = LibraryManager.getInstance();
		colorTypeText.setText(libraryManager.getViewerPreferences().getCompositionColorTypeName(getContext()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mrsw_dialog_text_settings, container, false);
		if (LibraryManager.getInstance().getBookSession().getConfig().isEnabled() == false) {
			rootView.findViewById(R.id.mrsw_layout_advanced_settings).setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final LibraryManager libraryManager = LibraryManager.getInstance();
		final SeekBar font_seek = (SeekBar) view.findViewById(R.id.mrsw_seekbar_font_size);
		// progress 0..10 maps to char size 6..16, the default 16 included
		font_seek.setMax(10);
		// Example: char size 10 gives progress 4. SeekBar clamps out-of-range values, so sizes
		// above 16 show as 10.
		font_seek.setProgress(libraryManager.getViewerPreferences().getCharSize() - 6);
		// No live updates while dragging; only onStopTrackingTouch writes the size.
		font_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				LibraryManager libraryManager = LibraryManager.getInstance();
				// Example: progress 4 stores size 10, and the full bar gives 16.
				libraryManager.setCharSize(6 + font_seek.getProgress());
			}
		});
		view.findViewById(R.id.mrsw_text_font_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Looks up ViewerSettingsDialog by tag in the activity's fragment manager; if it
				// is absent, the tap does nothing.
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if ((fragment != null) && (fragment instanceof ViewerSettingsDialog)) {
					((ViewerSettingsDialog) fragment).showFontSettings();
				}
			}
		});
		view.findViewById(R.id.mrsw_layout_color_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Unlike the other two links, this one goes through the parent fragment and asks
				// it for title dialog 612.
				if (getParentFragment() instanceof ViewerSettingsDialog) {
					((ViewerSettingsDialog) getParentFragment()).showTitleDialog(612);
				}
			}
		});
		colorTypeText = (TextView) view.findViewById(R.id.mrsw_text_color_type);
		colorTypeText.setText(libraryManager.getViewerPreferences().getCompositionColorTypeName(getContext()));
		view.findViewById(R.id.mrsw_text_advanced_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same lookup by tag as the font settings link.
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if ((fragment != null) && (fragment instanceof ViewerSettingsDialog)) {
					((ViewerSettingsDialog) fragment).showAdvancedSettings();
				}
			}
		});
	}
}
