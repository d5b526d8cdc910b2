/*
 * Base class for the library's dialog fragments. Its helpers fill argument Bundles and open
 * MessageDialog, ContainerDialogFragment or a progress dialog with this fragment as the target,
 * and it sizes the dialog window to the screen. Answers come back through DialogListener. onAttach
 * picks the target fragment as the listener, or else the host. onDestroyView hands dialogView to
 * that listener. showProgress and dismissProgress share the progressDialog field, so a dismiss
 * acts only on the dialog most recently shown.
 */
package jp.co.dalvozo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import jp.co.dalvozo.speech.engine.SpeechController;
import jp.co.dalvozo.common.support.DisplayUtils;
import jp.co.dalvozo.library.R;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "a";
    protected Toolbar toolbar;
    protected View dialogView;
    protected DialogListener listener;
    /**
     * A shared click handler that subclasses can attach to close or cancel buttons. Each click
     * dismisses this dialog.
     */
    protected final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    /**
     * Holds the last dialog shown by showProgress. A second showProgress call replaces the
     * reference, so only the newer dialog can be dismissed here.
     */
    private ProgressDialogFragment progressDialog;

    /**
     * Implemented by a target fragment or host activity. onDialogResult receives the child
     * dialog's own argument Bundle and the button code, so the "action" or "type" key tells the
     * caller which dialog answered.
     */
    public interface DialogListener {
        void onDestroyDialog(View view);

        void onDialogClosed(String tag);

        void onDialogResult(Bundle bundle, int which);
    }

    /**
     * This is a no-op until showProgress has run. Allowing state loss lets it run after the host
     * has saved its state.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Only ids 601, 611 and 612 add a "title". Any other id opens the container with just "type"
     * set.
     */
    protected void showTitleDialog(int id) {
        int titleId = 0;
        Bundle bundle = new Bundle();
        bundle.putInt("type", id);
        switch (id) {
            case 601:
                titleId = R.string.mrsw_speech_dialog_title_voice;
                bundle.putString("title", getString(R.string.mrsw_speech_dialog_title_voice));
                break;

            case 611:
                titleId = R.string.mrsw_composition_settings_item_direction;
                bundle.putString("title", getString(titleId));
                break;
            case 612:
                titleId = R.string.mrsw_composition_settings_item_color_type;
                bundle.putString("title", getString(titleId));
                break;
            default:
                break;
        }
        // Passing this as the target makes the container's results arrive at this fragment.
        ContainerDialogFragment.newInstanceWithTarget(bundle, this).show(getFragmentManager(), ContainerDialogFragment.TAG);
    }

    /**
     * Stores id under "action" so the listener can tell which confirmation was answered, for
     * example ConfirmDialog checks for 21. The caller's Bundle is changed in place.
     */
    protected void showActionDialog(int id, Bundle args) {
        args.putInt("action", id);
        int positiveResourceId = 0;
        switch (id) {
            // Discard confirmation: unlike the other cases it uses "keep" as the negative button,
            // so it shows the dialog itself and returns before the common tail.
            case 21:
                positiveResourceId = R.string.mrsw_action_discard;
                args.putString("message", getString(R.string.mrsw_message_confirm_discard));
                args.putInt("positiveResourceId", R.string.mrsw_action_discard);
                args.putInt("negativeResourceId", R.string.mrsw_action_keep);
                args.putBoolean("canceledOnTouchOutside", true);
                MessageDialog.newInstance(args, this).show(getFragmentManager(), MessageDialog.TAG);
                return;
            case 22:
                positiveResourceId = R.string.mrsw_action_download;
                // The title is formatted with the current speech language name taken from
                // SpeechController.
                args.putString("title", getString(R.string.mrsw_speech_hoya_title_format_dictionary, new Object[]{SpeechController.getLanguageName(getContext())}));
                args.putString("message", getString(R.string.mrsw_speech_hoya_message_dictionary_download_short));
                break;
            case 23:
                positiveResourceId = R.string.mrsw_action_delete;
                String title = getString(R.string.mrsw_speech_hoya_title_format_dictionary, new Object[]{SpeechController.getLanguageName(getContext())});
                args.putString("title", title);
                args.putString("message", getString(R.string.mrsw_speech_hoya_message_dictionary_delete));
                break;
            case 44:
                positiveResourceId = R.string.mrsw_tweet_settings_button_logout;
                args.putString("title", getString(R.string.mrsw_tweet_settings_button_logout));
                args.putString("message", getContext().getString(R.string.mrsw_tweet_settings_message_confirm_logout));
                break;
            case 222:
                positiveResourceId = R.string.mrsw_button_ok;
                args.putString("message", getString(R.string.mrsw_speech_hoya_message_warning_stop));
                break;
            case 501:
                positiveResourceId = R.string.mrsw_action_delete;
                String title2 = getString(R.string.mrsw_text_settings_item_font_settings);
                args.putString("title", title2);
                args.putString("message", getString(R.string.mrsw_font_settings_message_confirm_delete));
                break;
            case 502:
                positiveResourceId = R.string.mrsw_action_reset;
                args.putString("title", getString(R.string.mrsw_composition_settings_title_reset_advanced_settings));
                args.putString("message", getString(R.string.mrsw_composition_settings_message_reset_advanced_settings));
                break;
            // An unknown id shows the dialog with only the caller's keys plus "action". No buttons
            // are added unless the caller already put their resource ids.
            default:
                MessageDialog.newInstance(args, this).show(getFragmentManager(), MessageDialog.TAG);
                return;
        }
        // Common tail for the cases that break: the chosen positive label, a Cancel negative, and
        // cancel on outside touch.
        args.putInt("positiveResourceId", positiveResourceId);
        args.putInt("negativeResourceId", R.string.mrsw_button_cancel);
        args.putBoolean("canceledOnTouchOutside", true);
        MessageDialog.newInstance(args, this).show(getFragmentManager(), MessageDialog.TAG);
    }

    /**
     * Large screens are left untouched. Elsewhere the width is capped at the mrsw_dialog_max_width
     * dimension. Example: a 600px cap on a 1080px-wide display sets 600, but on a 540px display
     * the cap is not narrower than the screen, so -1 (MATCH_PARENT) fills the width.
     */
    protected void adjustDialogWidth(Dialog dialog) {
        if (!DisplayUtils.isLargeScreen(getContext())) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.mrsw_dialog_max_width);
            if (maxWidth >= DisplayUtils.getDisplaySize(getActivity()).x) {
                maxWidth = -1;
            }
            params.width = maxWidth;
            dialog.getWindow().setAttributes(params);
        }
    }

    // Width follows screen size and orientation; a positive height is capped at 80% of the screen height.
    protected void setDialogSize(Dialog dialog, int height) {
        // -2 is WRAP_CONTENT. It stays so whenever height is 0 or negative.
        int dialogHeight = -2;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        Point p = DisplayUtils.getDisplaySize(getActivity());
        // Examples: a large 1200x1920 portrait screen gives 960 (80%), and a large 1920x1200
        // landscape screen gives 1152 (60%). A normal portrait screen gives -1 (MATCH_PARENT), and
        // a normal 1920x1080 landscape screen gives 1536 (80%).
        int width = DisplayUtils.isLargeScreen(getContext()) ? p.x < p.y ? (int) (((float) p.x) * 0.8f) : (int) (((float) p.x) * 0.6f) : p.x < p.y ? -1 : (int) (((float) p.x) * 0.8f);
        params.width = width;
        if (height > 0) {
            // With p.y = 1000, a height of 500 is kept, while 900 or 800 becomes 800.
            dialogHeight = (height <= 0 || ((float) height) >= ((float) p.y) * 0.8f) ? (int) (((float) p.y) * 0.8f) : height;
        }
        params.height = dialogHeight;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Shows a single OK button and no negative one. It writes into the caller's Bundle.
     */
    protected void showOkDialog(Bundle args) {
        args.putInt("positiveResourceId", R.string.mrsw_button_ok);
        args.putBoolean("canceledOnTouchOutside", true);
        MessageDialog.newInstance(args, this).show(getFragmentManager(), MessageDialog.TAG);
    }

    /**
     * Sets a fixed line count from an integer resource, choosing the larger-screen value when
     * DisplayUtils reports a large screen.
     */
    protected void setMultilineLines(EditText editText) {
        int lines;
        if (DisplayUtils.isLargeScreen(getContext())) {
            lines = getResources().getInteger(R.integer.mrsw_multiline_max_large);
        } else {
            lines = getResources().getInteger(R.integer.mrsw_multiline_max);
        }
        editText.setLines(lines);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The target fragment takes priority as the listener. Otherwise the attached context
        // becomes the listener when the activity implements DialogListener. If neither does,
        // listener stays null, which is why callers check it.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof DialogListener) {
            this.listener = (DialogListener) targetFragment;
        } else if (getActivity() instanceof DialogListener) {
            this.listener = (DialogListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the listener can still use the view.
        if (listener != null) {
            listener.onDestroyDialog(dialogView);
        }
        super.onDestroyView();
    }

    protected void showProgress(final boolean cancelable) {
        // Posting to the UI thread lets background work call this. It needs getActivity() to be
        // non-null at call time.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putString("message", getString(R.string.mrsw_message_progress_processing));
                if (cancelable) {
                    // Only a cancelable progress dialog gets a Cancel button.
                    args.putInt("negativeResourceId", R.string.mrsw_button_cancel);
                }
                progressDialog = ProgressDialogFragment.newInstance(args);
                progressDialog.show(getFragmentManager(), ProgressDialogFragment.TAG);
            }
        });
    }

    protected void showActionById(int id) {
        // Uses a fresh Bundle, so the dialog carries only the keys showActionDialog adds.
        showActionDialog(id, new Bundle());
    }

    protected void fitDialog(Dialog dialog) {
        // A height of 0 keeps WRAP_CONTENT, so only the width is adjusted.
        setDialogSize(dialog, 0);
    }
}
