/*
 * Confirmation dialog that closes only when the text in editText equals expectedText. Otherwise it
 * opens the action-21 discard dialog with itself as the target. Because it is its own
 * DialogListener, a positive answer there reaches onDialogResult and closes it as well. Closing
 * reports TAG to this dialog's own listener before dismissing.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

public class ConfirmDialog extends BaseDialogFragment implements BaseDialogFragment.DialogListener {
    private static final String TAG = "b";
    protected AppCompatEditText editText;
    protected String expectedText = "";

    protected void checkAndConfirm() {
        if (this.editText.getText().toString().equals(this.expectedText)) {
            closeWithResult();
            return;
        }
        showActionById(21);
    }

    protected void closeWithResult() {
        if (this.listener != null) {
            this.listener.onDialogClosed(TAG);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onDialogResult(Bundle args, int resultCode) {
        // -1 is DialogInterface.BUTTON_POSITIVE. Negative answers and other actions leave the
        // dialog open.
        if (resultCode == -1) {
            switch (args.getInt("action", 0)) {
                case 21:
                    closeWithResult();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onDestroyDialog(View view) {
    }

    @Override
    public void onDialogClosed(String tag) {
    }
}
