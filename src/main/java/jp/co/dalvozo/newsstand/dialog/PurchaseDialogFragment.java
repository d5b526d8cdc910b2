/*
 * Base for a purchase dialog that swaps child fragments into its container through showStep. Step
 * 0 shows the purchase action or the purchase state screen by dialog type, step 1 shows restore,
 * and step 2 shows digital ID. A subclass must set the toolbar field before showStep runs. The
 * other methods end the flow: they restore purchases or refresh the view through a
 * MainBaseActivity host, add a bought issue to the shelf, or hand a login request to the
 * base-class listener. They close the dialog with state loss allowed, so closing still works after
 * the activity has saved its state.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.base.MainBaseActivity;
import jp.co.dalvozo.newsstand.model.DigitalIdAccount;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.purchase.DigitalIdDialog;
import jp.co.dalvozo.newsstand.purchase.PurchaseActionDialog;
import jp.co.dalvozo.newsstand.purchase.PurchaseRestoreFragment;
import jp.co.dalvozo.newsstand.purchase.PurchaseStateDialog;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public abstract class PurchaseDialogFragment extends BaseDialogFragment {
    private static final String TAG19 = "b";

    public PurchaseDialogFragment() {

    }

    /**
     * The restore runs before the dismiss, while getActivity still returns the host.
     */
    public void notifyAndDismiss() {
        if (getActivity() != null) {
            if (getActivity() instanceof MainBaseActivity) {
                ((MainBaseActivity)getActivity()).restorePurchases();
            }
        }
        dismissAllowingStateLoss();
    }

    public void showStep(int fragmentId) {
        Toolbar toolbar = this.toolbar;
        View.OnClickListener onClickListener = null;
        // Steps 0 and 1 set the navigation listener at the end. Step 2 sets its own and returns
        // early, and unknown steps change nothing.
        switch(fragmentId) {
            case 0:
                // Only types 31 and 32 place a screen. Other types keep whatever the container
                // already holds, while the toolbar is still updated.
                if (dialogType == 31) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container,
                                    PurchaseActionDialog.newInstance(getArguments()),
                                    "PurchaseActionFragment")
                            .commit();
                } else if (dialogType == 32) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container,
                                    PurchaseStateDialog.newInstance(getArguments()),
                                    "PurchaseStateFragment")
                            .commit();
                }
                if (!TextUtils.isEmpty(title)) {
                    toolbar.setTitle(title);
                }
                // On step 0 the close icon ends the dialog; on steps 1 and 2 the back arrow
                // returns to step 0.
                toolbar.setNavigationIcon(R.drawable.ic_close);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        dismissAllowingStateLoss();
                    }
                };
                break;
            case 1:
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.container, PurchaseRestoreFragment.newInstance(), "PurchaseRestoreFragment")
                        .commit();
                toolbar.setTitle(R.string.restore_header);
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showStep(0);
                    }
                };
                break;
            case 2:
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.container,
                                DigitalIdDialog.newInstance(new Bundle(getArguments())),
                                "DigitalIdFragment")
                        .commit();
                toolbar.setTitle(R.string.digital_id_header);
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showStep(0);
                    }
                });
                getArguments().remove("fragmentId");
                getArguments().remove("id");
                getArguments().remove("password");
                return;
            default:
                return;
        }
        toolbar.setNavigationOnClickListener(onClickListener);
    }

    public void completePurchase(final String id) {
        // When the ID matches no issue, no shelf entry or toast is made, but the main view is
        // still refreshed and the dialog closed.
        Issue issue = BookLibrary.getInstance().findItem(id);
        if (issue != null) {
            // The shelf check keeps a second purchase of the same issue from adding a duplicate
            // entry.
            if (!ShelfRepository.hasShelfEntry(issue.getId())) {
                ShelfRepository.addIssue(issue, 1);
            }

            AppApplication.showToastResource(R.string.message_get_finish, Toast.LENGTH_SHORT);
        }

        if (getActivity() != null) {
            if (getActivity() instanceof MainBaseActivity) {
                ((MainBaseActivity)getActivity()).refreshMainView();
            }
        }

        dismissAllowingStateLoss();
    }

    public void requestNiconicoLogin() {
        DigitalIdAccount account = ShelfRepository.getSubscriptionAccount("niconico");
        // An account with a non-empty ID only shows a toast and leaves the dialog open.
        if (account != null && !TextUtils.isEmpty(account.getAccountId())) {
            AppApplication.showToastResource(R.string.subscription_account_message_login, Toast.LENGTH_SHORT);
        } else {
            if (callback != null) {
                Bundle args = new Bundle();
                // The request reaches the listener as action 10, in a fresh bundle rather than the
                // dialog's arguments, with -1 as the button type. Without a listener, an error
                // toast shows and the dialog stays open.
                args.putInt("callbackAction", 10);
                callback.onButtonClick(this, args, -1);
                dismissAllowingStateLoss();
            } else {
                AppApplication.showToastResource(R.string.message_error_common_reopen, Toast.LENGTH_SHORT);
            }
        }
    }
}
