/*
 * First-run setup dialog that collects the purchase Google account, push notification choices and
 * logging consent, then saves them when the setup button is pressed. onCreateView hides sections
 * that don't apply: the account picker once an account is stored, and the notification and logging
 * sections when their boolean resources are off. onViewCreated binds only the widgets of shown
 * sections, and the button handler reads only those widgets, checking the same conditions again
 * first. A host activity that implements StartUpListener hears true after setup and false on
 * cancel.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;

import java.util.List;

import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.base.PermissionUtils;
import jp.co.dalvozo.newsstand.util.AccountUtils;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public class StartUpDialog extends DialogFragment {

    /**
     * Set only in onAttach; stays null when the host is not an Activity implementing
     * StartUpListener, and then results are not reported.
     */
    private StartUpListener listener;

    private SwitchCompat messageSwitch;
    private SwitchCompat newReleaseSwitch;
    private SwitchCompat autoDownloadSwitch;
    private SwitchCompat viewerLogSwitch;
    private SwitchCompat locationLogSwitch;
    /**
     * Null unless no purchase account was stored when the view was created; the setup button saves
     * an account only when this is bound.
     */
    private AppCompatSpinner accountSpinner;

    public interface StartUpListener {
        void onSetupResult(boolean result);
    }


    public static StartUpDialog newInstance() {
        final StartUpDialog dialog = new StartUpDialog();
        return dialog;
    }

    /**
     * Callable only after onViewCreated has run with logging enabled, since the switch is bound
     * only then.
     */
    public void setLocationLogChecked(boolean checked) {
        locationLogSwitch.setChecked(checked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity && context instanceof StartUpListener) {
            this.listener = (StartUpListener)context;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.listener != null) {
            // Cancelling reports false, and the initial-config flag that the setup button writes
            // is left unset.
            this.listener.onSetupResult(false);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the dialog does not close it, so setup ends only through the button or an
        // explicit cancel.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_start_up, container, false);

        // 購入の設定が完了している時は無効化
        String purchaseAccount = AppPreferences.getInstance().getPurchaseAccount();
        // In this case the spinner is not bound in onViewCreated either, so the stored account is
        // kept.
        if (!TextUtils.isEmpty(purchaseAccount)) {
            view.findViewById(R.id.layout_purchase_account).setVisibility(View.GONE);
        }

        // The same resource flag is read again in onViewCreated and in the setup handler, so
        // visibility, binding and saving agree.
        boolean isEnabled = AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_notification);
        if (!isEnabled) {
            View sectionLayout = view.findViewById(R.id.layout_notification);
            sectionLayout.setVisibility(View.GONE);
        }

        isEnabled = AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging);
        if (!isEnabled) {
            View sectionLayout = view.findViewById(R.id.layout_log);
            sectionLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 機器に登録されたGoogleアカウント
        String googleAccountName = AppPreferences.getInstance().getPurchaseAccount();
        // Mirrors the visibility check in onCreateView, so the spinner is bound only when its
        // section is shown.
        if (TextUtils.isEmpty(googleAccountName)) {
            Context context = getContext();
            if (context == null) {
                throw new NullPointerException();
            }

            // Filled with names from AccountUtils; an empty list leaves the spinner with no
            // selected item.
            final ArrayAdapter<String> accountAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);

            List<String> accountNames = AccountUtils.getGoogleAccountNames(AccountManager.get(context));
            accountAdapter.addAll(accountNames);
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Googleアカウント一覧
            this.accountSpinner = (AppCompatSpinner)view.findViewById(R.id.config_spinner_purchase_account);
            this.accountSpinner.setAdapter(accountAdapter);
        }

        boolean isEnabled = AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_notification);
        if (isEnabled) {
            // プッシュノーティフィケーション・メッセージ通知
            this.messageSwitch = (SwitchCompat)view.findViewById(R.id.switch_message_notification);
            this.messageSwitch.setChecked(true);

            // Release notifications and auto-download are offered only when BookLibrary reports
            // offline; otherwise their section is hidden and those two switches stay null.
            if (BookLibrary.getInstance().isOffline()) {
                // 発売開始の書籍を通知する
                this.newReleaseSwitch = (SwitchCompat)view.findViewById(R.id.switch_new_release_notification);
                this.newReleaseSwitch.setChecked(true);
                // Turning release notifications off collapses the auto-download option, and
                // turning them on expands it again.
                this.newReleaseSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        View expandableLayout = view.findViewById(R.id.expandable_layout_auto_download);
                        if (isChecked) {
                            LayoutUtils.animateExpand(expandableLayout);
                        } else {
                            LayoutUtils.animateCollapse(expandableLayout);
                        }
                    }
                });

                // 自動ダウンロード
                this.autoDownloadSwitch = (SwitchCompat)view.findViewById(R.id.switch_auto_download);
                this.autoDownloadSwitch.setChecked(true);

            } else {
                View sectionLayout = view.findViewById(R.id.layout_new_release);
                sectionLayout.setVisibility(View.GONE);
            }
        }
        
        isEnabled = AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging);
        if (isEnabled) {
            // 読了ログ
            this.viewerLogSwitch = (SwitchCompat)view.findViewById(R.id.switch_viewer_log);
            BookLibrary.getInstance().getAccountType();
            // The viewer log switch starts on.
            this.viewerLogSwitch.setChecked(true);

            // 位置情報ログ
            this.locationLogSwitch = (SwitchCompat)view.findViewById(R.id.switch_location_log);
            // Starts checked only if PermissionUtils reports the permissions for code 4 as already
            // granted.
            this.locationLogSwitch.setChecked(PermissionUtils.hasPermissions(getContext(), 4));
            this.locationLogSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 位置情報の権限申請
                    if (isChecked) {
                        // Checking requests the permission and unchecking requests nothing; the
                        // outcome can be written back through setLocationLogChecked.
                        PermissionUtils.requestPermissions(getActivity(), 4);
                    }
                }
            });
        }

        // 設定ボタン
        Button setupButton = (Button) view.findViewById(R.id.button_setup);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Googleアカウント設定
                if (accountSpinner != null) {
                    // The selected name may be null when the device lists no Google account.
                    AppPreferences.getInstance().setPurchaseAccount((String) accountSpinner.getSelectedItem());
                }

                // プッシュノーティフィケーション設定
                boolean isEnabled = AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_notification);
                if (isEnabled) {
                    // isOffline is read again here; the three-value call reads newReleaseSwitch
                    // and autoDownloadSwitch, which onViewCreated bound only in the offline case.
                    if (BookLibrary.getInstance().isOffline()) {
                        PushNotifications.updateNotificationSettings(
                                messageSwitch.isChecked(), newReleaseSwitch.isChecked(), autoDownloadSwitch.isChecked()
                        );
                    } else {
                        PushNotifications.updateNotificationSettings(messageSwitch.isChecked(), false, false);
                    }
                } else {
                    // A hidden notification section is saved as all three settings off.
                    PushNotifications.updateNotificationSettings(false, false, false);
                }
                
                // ログ送信設定
                isEnabled = AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging);
                if (isEnabled) {
                    PushNotifications.updateLogSettings(viewerLogSwitch.isChecked(), locationLogSwitch.isChecked());
                } else {
                    PushNotifications.updateLogSettings(false, false);
                }

                // 最初の設定を済ませたことを覚えておく
                AppPreferences.getInstance().setCompletionInitialConfig(true);

                if (listener != null) {
                    listener.onSetupResult(true);
                }

                // ダイアログを閉じて削除
                dismissAllowingStateLoss();
            }
        });
    }
}
