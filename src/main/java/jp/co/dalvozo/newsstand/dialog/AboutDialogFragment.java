/*
 * Shows an about screen: a layout topped by its own toolbar, whose version text lists a fixed app
 * version and the library version from the application state holder. The version text also keeps a
 * tap counter inside its click listener, so the count starts again whenever the view is rebuilt.
 * Once enough taps are made, each further tap builds a multi-line debug summary from the book
 * library, the digital ID settings, the stored catalog credentials and the Facebook SDK state. It
 * also copies the push registration ID to the clipboard when one exists, and shows the summary as
 * a long toast.
 */
package jp.co.dalvozo.newsstand.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.digitalid.DigitalIdUtils;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.newsstand.network.UrlFactory;
import jp.ractive.newsstandhachimaruhero.R;

public class AboutDialogFragment extends BaseDialogFragment {

    public static AboutDialogFragment newInstance() {
        AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();

        return aboutDialogFragment;
    }

    public AboutDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed because the layout supplies its own toolbar. requestFeature has
        // to run here, before the dialog gets its content view, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_about_this_app, container, false);

        // Stores the toolbar in the field inherited from the base class, so code that works with
        // that field sees this view.
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.help_version_info_header);
        toolbar.setTitleTextAppearance(getContext(), R.style.AppWidget_Text_ToolbarTitle);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The platform line separator goes between the two version lines.
        final String lineSeparator = System.getProperty("line.separator");
        final String buildInfo = AppApplication.getStateHolder().getLibraryVersion();

        ((TextView)view.findViewById(R.id.config_application_version))
                .setText(new StringBuilder()
                .append("Application Version 2.0.6-r9-3.39a").append(lineSeparator)
                .append(buildInfo)
                .toString());
        // Tapping the version text repeatedly counts down and then shows debug information
        view.findViewById(R.id.config_application_version).setOnClickListener(new View.OnClickListener() {
            // Taps by count value: counts 0 to 4 pass silently, 5 to 7 toast "...!!", and 8, 9 and
            // 10 toast 3, 2 and 1. Count 11 toasts "unlocked." and moves to 12. So the sixth tap
            // gives the first toast and the twelfth unlocks. From the thirteenth tap on, each tap
            // shows the summary and the count no longer rises.
            private int clickCount = 0;

            @Override
            public void onClick(final View v) {
                // The branches test the highest threshold first, so each count falls into exactly
                // one band; reordering them would change which toast a count gets.
                if (clickCount > 11) {
                    StringBuilder builder = new StringBuilder();

                    builder.append("hasDraw:").append(BookLibrary.getInstance().isTrial()).append("\n");
                    builder.append("hasTweet:").append(BookLibrary.getInstance().isRestricted()).append("\n");
                    builder.append("hasTts:").append(BookLibrary.getInstance().isFlagged());

                    // The digital ID line is added only when that feature is on. The URL after the
                    // type name is added only when the stored OAuth type is valid.
                    if (DigitalIdUtils.isDigitalIdEnabled()) {
                        builder.append("\n");
                        builder.append("DigitalId:");

                        final int type = DigitalIdUtils.getOauthType();
                        builder.append(DigitalIdUtils.typeName(type));

                        if (DigitalIdUtils.isValidType(type)) {
                            builder.append(" - ").append(UrlFactory.buildUrl(13));
                        }
                    }

                    builder.append("\n");
                    builder.append("PartyTrack:");
                    Catalog.AppCredentials credentials = BookLibrary.getInstance().getCatalog();
                    // A missing catalog or an empty app key prints "disable"; otherwise the app ID
                    // is printed.
                    if (credentials == null || TextUtils.isEmpty(credentials.getAppKeyValue())) {
                        builder.append("disable");
                    } else {
                        builder.append(credentials.getAppId());
                    }

                    builder.append("\n");
                    builder.append("Facebook:");
                    // When the SDK is initialized, the label is left with nothing after it.
                    if (!com.facebook.FacebookSdk.isInitialized()) {
                        builder.append("disable");
                    }

                    builder.append("\n");
                    builder.append("mecl_20180907");

                    Context context = getContext();
                    // The context is null once the fragment is detached; the clipboard step is
                    // then skipped and the summary still shows.
                    if (context != null) {
                        ClipboardManager clipboardManager =
                                (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

                        if (clipboardManager != null) {
                            String refreshToken = PushNotifications.getRegistrationId();
                            // Only a non-empty registration ID replaces the clipboard contents,
                            // and only then is the note about the copy appended.
                            if (refreshToken != null && !refreshToken.isEmpty()) {
                                clipboardManager.setPrimaryClip(ClipData.newPlainText("", refreshToken));
                                builder.append("\n");
                                builder.append("Refresh token has been copied to the clipboard!");
                            }
                        }
                    }

                    AppApplication.showToast(builder.toString(), Toast.LENGTH_LONG);
                } else if (clickCount > 10) {
                    clickCount++;

                    AppApplication.showToast("unlocked.", Toast.LENGTH_SHORT);
                } else if (clickCount > 9) {
                    clickCount++;

                    AppApplication.showToast("1", Toast.LENGTH_SHORT);
                } else if (clickCount > 8) {
                    clickCount++;

                    AppApplication.showToast("2", Toast.LENGTH_SHORT);
                } else if (clickCount > 7) {
                    clickCount++;

                    AppApplication.showToast("3", Toast.LENGTH_SHORT);
                } else if (clickCount > 4) {
                    clickCount++;

                    AppApplication.showToast("...!!", Toast.LENGTH_SHORT);
                } else {
                    clickCount++;
                }
            }
        });
    }
}
