/*
 * Shows the subscription state page inside a SubscriptionInfoDialog parent. When BookLibrary is
 * offline, it fills a status line, a purchase date and, unless there is a global notice, a
 * valid-until date, all from AppPreferences; otherwise the state block is hidden. The restore and
 * digital ID entries send the parent to steps 1 and 2 or to a login request, depending on the
 * oauth type. onActivityCreated can click the digital ID entry automatically, which relies on
 * onCreateView having already stored it in digitalIdLayout.
 */
package jp.co.dalvozo.newsstand.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.dialog.SubscriptionInfoDialog;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdUtils;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.ractive.newsstandhachimaruhero.R;

public class PurchaseStateDialog extends Fragment {

    /**
     * Kept as a field because onActivityCreated runs after onCreateView and needs the same view to
     * trigger its click.
     */
    private View digitalIdLayout = null;

    public static PurchaseStateDialog newInstance(Bundle args) {

        PurchaseStateDialog fragment = new PurchaseStateDialog();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // A missing "fragmentId" gives -1. Only 0x02 auto-clicks, and when the oauth type left the
        // entry without a listener, callOnClick does nothing.
        final int fId = args.getInt("fragmentId", -0x01);

        if (fId == 0x02 && digitalIdLayout != null) {
            digitalIdLayout.callOnClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_purchase_state, container, false);

        if (BookLibrary.getInstance().isOffline()) {

            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.subscription_info_status));

            // The status line is the status prefix followed by either the subscribed text and the
            // stored expiration, or the non-subscribed text.
            if (AppPreferences.getInstance().isPurchaseStateInitial()) {

                sb.append(getString(R.string.subscription_info_status_subscribed));
                sb.append(AppPreferences.getInstance().getSubscriptionExpiration());
            }
            else {
                sb.append(getString(R.string.subscription_info_status_non_subscribe));
            }

            TextView textView = (TextView)view.findViewById(R.id.text_subscription_status);
            textView.setText(sb.toString());

            TextView purchaseDate = (TextView)view.findViewById(R.id.text_purchase_date);
            purchaseDate.setText(AppPreferences.getInstance().getSubscriptionPurchaseDateText());

            // The date block is shown only when BookLibrary has no global notice; otherwise the
            // whole block is hidden.
            if (!BookLibrary.getInstance().hasGlobalNotice()) {

                TextView validUntilDate = (TextView)view.findViewById(R.id.text_valid_until_date);
                validUntilDate.setText(AppPreferences.getInstance().getSubscriptionValidUntilText());
            }
            else {

                view.findViewById(R.id.layout_date).setVisibility(View.GONE);
            }
        }
        else {

            view.findViewById(R.id.layout_state).setVisibility(View.GONE);
        }

        view.findViewById(R.id.layout_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getParentFragment() instanceof SubscriptionInfoDialog) {
                    ((SubscriptionInfoDialog)getParentFragment()).showStep(1);
                }
            }
        });

        digitalIdLayout = view.findViewById(R.id.layout_digital_id);

        // Uses the same oauth mapping as the purchase page: 0 moves the parent to step 2, 1
        // requests a login, and any other value hides the entry and sets no listener.
        int oauthType = DigitalIdUtils.getOauthType();

        switch (oauthType) {

            case 0: {

                digitalIdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getParentFragment() instanceof SubscriptionInfoDialog) {
                            ((SubscriptionInfoDialog)getParentFragment()).showStep(2);
                        }
                    }
                });
                break;
            }
            case 1: {

                digitalIdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getParentFragment() instanceof SubscriptionInfoDialog) {
                            ((SubscriptionInfoDialog)getParentFragment()).requestNiconicoLogin();
                        }
                    }
                });
                break;
            }
            default: {

                digitalIdLayout.setVisibility(View.GONE);
                break;
            }
        }

        return view;
    }
}
