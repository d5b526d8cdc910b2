/*
 * Builds a plain alert dialog from its arguments bundle: an int dialog type, optional title and
 * message strings, and optional string resource IDs for the button labels. Button taps and cancels
 * go to the listener that the base class resolves on attach. Each time, the same arguments bundle
 * is passed along so the receiver can tell dialogs apart.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

public class AlertDialogFragment extends BaseDialogFragment {
    public AlertDialogFragment() {

    }

    public static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Setting the target fragment makes that fragment, rather than the activity, the callback
     * chosen in BaseDialogFragment.onAttach; the request code is fixed at 0.
     */
    public static AlertDialogFragment newInstanceWithTarget(Bundle args, final Fragment fragment) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is told before the framework handles the cancel.
        if (callback != null) {
            callback.onCancel2(this, getArguments());
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (getArguments() != null) {
            dialogType = getArguments().getInt("dialogType");
            // Title and message replace the fields only when non-empty. Otherwise the fields keep
            // their current values, which are null on a fresh instance.
            if (!TextUtils.isEmpty(getArguments().getString("title", null))) {
                title = getArguments().getString("title");
            }

            if (!TextUtils.isEmpty(getArguments().getString("message", null))) {
                message = getArguments().getString("message");
            }
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        // Missing label IDs fall back to the platform's yes and no strings.
        int positiveButtonResourceId = getArguments().getInt("positiveButtonTextId", android.R.string.yes);
        int negativeButtonResourceId = getArguments().getInt("negativeButtonTextId", android.R.string.no);
        // Type 11 gives one positive button, and type 12 gives positive and negative buttons; any
        // other type builds a dialog with no buttons. Each button passes the platform's which
        // value through unchanged as the button type.
        switch (dialogType) {
            case 11:
                builder.setPositiveButton(positiveButtonResourceId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onButtonClick(AlertDialogFragment.this, getArguments(), which);
                        }
                    }
                });

                break;
            case 12:
                builder.setPositiveButton(positiveButtonResourceId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onButtonClick(AlertDialogFragment.this, getArguments(), which);
                        }
                    }
                });

                builder.setNegativeButton(negativeButtonResourceId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onButtonClick(AlertDialogFragment.this, getArguments(), which);
                        }
                    }
                });

                break;
            default:
                break;
        }

        AlertDialog dialog = builder.create();

        // Back and outside taps are switched off on the dialog object itself.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
