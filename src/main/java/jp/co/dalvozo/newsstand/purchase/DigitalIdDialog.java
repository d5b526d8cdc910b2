/*
 * Shows a dialog for registering a digital ID account. It fills the account field and an optional
 * password field from the fragment arguments, lists the accounts already stored in
 * ShelfRepository, and on the register button sends the entered values to StoreServerClient. The
 * server's result code is mapped to a message, which is shown in a titled message dialog whose
 * request code records whether registration finished (0x01) or not (0x02). When that dialog's
 * button reports back through onButtonClick with 0x01, the keyboard is hidden and the account list
 * is rebuilt. The result dialog only appears when the hosting activity implements StatusListener.
 */
package jp.co.dalvozo.newsstand.purchase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.CommonDialogs;
import jp.co.dalvozo.newsstand.callbacks.StatusListener;
import jp.co.dalvozo.newsstand.dialog.BaseDialogFragment;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.digitalid.AuthCallback;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdResponse;
import jp.co.dalvozo.newsstand.model.DigitalIdAccount;
import jp.co.dalvozo.newsstand.network.StoreServerClient;
import jp.co.dalvozo.newsstand.util.KeyboardUtils;
import jp.ractive.newsstandhachimaruhero.R;

public class DigitalIdDialog extends CommonDialogs {

    /* 変数宣言 */
    private LinearLayout accountListLayout = null;
    /**
     * Both fields are bound in onCreateView, and their text is read only when the register button
     * is clicked.
     */
    private EditText accountEdit = null, passwordEdit = null;

    /**
     * Set in onAttach only when the hosting context implements StatusListener; while it stays
     * null, register results are processed but no result dialog is shown.
     */
    private StatusListener listener = null;

    public static DigitalIdDialog newInstance(Bundle args) {

        DigitalIdDialog fragment = new DigitalIdDialog();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Rebuilds the stored-account section from ShelfRepository: an empty list hides the whole
     * section, otherwise one inflated row is added per account. It runs once from onViewCreated
     * and again after a finished registration, so it must tolerate repeated calls.
     */
    private void refreshAccountList() {

        ArrayList<DigitalIdAccount> accountList = ShelfRepository.getSubscriptionAccounts();

        if (!accountList.isEmpty()) {

            accountListLayout.setVisibility(View.VISIBLE);
            LinearLayout layout = (LinearLayout)accountListLayout.findViewById(R.id.layout_account_list);
            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            layout.removeAllViews();

            for (DigitalIdAccount account : accountList) {

                View view = getActivity().getLayoutInflater().inflate(R.layout.components_item_digital_id_account, null);
                TextView accountText = (TextView)view.findViewById(R.id.text_account);
                // An account whose id is "abc" is shown as "- abc".
                accountText.setText(String.format("- %s", account.getId()));
                layout.addView(view);
            }
        }
        else {
            accountListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onButtonClick(BaseDialogFragment dialog, Bundle args, int which) {

        // A missing requestCode defaults to 0x02, so it is treated like an unfinished
        // registration; only 0x01, which the register callback sets on success, triggers the
        // refresh.
        int controlId = args.getInt("requestCode", 0x02);
        
        if (controlId == 0x01) {
            KeyboardUtils.hideKeyboard(getContext(), getView());
            refreshAccountList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context != null && context instanceof StatusListener) {
            listener = (StatusListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_purchase_digital_id, container, false);

        accountListLayout = (LinearLayout)view.findViewById(R.id.layout_root_account_list);
        accountEdit = (EditText)view.findViewById(R.id.edit_account);
        passwordEdit = (EditText)view.findViewById(R.id.edit_password);
        // An absent "id" argument leaves the field empty.
        accountEdit.setText(getArguments().getString("id", ""));

        // When the preference is off, the password field is hidden but still exists, and its text
        // is still passed to registerDigitalId.
        if (AppPreferences.getInstance().isSubscriptionAccountPasswordEnabled()) {

            passwordEdit.setVisibility(View.VISIBLE);
            passwordEdit.setText(getArguments().getString("password", ""));
        }
        else {
            passwordEdit.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the account list before the register button is wired, so the initial state matches
        // the repository.
        refreshAccountList();

        view.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // onError forwards to onSuccess with null issue lists, so error codes go through
                // the same message mapping. The code is dereferenced, so it must not be null.
                AuthCallback callback = new AuthCallback() {
                    @Override
                    public void onError(String code) {

                        onSuccess(code, null, null);
                    }

                    @Override
                    public void onSuccess(String code, List<DigitalIdResponse.IssueEntry> allIssues, List<DigitalIdResponse.IssueEntry> subIssues) {

                        boolean finished = false;
                        String message = null;

                        if (code.equals("0")) {

                            finished = true;
                            message = getString(R.string.subscription_account_result_0000_1);
                        }
                        else {

                            // Codes 1001 to 1004, 2001 and 2002 share one message, and 3001 has
                            // its own. 3002 depends on the returned issues, and any other non-zero
                            // code gets the generic message. Only "0" and some 3002 results count
                            // as finished.
                            switch (code) {
                                case "1001":
                                case "1002":
                                case "1003":
                                case "1004":
                                case "2001":
                                case "2002": {

                                    message = getString(R.string.subscription_account_result_2002_1);
                                    break;
                                }
                                case "3001": {
                                    message = getString(R.string.subscription_account_result_3001_1);
                                    break;
                                }
                                case "3002": {

                                    String subject = "";

                                    if (allIssues != null) {

                                        // finished when at least one returned issue is not removed
                                        boolean hasValid = false;
                                        StringBuilder sb = new StringBuilder();

                                        // Example: two issues, one removed and one not, set
                                        // hasValid, so the result is finished with the 3002_2
                                        // text. An empty list, or one where every issue is
                                        // removed, gives 3002_1 and is not finished.
                                        for (DigitalIdResponse.IssueEntry issue : allIssues) {

                                            if (!issue.getRemoved()) {
                                                hasValid = true;
                                            }
                                        }

                                        if (hasValid) {

                                            finished = true;
                                            subject = getString(R.string.subscription_account_result_3002_2, sb.toString());
                                        }
                                        else {
                                            subject = getString(R.string.subscription_account_result_3002_1, sb.toString());
                                        }
                                    }
                                    else {

                                        StringBuilder sb = new StringBuilder();
                                        subject = getString(R.string.subscription_account_result_3002_1, sb.toString());
                                    }

                                    message = subject;
                                    break;
                                }
                                default: {

                                    message = getString(R.string.subscription_account_result_9999_1);
                                    break;
                                }
                            }
                        }

                        // onReady is called before the dialog is shown. Passing this fragment as
                        // the dialog's target is what routes its button back into onButtonClick
                        // with the chosen request code.
                        if (listener != null) {

                            listener.onReady();
                            CommonDialogs.showTitledMessageDialog(getString(R.string.feature_digital_id), message, (finished) ? 0x01 : 0x02, DigitalIdDialog.this);
                        }
                    }
                };

                StoreServerClient.registerDigitalId(accountEdit.getText().toString(), passwordEdit.getText().toString(), callback);
            }
        });

        // Shows the keyboard on the account field after a delay equal to the platform's short
        // animation time, read through the application context's resources.
        Context context = AppContext.getInstance().getContext();
        KeyboardUtils.showKeyboard(getContext(), accountEdit, context.getResources().getInteger(android.R.integer.config_shortAnimTime));
    }
}
