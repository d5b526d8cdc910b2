/*
 * Runs the speech settings panel: a voice row, a playback-rate seek bar, a text highlight switch
 * and a speech dictionary button, all backed by SpeechController and LibraryManager. The seek bar
 * uses a logarithmic scale shifted so that progress 0 is the lowest rate. The values from
 * getPitch() and getVolume() serve as the lowest and highest rate and also label the bar's ends.
 * Dragging only updates the rate label; releasing the bar commits the rate. Voice and dictionary
 * actions go to ViewerSettingsDialog.
 */
package jp.co.dalvozo.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.speech.engine.SpeechController;

public class SpeechSettingsFragment extends Fragment {
	protected static final String TAG = "s";

	private TextView voiceText = null;
	private TextView playbackRateText = null;
	SwitchCompat highlightSwitch = null;
	private Button dictionaryButton;
	/**
	 * Absolute log-scale position of the lowest rate; subtracting it makes progress 0 map to that
	 * rate.
	 */
	private int rateOffset = 0;
	/**
	 * Progress values of 0.9, 1.0 and 1.1, used to snap drags near the default rate.
	 */
	private int lowerRateIndex = 0;
	private int defaultRateIndex = 0;
	private int upperRateIndex = 0;

	// seek bar progress maps to the playback rate on a logarithmic scale
	private float progressToRate(int progress) {
		// Inverse of rateToProgress, rounded to one decimal. Example with rateOffset 70: progress
		// 30 gives 10^1 = 10, so 1.0. Progress 25 to 27 give 10^0.95 to 10^0.97, which all round
		// to 9, so 0.9.
		return (float) Math.round(Math.pow(10, (progress + rateOffset) / 100.0)) / 10.0F;
	}

	private int rateToProgress(float rate) {
		// Example: rate 0.5 gives round(log10(5) * 100) = 70, so with rateOffset 70 it maps to 0,
		// and rate 1.0 maps to 100 - 70 = 30.
		return (int) Math.round(Math.log10((double) rate * 10.0) * 100.0) - rateOffset;
	}

	public SpeechSettingsFragment() {
	}

	public static SpeechSettingsFragment newInstance() {
		SpeechSettingsFragment fragment = new SpeechSettingsFragment();
		return fragment;
	}

	/**
	 * Always refreshes the label; only a true updatePreference pushes the rate to the engine and
	 * LibraryManager.
	 */
	private void setPlaybackRate(int progress, boolean updatePreference) {
		float rate = progressToRate(progress);
		if (updatePreference == true) {
			SpeechController.setSpeechRate(rate);
			LibraryManager.getInstance().setSpeechPlaybackRate(rate);
		}
		String value = getResources().getString(R.string.mrsw_speech_common_message_format_playback_rate, rate);
		playbackRateText.setText(value);
	}

	/**
	 * Shows the first voice name when the session does not allow changing the speaker or fewer
	 * than two voices exist; otherwise shows the name at the engine's current speaker index.
	 */
	protected void updateVoiceName() {
		ArrayList<String> voiceList = SpeechController.getSpeakerGenderNames(getContext());
		if (voiceList != null) {
			if ((LibraryManager.getInstance().getBookSession().getOptions().isChangeableSpeaker() == false) || (voiceList.size() < 2)) {
				voiceText.setText(voiceList.get(0));
			} else {
				int index = SpeechController.getSpeaker();
				voiceText.setText(voiceList.get(index));
			}
		}
	}

	/**
	 * Does nothing unless speech is enabled. Otherwise the label follows the engine state: go to
	 * settings for a legacy language, download with an icon when voice data is missing, delete
	 * with an icon when it is present.
	 */
	protected void updateDictionaryButton() {
		final LibraryManager libraryManager = LibraryManager.getInstance();
		if (libraryManager.isSpeechEnabled() == true) {
			if (SpeechController.isLegacyLanguage() == true) {
				dictionaryButton.setText(R.string.mrsw_speech_dictionary_go_to_settings);
			} else if (SpeechController.isVoiceDataReady(getContext()) == false) {
				dictionaryButton.setText(R.string.mrsw_speech_dictionary_download);
				Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_ic_download);
				ColorHelper.tintPrimary(getContext(), drawable);
				dictionaryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			} else {
				dictionaryButton.setText(R.string.mrsw_speech_dictionary_delete);
				Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_ic_delete);
				ColorHelper.tintPrimary(getContext(), drawable);
				dictionaryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			}
			dictionaryButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mrsw_colorPrimary));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mrsw_dialog_speech_settings, container, false);
		TextView playbackRateMin = (TextView) rootView.findViewById(R.id.mrsw_text_dialog_speech_settings_playback_rate_min);
		// These end labels print, with one decimal, the same getPitch() and getVolume() values
		// that onViewCreated takes as the rate bounds.
		playbackRateMin.setText(String.format("%.1f", SpeechController.getPitch()));
		TextView playbackRateMax = (TextView) rootView.findViewById(R.id.mrsw_text_dialog_speech_settings_playback_rate_max);
		playbackRateMax.setText(String.format("%.1f", SpeechController.getVolume()));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final LibraryManager libraryManager = LibraryManager.getInstance();
		voiceText = (TextView) view.findViewById(R.id.mrsw_text_voice);
		if (SpeechController.isLegacyLanguage() == true) {
			view.findViewById(R.id.mrsw_layout_voice).setVisibility(View.GONE);
			view.findViewById(R.id.mrsw_divider_voice).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.mrsw_layout_voice).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getParentFragment() instanceof ViewerSettingsDialog) {
						((ViewerSettingsDialog) getParentFragment()).showTitleDialog(601);
					}
				}
			});
			updateVoiceName();
		}
		playbackRateText = (TextView) view.findViewById(R.id.mrsw_text_dialog_speech_settings_playback_rate);
		float playbackRate = (float) SpeechController.getSpeechRate();
		float minRate = (float) SpeechController.getPitch();
		float maxRate = (float) SpeechController.getVolume();
		// Reset first so rateToProgress(minRate) is measured from zero; a value left from an
		// earlier view creation would shift every index.
		rateOffset = 0;
		rateOffset = rateToProgress(minRate);
		lowerRateIndex = rateToProgress(0.9F);
		defaultRateIndex = rateToProgress(1.0F);
		upperRateIndex = rateToProgress(1.1F);
		// A positive saved rate wins over the engine's rate and is pushed to the engine; zero or
		// less keeps the engine rate.
		if (libraryManager.getViewerPreferences().getSpeechPlaybackRate() > 0.0) {
			playbackRate = libraryManager.getViewerPreferences().getSpeechPlaybackRate();
			SpeechController.setSpeechRate(playbackRate);
		}
		setPlaybackRate(rateToProgress(playbackRate), false);
		SeekBar seekBarPlaybackRate = (SeekBar) view.findViewById(R.id.mrsw_seekbar_playback_rate);
		// Example: with lowest rate 0.5 and highest 2.0, max is round(log10(20) * 100) - 70 = 60.
		seekBarPlaybackRate.setMax(rateToProgress(maxRate));
		seekBarPlaybackRate.setProgress(rateToProgress(playbackRate));
		seekBarPlaybackRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The snapping setProgress call re-enters this method with fromUser false, which
				// this check ignores. Example with rateOffset 70: 0.9 and 1.1 give indices 25 and
				// 34, so any drag from 25 to 34 lands on 30, which is 1.0.
				if (fromUser == true) {
					// snap to the default rate when close to it
					if ((lowerRateIndex <= progress) && (progress <= upperRateIndex)) {
						progress = defaultRateIndex;
						seekBar.setProgress(progress);
					}
					setPlaybackRate(progress, false);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Commits on release, after any snap, so the engine and preferences get one update
				// per drag.
				setPlaybackRate(seekBar.getProgress(), true);
			}
		});
		// The highlight row shows only when the session's isChangeableVolume() option is true;
		// otherwise highlightSwitch stays null, which the row click checks for.
		if (libraryManager.getBookSession().getOptions().isChangeableVolume() == true) {
			highlightSwitch = (SwitchCompat) view.findViewById(R.id.mrsw_switch_highlight_text);
			highlightSwitch.setChecked(libraryManager.getViewerPreferences().isSpeechHighlightEnabled());
			highlightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					LibraryManager.getInstance().setSpeechHighlightEnabled(isChecked);
				}
			});
			view.findViewById(R.id.mrsw_layout_expand_display_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (highlightSwitch != null) {
						highlightSwitch.toggle();
					}
				}
			});
		} else {
			view.findViewById(R.id.mrsw_layout_expand_display_text).setVisibility(View.GONE);
		}
		dictionaryButton = (Button) view.findViewById(R.id.mrsw_button_speech_dictionary);
		dictionaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Looks up the dialog by tag in the activity's fragment manager. Legacy languages
				// get sendPresetAction; otherwise action 22 when voice data is missing and 23 when
				// present, matching the download and delete labels.
				Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(ViewerSettingsDialog.TAG);
				if (fragment instanceof ViewerSettingsDialog) {
					if (SpeechController.isLegacyLanguage() == true) {
						((ViewerSettingsDialog) fragment).sendPresetAction();
					} else {
						int actionId;
						if (SpeechController.isVoiceDataReady(getContext()) == false) {
							actionId = 22;
						} else {
							actionId = 23;
						}
						((ViewerSettingsDialog) fragment).showActionById(actionId);
					}
				}
			}
		});
		updateDictionaryButton();
	}
}
