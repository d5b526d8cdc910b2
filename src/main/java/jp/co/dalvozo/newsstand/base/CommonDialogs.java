/*
 * Gives fragments no-op dialog callbacks and static helpers that open an AlertDialogFragment aimed
 * back at a target fragment. Each helper packs a Bundle with a dialogType code, a message and an
 * optional title or requestCode, then creates the dialog with the target set. It shows the dialog
 * through the target's own FragmentManager under the shared tag "CommonDialogMessage". The ById
 * variants first resolve the string resource through the target, so the target must be attached.
 */
package jp.co.dalvozo.newsstand.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.dalvozo.newsstand.dialog.AlertDialogFragment;
import jp.co.dalvozo.newsstand.dialog.BaseDialogFragment;
import jp.co.dalvozo.newsstand.dialog.BaseDialogFragment.BaseDialogListener;

public abstract class CommonDialogs extends Fragment implements BaseDialogListener {
    /**
     * Left empty so that subclasses override only the listener callbacks they need.
     */
    @Override
    public void onButtonClick(BaseDialogFragment dialog, Bundle arguments,
            int which) {}

    @Override
    public void onDismiss2(BaseDialogFragment dialog, Bundle arguments) {}

    @Override
    public void onCancel2(BaseDialogFragment dialog, Bundle arguments) {}

    public static void showMessageDialogById(int messageId, Fragment targetFragment) {
        showMessageDialog(targetFragment.getString(messageId), targetFragment);
    }

    public static void showMessageDialog(String message, Fragment targetFragment) {
        Bundle args = new Bundle();
        // 11: message dialog
        args.putInt("dialogType", 11);
        args.putString("message", message);

        AlertDialogFragment fragment = AlertDialogFragment
                .newInstanceWithTarget(args, targetFragment);
        fragment.show(targetFragment.getFragmentManager(), "CommonDialogMessage");
    }

    /**
     * Works like showMessageDialog but also stores a title and a requestCode in the dialog
     * arguments.
     */
    public static void showTitledMessageDialog(String title, String message, int requestCode, Fragment targetFragment) {
        Bundle args = new Bundle();
        args.putInt("dialogType", 11);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("requestCode", requestCode);

        AlertDialogFragment fragment = AlertDialogFragment
                .newInstanceWithTarget(args, targetFragment);
        fragment.show(targetFragment.getFragmentManager(), "CommonDialogMessage");
    }

    public static void showAlertDialogById(int messageId, Fragment targetFragment) {
        showAlertDialog(targetFragment.getString(messageId), targetFragment);
    }

    /**
     * Builds the same arguments as showMessageDialog; only the dialogType code differs.
     */
    public static void showAlertDialog(String message, Fragment targetFragment) {
        Bundle args = new Bundle();
        // 12: alert dialog
        args.putInt("dialogType", 12);
        args.putString("message", message);

        AlertDialogFragment fragment = AlertDialogFragment
                .newInstanceWithTarget(args, targetFragment);
        fragment.show(targetFragment.getFragmentManager(), "CommonDialogMessage");
    }
}
