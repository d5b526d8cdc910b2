/*
 * Builds the main help menu: collapsible sections plus rows that open child screens, dialogs or
 * web pages. onCreateView hides rows according to BookLibrary, AppPreferences and URL
 * availability, and onViewCreated wires click handlers guarded by the same URL checks. Each
 * collapsible section has a boolean flag: animateSection reads it before the click handler flips
 * it, and updateSectionIcon applies it without animation when the view is built. Child fragments
 * are created lazily, cached in fields and reused on later clicks through
 * AppNavigation.replaceFragment.
 */
package jp.co.dalvozo.newsstand.feature.help;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppNavigation;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.base.LayoutUtils;
import jp.co.dalvozo.newsstand.dialog.AboutDialogFragment;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.ractive.newsstandhachimaruhero.R;

public class HelpFragment2 extends Fragment {

    private static final String TAG = "b";

    /**
     * Expansion state for each section, true while expanded; reset to false in onCreate and
     * toggled only by the section click handlers.
     */
    private boolean freeSubscriptionExpanded;
    private boolean subscriptionExpanded;
    private boolean singlePurchaseExpanded;
    private boolean purchaseInfoExpanded;
    private boolean widgetExpanded;
    private boolean appShortcutExpanded;

    /**
     * Cached child screens, created on first click and reused for this fragment's lifetime.
     */
    private WidgetHelpFragment widgetFragment;
    private HelpFragment eulaFragment;
    private LicenseFragment licenseFragment;

    public static HelpFragment2 newInstance() {
        return new HelpFragment2();
    }

    /**
     * Applies a section's state instantly: expand true makes the layout visible with the
     * expand_less icon, false sets it GONE with expand_more. Does nothing while the fragment has
     * no view.
     */
    private void updateSectionIcon(int textResId, int layoutResId, boolean expand) {
        if(getView() != null) {
            View layout = getView().findViewById(layoutResId);

            if(expand) {
                layout.setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(textResId)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_expand_less, 0, 0, 0);
            } else {
                layout.setVisibility(View.GONE);
                ((TextView) getView().findViewById(textResId)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_expand_more, 0, 0, 0);
            }
        }
    }

    // 展開中なら折りたたみ、折りたたみ中なら展開する
    private void animateSection(int textResId, int layoutResId, boolean expanded) {
        // Takes the state before the click: expanded true collapses with the expand_more icon,
        // false expands with expand_less. The caller must flip its flag only after this call.
        if(getView() != null) {
            View layout = getView().findViewById(layoutResId);
            if(expanded) {
                ((TextView) getView().findViewById(textResId)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_expand_more, 0, 0, 0);
                LayoutUtils.animateCollapse(layout);
            } else {
                ((TextView) getView().findViewById(textResId)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_expand_less, 0, 0, 0);
                LayoutUtils.animateExpand(layout);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every section starts collapsed on each creation. The flags are not kept in
        // savedInstanceState, so a recreated fragment opens with all sections closed.
        freeSubscriptionExpanded = false;
        subscriptionExpanded = false;
        singlePurchaseExpanded = false;
        purchaseInfoExpanded = false;
        widgetExpanded = false;
        appShortcutExpanded = false;

        // The child screens reset the title to this same string in their onDestroyView.
        if (getActivity() != null && getActivity() instanceof HelpActivity) {
            HelpActivity activity = (HelpActivity) getActivity();
            activity.setActionBarTitle(getString(R.string.feature_help));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment's onPrepareOptionsMenu run, which shows the store item that
        // HelpActivity hides.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_activity_help, container, false);

        //　サブスクリプション
        if (BookLibrary.getInstance().isOffline()) {
            if (BookLibrary.getInstance().hasGlobalNotice()) {
                view.findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.layout_free_subscription).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.layout_subscription).setVisibility(View.GONE);
            view.findViewById(R.id.layout_free_subscription).setVisibility(View.GONE);

            // ウィジェット
            view.findViewById(R.id.layout_widget).setVisibility(View.GONE);
        }

        //　単品購入
        if(!BookLibrary.getInstance().hasAnyNotice(true)) {
            view.findViewById(R.id.layout_single_purchase).setVisibility(View.GONE);
        }

        // アプリショートカット
        view.findViewById(R.id.layout_app_shortcut).setVisibility(View.GONE);

        // デジタルID
        if (!AppPreferences.getInstance().isSubscriptionAccountEnabled()) {
            // The digital ID row depends on an app preference rather than on BookLibrary.
            view.findViewById(R.id.layout_digital_id).setVisibility(View.GONE);
        }

        // プライバシーポリシー
        String privacyPolicyUrl = BookLibrary.getInstance().getPublisherId();

        // getPublisherId() serves as the privacy policy URL. An empty value hides the row, and
        // onViewCreated then attaches no handler to it.
        if (TextUtils.isEmpty(privacyPolicyUrl)) {
            // キーが取れないときは非表示
            view.findViewById(R.id.layout_privacy_policy).setVisibility(View.GONE);
        }

        // 特定商取引法/個人情報
        String asctUrl = BookLibrary.getInstance().getDeviceKey();

        // The same rule applies to getDeviceKey(): an empty value hides the row and skips its
        // handler.
        if (TextUtils.isEmpty(asctUrl)) {
            // キーが取れないときは非表示
            view.findViewById(R.id.layout_asct).setVisibility(View.GONE);
        }

        // お知らせ
        Catalog.Link link = BookLibrary.getInstance().getAnnouncements();

        // The announcement row needs both a Link and a non-empty URL; its label is taken from the
        // Link in onViewCreated.
        if (null == link || TextUtils.isEmpty(link.getUrl())) {
            // URLが取れないときは非表示
            view.findViewById(R.id.layout_ex_link).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.action_go_store);
        // Reverses HelpActivity's hiding of the store item while this fragment takes part in the
        // menu.
        menuItem.setVisible(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.text_title_free_subscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener's view is the clicked title, so view.getId() is the title id.
                // Example: with the flag false, animateSection expands with expand_less and then
                // the flag becomes true; a second click collapses the section and sets the flag
                // false.
                animateSection(view.getId(), R.id.expandable_layout_free_subscription, freeSubscriptionExpanded);
                freeSubscriptionExpanded = !freeSubscriptionExpanded;
            }
        });
        // Applies the initial collapsed state without animation; the same pattern repeats for each
        // section below.
        updateSectionIcon(R.id.text_title_free_subscription, R.id.expandable_layout_free_subscription, freeSubscriptionExpanded);

        view.findViewById(R.id.text_title_subscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateSection(view.getId(), R.id.expandable_layout_subscription, subscriptionExpanded);
                subscriptionExpanded = !subscriptionExpanded;
            }
        });
        updateSectionIcon(R.id.text_title_subscription, R.id.expandable_layout_subscription, subscriptionExpanded);

        view.findViewById(R.id.text_title_single_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateSection(view.getId(), R.id.expandable_layout_single_purchase, singlePurchaseExpanded);
                singlePurchaseExpanded = !singlePurchaseExpanded;
            }
        });
        updateSectionIcon(R.id.text_title_single_purchase, R.id.expandable_layout_single_purchase, singlePurchaseExpanded);

        view.findViewById(R.id.text_title_purchase_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateSection(view.getId(), R.id.layout_purchase_info, purchaseInfoExpanded);
                purchaseInfoExpanded = !purchaseInfoExpanded;
            }
        });
        updateSectionIcon(R.id.text_title_purchase_info, R.id.layout_purchase_info, purchaseInfoExpanded);

        view.findViewById(R.id.text_title_widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateSection(view.getId(), R.id.expandable_layout_widget, widgetExpanded);
                widgetExpanded = !widgetExpanded;
            }
        });
        updateSectionIcon(R.id.text_title_widget, R.id.expandable_layout_widget, widgetExpanded);

        view.findViewById(R.id.text_title_how_to_add_widgets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created once; later clicks put this same instance back into the container.
                if (widgetFragment == null) {
                    widgetFragment = WidgetHelpFragment.newInstance();
                }
                AppNavigation.replaceFragment(getFragmentManager(), widgetFragment, WidgetHelpFragment.TAG);
            }
        });

        // Wired like the other sections even though onCreateView always hides the app shortcut
        // layout.
        view.findViewById(R.id.text_title_app_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateSection(view.getId(), R.id.expandable_layout_app_shortcut, appShortcutExpanded);
                appShortcutExpanded = !appShortcutExpanded;
            }
        });
        updateSectionIcon(R.id.text_title_app_shortcut, R.id.expandable_layout_app_shortcut, appShortcutExpanded);

        view.findViewById(R.id.text_title_about_this_app).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AboutDialogFragment aboutThisAppFragment = AboutDialogFragment.newInstance();
                // A new dialog instance is shown on every click, under the "DialogAboutThisApp"
                // tag.
                aboutThisAppFragment.show(getFragmentManager(), "DialogAboutThisApp");
            }
        });


        view.findViewById(R.id.text_title_eula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AGREEMENT_KEYが空のときはTOASTを表示して処理しない
                if (TextUtils.isEmpty(BookLibrary.getInstance().getAgreementKey())) {
                    // The agreement key is the same value HelpFragment uses as its download URL;
                    // when it is empty, only a toast is shown and nothing opens.
                    AppApplication.showToast("not exist EULA.", Toast.LENGTH_SHORT);
                } else {
                    // ご利用について
                    if (eulaFragment == null) {
                        Bundle bundle = new Bundle();
                        // false hides the agree button and turns on HelpFragment's options menu;
                        // HelpActivity does not implement ActionCallback, so any results go
                        // nowhere here.
                        bundle.putBoolean("showButton", false);
                        eulaFragment = HelpFragment.newInstance(bundle);
                    }
                    AppNavigation.replaceFragment(getFragmentManager(), eulaFragment, "EulaFragment");
                }
            }
        });

        view.findViewById(R.id.text_title_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ライセンス
                if (licenseFragment == null) {
                    licenseFragment = LicenseFragment.newInstance();
                }
                AppNavigation.replaceFragment(getFragmentManager(), licenseFragment, LicenseFragment.TAG);
            }
        });

        // プライバシーポリシー
        final String privacyPolicyUrl = BookLibrary.getInstance().getPublisherId();

        // A handler is attached only when the URL exists, matching the row hidden in onCreateView.
        if (!TextUtils.isEmpty(privacyPolicyUrl)) {
            view.findViewById(R.id.text_title_privacy_policy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL string was captured when the view was set up, not read again on
                    // click.
                    Uri homeUri = Uri.parse(privacyPolicyUrl);
                    // ブラウザーを開く
                    AppNavigation.openCustomTab(getContext(), homeUri);
                }
            });
        }

        // 特定商取引法/個人情報
        final String asctUrl = BookLibrary.getInstance().getDeviceKey();

        if (!TextUtils.isEmpty(asctUrl)) {
            view.findViewById(R.id.text_title_asct).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri homeUri = Uri.parse(asctUrl);
                    // ブラウザーを開く
                    AppNavigation.openCustomTab(getContext(), homeUri);
                }
            });
        }

        // お知らせ
        final Catalog.Link link = BookLibrary.getInstance().getAnnouncements();

        if (null != link && !TextUtils.isEmpty(link.getUrl())) {
            TextView ex_link_text = ((TextView) view.findViewById(R.id.text_title_ex_link));
            // The layout's title text is replaced by the Link's label.
            ex_link_text.setText(link.getLabel());

            ex_link_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri homeUri = Uri.parse(link.getUrl());
                    // ブラウザーを開く
                    AppNavigation.openCustomTab(getContext(), homeUri);
                }
            });
        }

        // Always wired; the target comes from the help_google_play_url string resource rather than
        // from BookLibrary.
        view.findViewById(R.id.text_title_google_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Play
                Uri homeUri = Uri.parse(getString(R.string.help_google_play_url));
                // ブラウザーを開く
                AppNavigation.openCustomTab(getContext(), homeUri);
            }
        });

    }
}
