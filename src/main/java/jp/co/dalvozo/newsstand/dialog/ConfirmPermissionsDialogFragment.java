/*
 * Asks the user to agree to the app's permissions, with agree and quit buttons. Their taps go to a
 * listener supplied through setListener rather than through a base-class callback.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.ractive.newsstandhachimaruhero.R;

public class ConfirmPermissionsDialogFragment extends DialogFragment {
    public static String TAG = "ConfirmPermissionsDialogFragment";

    private ConfirmPermissionsListener listener;

    public ConfirmPermissionsDialogFragment() {
        // Set in the constructor, so the flag is in place before the framework applies it to the
        // dialog; back and outside taps then do not close it.
        setCancelable(false);
    }

    /**
     * The listener lives only in this field, so it must be non-null by the time either button is
     * tapped.
     */
    public void setListener(final ConfirmPermissionsListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_permissions_message)
                .setPositiveButton(R.string.confirm_permissions_agree, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onAgree(ConfirmPermissionsDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.confirm_permissions_quit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onQuit(ConfirmPermissionsDialogFragment.this);
                    }
                });
        return builder.create();
    }

    public interface ConfirmPermissionsListener {
        public void onAgree(ConfirmPermissionsDialogFragment dialog);
        public void onQuit(ConfirmPermissionsDialogFragment dialog);
    }
}
