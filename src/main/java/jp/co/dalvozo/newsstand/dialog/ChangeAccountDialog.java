/*
 * Lets the user choose which Google account on the device is stored as the purchase account. On
 * Android O and later, creating the fragment launches the system account chooser with request code
 * 7002, and its result is merged into the spinner that onCreateView fills from AccountManager. The
 * setup button writes a changed choice to AppPreferences and notifies the inherited callback. It
 * then hands the chosen name back to the target fragment as a RESULT_OK intent under
 * "authAccount". Every dismissal reports onDismiss2 to the callback.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.util.AccountUtils;
import jp.ractive.newsstandhachimaruhero.R;

public class ChangeAccountDialog extends BaseDialogFragment {

    /**
     * Created in onCreateView and also extended by the chooser result, so both paths share this
     * list; positions in it are spinner positions.
     */
    private ArrayAdapter<String> accountAdapter;

    private AppCompatSpinner accountSpinner;

    public static ChangeAccountDialog newInstance() {
        return new ChangeAccountDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7002 matches the request code used in onCreate; results for other codes are left to the
        // superclass alone.
        if (requestCode == 7002) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Bundle extras = data.getExtras();
                    String account = extras.getString("authAccount");
                    String accountType = extras.getString("accountType");

                    // ユーザーが選択したアカウントがある場合
                    if (account != null && accountType != null && accountType.equals("com.google")) {
                        // A name not yet in the list is appended, so its position is the old
                        // count: with two names listed, a new third name gets position 2 and is
                        // then selected.
                        int position = accountAdapter.getPosition(account);
                        if (position < 0) {
                            position = accountAdapter.getCount();
                            accountAdapter.add(account);
                        }

                        accountSpinner.setSelection(position);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // newChooseAccountIntent with these arguments is used only from Android O on; on older
        // versions no chooser appears and the spinner offers only the names from AccountUtils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String[] accountTypes = new String[] { "com.google" };

            Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null);
            startActivityForResult(intent, 7002);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // Removes the window title so the toolbar in the layout serves as the header; features
            // must be requested before content is set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @SuppressWarnings(value = {"unchecked"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_account, container, false);

        // Toolbar
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.toolbar.setTitle(R.string.change_account_title);
        this.toolbar.setNavigationIcon(R.drawable.mrsw_menu_close);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // 機器に登録されたGoogleアカウント
        Context context = getContext();
        if (context == null) {
            // The adapter and AccountManager both need a context, so the view cannot be built
            // while detached.
            throw new NullPointerException();
        }

        this.accountAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        this.accountAdapter.clear();

        final AccountManager accountManager = AccountManager.get(context);
        List<String> accountNames = AccountUtils.getGoogleAccountNames(accountManager);
        this.accountAdapter.addAll(accountNames);
        this.accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Googleアカウント一覧
        this.accountSpinner = (AppCompatSpinner)view.findViewById(R.id.config_spinner_purchase_account);
        this.accountSpinner.setAdapter(accountAdapter);

        // 設定ボタン
        Button setupButton = (Button) view.findViewById(R.id.button_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedItem returns null when the account list is empty, which takes the
                // else branch and sends back the stored account.
                String newAccount = (String) accountSpinner.getSelectedItem();
                String oldAccount = AppPreferences.getInstance().getPurchaseAccount();
                
                Intent intent = new Intent();

                // Only a non-null name different from the stored one counts as a change; the same
                // name or no selection saves nothing and skips the callback.
                if (newAccount != null && !newAccount.equals(oldAccount)) {
                    // 新しいGoogleアカウントを保存
                    AppPreferences.getInstance().setPurchaseAccount(newAccount);

                    Bundle args  = getArguments();
                    if (callback != null && args != null) {
                        // The callback is told only when arguments were supplied, since they are
                        // passed on to it with button code -2.
                        callback.onButtonClick(ChangeAccountDialog.this, args, -2);
                    }

                    intent.putExtra("authAccount", newAccount);

                } else {
                    // oldAccount may be null when none was stored, in which case the extra carries
                    // null.
                    intent.putExtra("authAccount", oldAccount);
                }

                Fragment fragment = getTargetFragment();
                if (fragment != null) {
                    // The result goes straight to the target fragment with its own request code;
                    // without a target fragment only the saved preference records the choice.
                    fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }

                // ダイアログを閉じて削除
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // イベントを通知する
        if (this.callback != null) {
            // Reported on every dismissal, whether from the close icon or the setup button, with
            // the fragment's arguments, which may be null.
            this.callback.onDismiss2(this, getArguments());
        }

        super.onDismiss(dialog);
    }
}
