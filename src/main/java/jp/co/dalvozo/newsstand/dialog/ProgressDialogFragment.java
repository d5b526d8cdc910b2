/*
 * Shows a progress dialog whose style and buttons depend on an int dialog type, read from the
 * arguments in onCreate together with the title and message. Callers that hold the fragment push
 * progress through setMaxProgress and updateProgress. The dismiss is reported to the base-class
 * listener with the original arguments.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.ractive.newsstandhachimaruhero.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    private ProgressDialog progressDialog = null;

    public ProgressDialogFragment() {

    }

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Does nothing until onCreateDialog has made the progress dialog; the same holds for
     * updateProgress.
     */
    public void setMaxProgress(int numberOfIterations) {
        if (this.progressDialog != null) {
            this.progressDialog.setMax(numberOfIterations);
        }
    }

    public void updateProgress(int value) {
        if (this.progressDialog != null) {
            this.progressDialog.setProgress(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must already be set, as newInstance does; these reads run before
        // onCreateDialog uses the fields.
        dialogType = getArguments().getInt("dialogType");
        title = getArguments().getString("title");
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());

        switch (dialogType) {
            case 21:  // 中断可能なダイアログを表示
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                // Type 21 shows a horizontal bar on a 0 to 100 scale starting at 0. Its suspend
                // button cancels downloads and closes the dialog.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_suspend), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppApplication.getStateHolder().cancelDownloads();
                        dialog.dismiss();
                    }
                });
                progressDialog.setMax(100);
                progressDialog.setProgress(0);

                // In type 21, back does the same as the suspend button and returns true, so the
                // key goes no further.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                AppApplication.getStateHolder().cancelDownloads();
                                dialog.dismiss();
                                return true;
                        }
                        return false;
                    }
                });
                break;
            case 22:
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                // Type 22 shows an indeterminate spinner with the same suspend button.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_suspend), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppApplication.getStateHolder().cancelDownloads();
                        dialog.dismiss();
                    }
                });

                // Unlike type 21, back here cancels downloads but leaves the dialog open; it still
                // consumes the key.
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                AppApplication.getStateHolder().cancelDownloads();
                                return true;
                        }
                        return false;
                    }
                });
                break;
            case 23:
                // Type 23 sets only the message, with the default style and no button. Any other
                // type gets a bare dialog.
                progressDialog.setMessage(message);
                break;
        }

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // The fragment's own flag is cleared too, since DialogFragment later copies that flag onto
        // the dialog and would otherwise turn cancel back on.
        setCancelable(false);

        return progressDialog;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener hears of every dismiss, whether it comes from the suspend button or from
        // code.
        if (callback != null) {
            callback.onDismiss2(this, getArguments());
        }
        super.onDismiss(dialog);
    }
}
