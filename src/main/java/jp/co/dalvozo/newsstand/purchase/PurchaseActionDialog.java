/*
 * Builds the purchase options page shown inside an IssueDialog parent, covering subscription
 * products, a single-issue purchase, restore and digital ID login. The subscription section
 * appears only when BookLibrary is offline and the "issueId" argument is its current item. It
 * holds one button per unexpired product notice, or a text line when there are none. The
 * single-issue button appears only for an issue with a store product id, inside its enable and
 * disable dates, and not already on the shelf. Clicks go either to the activity through
 * StatusListener (onPair, onMessage) or to the parent IssueDialog (completePurchase, showStep,
 * login request).
 */
package jp.co.dalvozo.newsstand.purchase;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.dalvozo.newsstand.callbacks.StatusListener;
import jp.co.dalvozo.newsstand.dialog.IssueDialog;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdUtils;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.service.BillingHelper;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.ractive.newsstandhachimaruhero.R;

public class PurchaseActionDialog extends Fragment {

    /**
     * Assigned in onAttach only when the activity implements StatusListener; every click handler
     * checks it for null, so clicks do nothing without it.
     */
    private StatusListener listener = null;

    /**
     * Walks the notices in the LinkedHashMap's insertion order and makes one styled button per
     * product whose expiration is set and not yet reached. Unlimited products get a label of title
     * plus "(description)" and report productId with expiration. Other products append the string
     * from BillingHelper.getPurchaseToken, or the annotation_empty text when that is empty.
     * Example: title "Plan", description "1 month" and a returned value "X" give "Plan(1 month)
     * X".
     */
    private List<AppCompatButton> buildPurchaseButtons() {

        List<AppCompatButton> buttonList = new ArrayList<>();
        BookLibrary library = BookLibrary.getInstance();
        int padding = getResources().getDimensionPixelSize(R.dimen.button_purchase_padding);
        LinkedHashMap<String, Catalog.ProductList.Product> notices = library.getNotices();

        if (notices != null) {

            for (Catalog.ProductList.Product product : notices.values()) {

                // Captured as final so the anonymous click listeners below can use them.
                final String productId = product.getProductId();
                final String expiration = product.getExpiration();

                // A null expiration drops the product entirely, as does a date BookLibrary reports
                // as reached.
                if (expiration != null && !library.isDateReached(expiration)) {

                    AppCompatButton button = new AppCompatButton(getContext(), null, R.attr.purchaseButtonStyle);
                    button.setPadding(padding, padding, padding, padding);

                    if (product.isUnlimited()) {

                        StringBuilder sb = new StringBuilder();
                        sb.append(product.getTitle());

                        if (!TextUtils.isEmpty(product.getDescription())) {
                            sb.append("(");
                            sb.append(product.getDescription());
                            sb.append(")");
                        }

                        button.setText(sb.toString());
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (listener != null) {
                                    listener.onPair(productId, expiration);
                                }
                            }
                        });
                    }
                    else {

                        String purchaseToken = BillingHelper.getPurchaseToken(productId);
                        String priceLabel;

                        // With no value from BillingHelper, the click reports a null expiration
                        // instead of the product's, so the receiver can tell this case apart.
                        if (TextUtils.isEmpty(purchaseToken)) {

                            priceLabel = getString(R.string.annotation_empty);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (listener != null) {
                                        listener.onPair(productId, null);
                                    }
                                }
                            });
                        }
                        else {

                            priceLabel = purchaseToken;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (listener != null) {
                                        listener.onPair(productId, expiration);
                                    }
                                }
                            });
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(product.getTitle());

                        if (!TextUtils.isEmpty(product.getDescription())) {
                            sb.append("(");
                            sb.append(product.getDescription());
                            sb.append(")");
                        }

                        sb.append(" ");
                        sb.append(priceLabel);

                        button.setText(sb.toString());
                    }

                    buttonList.add(button);
                }
            }
        }

        // The list is empty when there are no notices or every product was filtered out;
        // onCreateView then shows a text line instead of buttons.
        return buttonList;
    }

    public static PurchaseActionDialog newInstance(Bundle args) {

        PurchaseActionDialog fragment = new PurchaseActionDialog();
        fragment.setArguments(args);

        return fragment;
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

        View view = inflater.inflate(R.layout.dialog_purchase_action, container, false);
        BookLibrary library = BookLibrary.getInstance();
        // This single id drives the current-item check, the issue lookup, and the values passed to
        // onMessage and completePurchase.
        final String issueId = getArguments().getString("issueId");

        View subscriptionLayout = view.findViewById(R.id.layout_subscription);

        // The subscription section is built only in this state; in every other case it is hidden
        // and buildPurchaseButtons is not called.
        if (library.isOffline() && library.isCurrentItem(issueId)) {

            LinearLayout priceLayout = (LinearLayout)subscriptionLayout.findViewById(R.id.layout_subscription_price);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.button_purchase_padding);
            params.setMargins(margin, margin, margin, margin);
            List<AppCompatButton> buttonList = buildPurchaseButtons();

            if (buttonList.isEmpty()) {

                TextView textView = new TextView(getContext());

                // The text for an empty product list depends on whether BookLibrary holds an
                // access token.
                if (BookLibrary.getInstance().hasAccessToken()) {
                    textView.setText(getString(R.string.message_subscription_subscribed5));
                }
                else {
                    textView.setText(getString(R.string.message_subscription_subscribed3));
                }

                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                priceLayout.addView(textView, params);
            }
            else {

                for (AppCompatButton button : buttonList) {
                    priceLayout.addView(button, params);
                }
            }
        }
        else {

            subscriptionLayout.setVisibility(View.GONE);
        }

        View purchaseLayout = view.findViewById(R.id.layout_single_purchase);
        Issue item = library.findItem(issueId);

        if (item != null && !TextUtils.isEmpty(item.getGooglePlayProductId())) {

            // The purchase block stays visible only while the enable date is past and the disable
            // date is future. For example, enabled yesterday and disabled tomorrow shows it, while
            // an enable date still ahead hides it.
            if (!IsoDateUtils.isPast(item.getEnableDate()) || !IsoDateUtils.isFuture(item.getDisableDate())) {
                purchaseLayout.setVisibility(View.GONE);
            }
            else if (ShelfRepository.hasShelfEntry(item.getId())) {
                purchaseLayout.setVisibility(View.GONE);
            }
            else {

                // The free flag is read once here, so the button's label and click action both
                // follow the state at view creation.
                final boolean isFree = item.isFree();
                Button buttonPrice = (Button)purchaseLayout.findViewById(R.id.text_price);

                buttonPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A free issue is completed directly by the parent IssueDialog without
                        // billing, while a paid one is handed to the activity through onMessage
                        // with its id.
                        if (isFree) {

                            if (getParentFragment() instanceof IssueDialog) {
                                ((IssueDialog)getParentFragment()).completePurchase(issueId);
                            }
                        }
                        else {

                            if (listener != null) {
                                listener.onMessage(issueId);
                            }
                        }
                    }
                });

                if (isFree) {
                    buttonPrice.setText(R.string.annotation_free);
                }
                else {
                    buttonPrice.setText(item.getPriceLabel());
                }
            }
        }
        else {

            purchaseLayout.setVisibility(View.GONE);
        }

        // Restore moves the parent IssueDialog to step 1. With any other parent the click does
        // nothing.
        view.findViewById(R.id.layout_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getParentFragment() instanceof IssueDialog) {
                    ((IssueDialog)getParentFragment()).showStep(1);
                }
            }
        });

        // The oauth type picks the digital ID entry's action: 0 moves the parent to step 2, 1 asks
        // the parent for a login, and any other value hides the entry.
        int oauthType = DigitalIdUtils.getOauthType();

        switch (oauthType) {

            case 0: {

                View digitalIdLayout = view.findViewById(R.id.layout_digital_id);

                digitalIdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getParentFragment() instanceof IssueDialog) {
                            ((IssueDialog)getParentFragment()).showStep(2);
                        }
                    }
                });
                break;
            }
            case 1: {

                View digitalIdLayout = view.findViewById(R.id.layout_digital_id);

                digitalIdLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getParentFragment() instanceof IssueDialog) {
                            ((IssueDialog)getParentFragment()).requestNiconicoLogin();
                        }
                    }
                });
                break;
            }
            default: {

                view.findViewById(R.id.layout_digital_id).setVisibility(View.GONE);
                break;
            }
        }

        return view;
    }
}
