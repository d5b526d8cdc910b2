/*
 * Purchase dialog for a single issue. It inflates the shared action-bar layout, sets dialog type
 * 31 and takes its title from the issue that BookLibrary finds for the "issueId" argument. Once
 * the view exists it starts the inherited step flow at step 0.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public class IssueDialog extends PurchaseDialogFragment {

    /**
     * onCreateView reads getArguments directly, so the bundle passed here must be non-null and
     * carry "issueId".
     */
    public static IssueDialog newInstance(Bundle args) {
        IssueDialog dialog = new IssueDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // The view returned by the superclass is not used; this layout replaces it.
       super.onCreateView(inflater, container, savedInstanceState);
       View view = inflater.inflate(R.layout.dialog_with_actionbar, container, false);
       this.toolbar = (Toolbar)view.findViewById(R.id.toolbar);
       this.dialogType = 31;

        Bundle args = getArguments();
        String issueId = args.getString("issueId");
        Issue bookItem = BookLibrary.getInstance().findItem(issueId);
        // An id that BookLibrary cannot find leaves the inherited title unchanged.
        if (bookItem != null) {
            this.title = bookItem.getTitle();
        }

       return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set the toolbar, type and title, so they are in place for
        // the first step.
        this.showStep(0);
    }
}
