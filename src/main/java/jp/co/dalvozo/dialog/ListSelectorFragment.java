/*
 * Lists the available speaker voices as radio buttons whose view ids equal their list index, so a
 * checked id is also the speaker index passed to SpeechController. A pick different from the
 * current speaker is saved at once when speech is idle. While speaking or paused, the pick is
 * instead handed to the parent ContainerDialogFragment after a 200 ms post, as action dialog 222
 * with the index under "index".
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.speech.engine.SpeechController;

public class ListSelectorFragment extends Fragment {
	public static final String TAG = "r";

	private RadioGroup radioGroup;

	public ListSelectorFragment() {
	}

	public static ListSelectorFragment newInstance() {
		ListSelectorFragment fragment = new ListSelectorFragment();

		return fragment;
	}

	/**
	 * Applies the speaker to the engine, then stores it through LibraryManager.
	 */
	protected void saveSelection(int selectedId) {
		SpeechController.setSpeaker(selectedId);
		LibraryManager.getInstance().setSpeechSpeaker(selectedId);
	}

	/**
	 * Rechecks the button whose id equals the engine's current speaker; since that id equals
	 * getSpeaker(), the listener makes no save.
	 */
	protected void restoreSelection() {
		radioGroup.check(SpeechController.getSpeaker());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mrsw_dialog_common_selector, container, false);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.mrsw_radiogroup);
		int currentVoice = SpeechController.getSpeaker();
		ArrayList<String> voiceList = SpeechController.getSpeakerGenderNames(getContext());
		if (voiceList != null) {
			for (int i = 0; i < voiceList.size(); i++) {
				RadioButton radioButton = new RadioButton(getContext());
				radioButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				radioButton.setText(voiceList.get(i));
				// Example: the third name gets id 2, matching speaker index 2.
				radioButton.setId(i);
				// Checked before the listener exists, so the initial state triggers no save.
				if (i == currentVoice) {
					radioButton.setChecked(true);
				}
				radioGroup.addView(radioButton);
			}
		}
		radioGroup.invalidate();
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId) {
				RadioButton button = (RadioButton) group.findViewById(checkedId);
				if (button.isChecked() == true) {
					// Re-picking the current speaker does nothing.
					if (checkedId != SpeechController.getSpeaker()) {
						// while speech is active, let the parent dialog confirm the change
						if (SpeechController.isSpeaking() || SpeechController.isPaused()) {
							group.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Without a ContainerDialogFragment parent, the posted
									// runnable does nothing and the pick is not saved.
									if (getParentFragment() instanceof ContainerDialogFragment) {
										Bundle args = new Bundle();
										args.putInt("index", checkedId);
										((ContainerDialogFragment) getParentFragment()).showActionDialog(222, args);
									}
								}
							}, 200);
						} else {
							saveSelection(checkedId);
						}
					}
				}
			}
		});
		return rootView;
	}
}
