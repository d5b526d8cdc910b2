/*
 * Shows filter checkboxes whose checked state means the matching content is hidden or disabled:
 * each box starts as the negation of an AppApplication flag, and a change stores the negation
 * back. onCreateView scans the shelf issues to decide whether the purchased-article and
 * back-number advertisement boxes appear. onViewCreated adds one generated box for subscriptions
 * and one per subscription category that has articles, and onCheckedChanged routes each change by
 * view id to the matching setter. The clear button sets all boxes at once with per-box
 * notifications suppressed, then notifies the callback once; any other change notifies it
 * immediately.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog.Categories.Category;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.ractive.newsstandhachimaruhero.R;

public class FilterDialog extends BaseDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so shared by all instances; set in onCreateView, read in onViewCreated, and reset to
     * false only when the shelf has no issues.
     */
    private static boolean hasArticles;
    private static boolean hasAdvertisement;

    private AppCompatButton clearButton;

    /**
     * Raised by the clear button so the listener calls fired by its setChecked calls do not each
     * notify the callback.
     */
    private boolean suppressCallbacks = false;

    /**
     * Generated ids are the index plus 10000: the subscription box uses index 100, giving 10100,
     * and a category of order 3 gets 10003; toCategoryIndex undoes the offset.
     */
    private static int toViewId(int index) {
        return index + 10000;
    }


    public static FilterDialog newInstance() {
        final FilterDialog dialog = new FilterDialog();

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // Removes the window title so the layout's toolbar acts as the header.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_filter_settings, container);

        // Toolbar
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filter_settings_header);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // 購入記事
        List<Issue> shelfIssues = ShelfRepository.getShelfIssues();
        // One issue with isArticles true is enough to show the articles box, and one with
        // isSelected true is enough to show the advertisement box.
        if (shelfIssues.isEmpty()) {
            hasArticles = false;
            hasAdvertisement = false;
        } else {
            for (Issue item : shelfIssues) {
                if (item.isArticles()) {
                    hasArticles = true;
                }

                if (item.isSelected()) {
                    hasAdvertisement = true;
                }
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout categoryListLayout = (LinearLayout)view.findViewById(R.id.layout_category_list);
        Resources resources = AppContext.getInstance().getContext().getResources();
        int dimension = resources.getDimensionPixelSize(R.dimen.common_length_medium);

        // 有効な購読
        final AppCompatCheckBox premiumCheckboxView = new AppCompatCheckBox(getContext());
        premiumCheckboxView.setPadding(dimension, dimension, dimension, dimension);
        premiumCheckboxView.setText(R.string.filter_subscription);
        premiumCheckboxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_checkbox_filter));
        // Checked means not premium; onCheckedChanged stores the inverse, so box and flag stay
        // opposite.
        premiumCheckboxView.setChecked(!AppApplication.isPremium());
        premiumCheckboxView.setId(toViewId(100));
        premiumCheckboxView.setOnCheckedChangeListener(this);

        categoryListLayout.addView(premiumCheckboxView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        BookLibrary bookLibrary = BookLibrary.getInstance();
        LinkedHashMap<String, Category> categories = bookLibrary.getSubscriptions();

        if (categories != null) {
            AppCompatCheckBox checkboxView;

            for (final Category category : categories.values()) {

                // Categories with no articles get no box, so looking up their ids later returns
                // null, which onClick allows for.
                if (bookLibrary.getAllArticles(category.getId()).isEmpty()) {
                    continue;
                }

                checkboxView = new AppCompatCheckBox(getContext());
                checkboxView.setPadding(dimension, dimension, dimension, dimension);
                checkboxView.setText(category.getName());
                checkboxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_checkbox_filter));
                // Checked means the category's product is disabled, the inverse of
                // isProductEnabled.
                checkboxView.setChecked(!AppApplication.isProductEnabled(category.getId()));
                checkboxView.setId(toViewId(category.getOrder()));
                checkboxView.setOnCheckedChangeListener(this);

                categoryListLayout.addView(checkboxView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }

        // ビューア
        AppCompatCheckBox checkboxView = (AppCompatCheckBox)view.findViewById(R.id.checkbox_favorites);
        // Same inverted meaning: checked corresponds to the viewer visibility flag being false.
        checkboxView.setChecked(!AppApplication.isViewerVisible());
        checkboxView.setOnCheckedChangeListener(this);

        // 購入記事
        checkboxView = (AppCompatCheckBox)view.findViewById(R.id.checkbox_articles);
        // The listener is attached only when the box is shown, so setting a hidden box later
        // changes no AppApplication state.
        if (hasArticles) {
            checkboxView.setChecked(!AppApplication.isShelfVisible());
            checkboxView.setOnCheckedChangeListener(this);

        } else {
            checkboxView.setVisibility(View.GONE);
        }

        // バックナンバー広告
        checkboxView = (AppCompatCheckBox) view.findViewById(R.id.checkbox_advertisement);
        if (hasAdvertisement) {
            checkboxView.setChecked(!AppApplication.isBackNumberVisible());
            checkboxView.setOnCheckedChangeListener(this);
        } else {
            checkboxView.setVisibility(View.GONE);
        }

        // クリアボタン
        clearButton = (AppCompatButton)view.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(this);
        // The label follows hasAnyPurchase, which the setters called from onCheckedChanged can
        // change, so it is recomputed after each change.
        clearButton.setText(AppApplication.hasAnyPurchase() ? R.string.action_check_all : R.string.action_uncheck_all);
    }

    /**
     * Sends a fresh bundle with dialog type 41 and callback action 30, plus button code -1, rather
     * than the fragment's arguments.
     */
    private void notifyTarget() {
        if (this.callback != null) {
            Bundle info = new Bundle();
            info.putInt("dialogType", 41);
            info.putInt("callbackAction", 30);

            this.callback.onButtonClick(this, info, -1);
        }
    }


//------------------------------------------------------------------------------
// CompoundButton.OnCheckedChangeListener

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int buttonViewId = buttonView.getId();

        // Fixed ids are tested first; any id not matched here is treated as a category box.
        if (buttonViewId == toViewId(100)) {
            AppApplication.setPremium(!isChecked);

        } else if (buttonViewId == R.id.checkbox_favorites) {
            AppApplication.setViewerVisible(!isChecked);

        } else if (buttonViewId == R.id.checkbox_articles) {
            AppApplication.setShelfVisible(!isChecked);

        } else if (buttonViewId == R.id.checkbox_advertisement) {
            AppApplication.setBackNumberVisible(!isChecked);

        } else {
            BookLibrary bookLibrary = BookLibrary.getInstance();
            LinkedHashMap<String, Category> categories = bookLibrary.getSubscriptions();

            if (categories != null) {
                // The view id is turned back into the value passed to toViewId and matched
                // against each category's order. Ids with no matching category are ignored.
                int index = toCategoryIndex(buttonViewId);
                for (Category category : categories.values()) {
                    if (category.getOrder() == index) {
                        // The first category whose order matches is updated and the loop stops
                        // there.
                        AppApplication.setProductState(category.getId(), !isChecked);
                        break;
                    }
                }
            }
        }

        // Refreshed after each stored change so the clear button label tracks hasAnyPurchase.
        clearButton.setText(AppApplication.hasAnyPurchase() ? R.string.action_check_all : R.string.action_uncheck_all);

        // While the clear button is updating boxes, notification waits for its single call at the
        // end.
        if (!suppressCallbacks) {
            notifyTarget();
        }
    }

    private static int toCategoryIndex(int id) {
        return id - 10000;
    }


//------------------------------------------------------------------------------
// OnClickListener

    @Override
    public void onClick(View v) {
        // Set before any setChecked call and cleared before the final notifyTarget, so only that
        // last call notifies for a click.
        suppressCallbacks = true;

        boolean isChecked;

        // When hasAnyPurchase is true every box is checked, otherwise every box is unchecked;
        // setChecked fires the listener only for boxes whose state changes, and each fired
        // listener stores the inverse flag.
        if (AppApplication.hasAnyPurchase()) {
            isChecked = true;
            // This label may be replaced by the refresh in onCheckedChanged as the fired listeners
            // run.
            clearButton.setText(R.string.action_uncheck_all);

        } else {
            isChecked = false;
            clearButton.setText(R.string.action_check_all);
        }

        View view = getView();
        if (view != null) {
            AppCompatCheckBox checkBox;

            // 有効な購読
            checkBox = (AppCompatCheckBox)view.findViewById(toViewId(100));
            if (checkBox != null) {
                checkBox.setChecked(isChecked);
            }

            // 定期購読
            BookLibrary bookLibrary = BookLibrary.getInstance();
            LinkedHashMap<String, Category> categories = bookLibrary.getSubscriptions();

            if (categories != null) {
                for (Category category : categories.values()) {
                    // Ids are rebuilt from the same order values used when adding the boxes;
                    // skipped categories have no box and yield null.
                    checkBox = (AppCompatCheckBox)view.findViewById(toViewId(category.getOrder()));
                    if (checkBox != null) {
                        checkBox.setChecked(isChecked);
                    }
                }
            }

            // ビューア
            checkBox = (AppCompatCheckBox)view.findViewById(R.id.checkbox_favorites);
            checkBox.setChecked(isChecked);

            // 購入記事
            checkBox = (AppCompatCheckBox)view.findViewById(R.id.checkbox_articles);
            // Hidden article and advertisement boxes are still set, but having no listener they
            // store nothing.
            checkBox.setChecked(isChecked);

            // バックナンバー広告
            checkBox = (AppCompatCheckBox)view.findViewById(R.id.checkbox_advertisement);
            checkBox.setChecked(isChecked);
        }

        suppressCallbacks = false;

        // One notification covers all the changes made above.
        notifyTarget();
    }
}
