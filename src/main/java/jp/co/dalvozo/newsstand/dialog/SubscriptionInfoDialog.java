/*
 * Purchase dialog showing subscription information: it inflates the shared action-bar layout, sets
 * dialog type 32 and a fixed title string, and starts the inherited step flow at step 0 once the
 * view exists.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.ractive.newsstandhachimaruhero.R;

public class SubscriptionInfoDialog extends PurchaseDialogFragment {

    public static SubscriptionInfoDialog newInstance(Bundle args) {
        SubscriptionInfoDialog dialog = new SubscriptionInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Removes the window title so the layout's toolbar carries the title instead.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The superclass view is not used; this layout replaces it, and toolbar, type and title
        // are set here, before onViewCreated calls showStep.
        View view = inflater.inflate(R.layout.dialog_with_actionbar, container, false);
        this.toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        this.dialogType = 32;
        this.title = getString(R.string.subscription_info_title);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.showStep(0);
    }
}
