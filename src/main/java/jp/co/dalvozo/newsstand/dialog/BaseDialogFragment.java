/*
 * Holds the state shared by the app's dialog fragments: a listener for button, cancel and dismiss
 * events, plus the type, title, message and toolbar that subclasses fill in.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final String TAG = "a";

    public interface BaseDialogListener {
        public void onButtonClick(BaseDialogFragment dialog, Bundle arguments, int buttonType);
        public void onCancel2(BaseDialogFragment dialog, Bundle arguments);
        public void onDismiss2(BaseDialogFragment dialog, Bundle arguments);
    }

    protected BaseDialogListener callback = null;
    protected int dialogType = 0;
    protected String title = null;
    protected String message = null;
    protected Toolbar toolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A target fragment wins over the activity. If one is set but does not implement the
        // listener, callback stays null even when the activity does implement it.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            if (fragment instanceof BaseDialogListener) {
                callback = (BaseDialogListener)fragment;
            }
        } else if (context instanceof Activity) {
            if (context instanceof BaseDialogListener) {
                callback = (BaseDialogListener) context;
            }
        }
    }
}
