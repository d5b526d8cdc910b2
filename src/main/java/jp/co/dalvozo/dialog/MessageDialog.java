/*
 * Builds an AlertDialog entirely from its argument Bundle, using the keys the BaseDialogFragment
 * helpers fill: title, message, button resource ids and canceledOnTouchOutside. Either button
 * forwards the whole argument Bundle and the button code to the listener's onDialogResult.
 * Cancelling by back press or outside touch calls onDialogClosed with TAG instead.
 */
package jp.co.dalvozo.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import jp.co.dalvozo.library.R;

public class MessageDialog extends BaseDialogFragment {
    public static final String TAG = "c";

    /**
     * Both button listeners forward the same Bundle. Only the which code (BUTTON_POSITIVE -1,
     * BUTTON_NEGATIVE -2) tells them apart, and both rely on onAttach having found a listener.
     */
    class PositiveButtonListener implements DialogInterface.OnClickListener {
        PositiveButtonListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageDialog.this.listener.onDialogResult(MessageDialog.this.getArguments(), which);
        }
    }

    class NegativeButtonListener implements DialogInterface.OnClickListener {
        NegativeButtonListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            MessageDialog.this.listener.onDialogResult(MessageDialog.this.getArguments(), which);
        }
    }

    public static MessageDialog newInstance(Bundle bundle, Fragment target) {
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        // The target fragment is what BaseDialogFragment.onAttach resolves as the listener. The
        // request code is unused here, so 0 is passed.
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.listener != null) {
            this.listener.onDialogClosed(TAG);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is DialogFragment.STYLE_NO_TITLE.
        setStyle(1, R.style.Mrsw_DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing or empty title or message is simply left out of the dialog.
        String title = getArguments().getString("title", "");
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String message = getArguments().getString("message", "");
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // A resource id of 0 means no button of that kind is added.
        int positiveResourceId = getArguments().getInt("positiveResourceId", 0);
        if (positiveResourceId != 0) {
            builder.setPositiveButton(positiveResourceId, new PositiveButtonListener());
        }
        int negativeResourceId = getArguments().getInt("negativeResourceId", 0);
        if (negativeResourceId != 0) {
            builder.setNegativeButton(negativeResourceId, new NegativeButtonListener());
        }
        Dialog dialog = builder.create();
        // Defaults to false when the key is absent. The helpers in BaseDialogFragment set it to
        // true.
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("canceledOnTouchOutside", false));
        return dialog;
    }
}
