/*
 * Speech viewer settings dialog. Moving the seek bar shows the chosen playback rate live in a text
 * view. The rate is applied to SpeechController and saved through LibraryManager only when the
 * user releases the bar. A switch saves the auto-play preference immediately. Rates map to seek
 * bar progress in tenths above offset, and offset is recomputed each time the dialog is created.
 */
package jp.co.dalvozo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import jp.co.dalvozo.speech.engine.SpeechController;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

public class PlaybackRateDialog extends DialogFragment {
    private PlaybackRateListener listener = null;
    private View dialogView = null;
    // Seek bar progress counts tenths of the rate above this offset.
    private int offset = 10;

    public interface PlaybackRateListener {
    }

    /**
     * Example: with offset 10, progress 5 gives (10 + 5) / 10 = 1.5.
     */
    private float progressToRate(int progress) {
        return ((float) (this.offset + progress)) / 10.0f;
    }

    private void showPlaybackRate(float rate) {
        View view = this.dialogView.findViewById(R.id.mrsw_text_dialog_speech_viewer_settings_playback_rate);
        if (view instanceof TextView) {
            ((TextView) view).setText(getString(R.string.mrsw_speech_common_message_format_playback_rate, new Object[]{Float.valueOf(rate)}));
        }
    }

    /**
     * Inverse of progressToRate, rounded to tenths: rate 1.5 gives round(15.0) - 10 = 5. A rate
     * below offset/10 gives negative progress, which SeekBar clamps to 0.
     */
    private int rateToProgress(float rate) {
        return Math.round(10.0f * rate) - this.offset;
    }

    public void setListener(PlaybackRateListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LibraryManager lManager = LibraryManager.getInstance();
        this.dialogView = View.inflate(getContext(), R.layout.mrsw_dialog_speech_viewer_settings, null);
        // A stored rate of zero or less falls back to 1.0.
        float initialRate = lManager.getViewerPreferences().getSpeechPlaybackRate() > 0.0f ? lManager.getViewerPreferences().getSpeechPlaybackRate() : 1.0f;
        // offset must be set here, before any rateToProgress or progressToRate call below.
        // Example: a getPitch() of 0.5 gives offset 5.
        this.offset = Math.round((float) SpeechController.getPitch() * 10.0f);
        showPlaybackRate(initialRate);
        View view = this.dialogView.findViewById(R.id.mrsw_seekbar_playback_rate);
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            float volume = (float) SpeechController.getVolume();
            // The bar's maximum is SpeechController.getVolume() converted like a rate. For
            // example, 3.0 with offset 10 gives a maximum of 20.
            seekBar.setMax(rateToProgress(volume));
            seekBar.setProgress(rateToProgress(initialRate));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label changes while dragging. The engine and preferences are
                    // updated in onStopTrackingTouch.
                    float rate = progressToRate(progress);
                    showPlaybackRate(rate);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SpeechController.isSpeaking();
                    LibraryManager manager = LibraryManager.getInstance();
                    // Reads the final position once and applies the same rate to the speech engine
                    // and to the saved preferences.
                    float rate = progressToRate(seekBar.getProgress());
                    SpeechController.setSpeechRate(rate);
                    manager.setSpeechPlaybackRate(rate);
                }
            });
        }
        view = this.dialogView.findViewById(R.id.mrsw_switch_dialog_speech_viewer_settings_auto_play);
        if (view instanceof SwitchCompat) {
            SwitchCompat switchCompat = (SwitchCompat) view;
            switchCompat.setChecked(lManager.getViewerPreferences().isSpeechViewerAutoPlayEnabled());
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved on every toggle, with no confirmation step.
                    LibraryManager.getInstance().setSpeechViewerAutoPlayEnabled(isChecked);
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null click listener on Close lets AlertDialog simply dismiss.
        builder.setTitle(R.string.mrsw_drawer_item_viewer_settings).setView(this.dialogView).setPositiveButton(R.string.mrsw_button_close, null);
        return builder.create();
    }
}
