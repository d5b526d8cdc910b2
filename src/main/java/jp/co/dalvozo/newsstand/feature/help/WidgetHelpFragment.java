/*
 * Shows the widget help page from the help_widget_url string resource in a WebView, as a child
 * screen that HelpFragment2 caches and opens under TAG. While its view exists in HelpActivity, the
 * action bar carries the widget title, and onDestroyView restores the main help title.
 */
package jp.co.dalvozo.newsstand.feature.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.ractive.newsstandhachimaruhero.R;

public class WidgetHelpFragment extends Fragment {

    protected static final String TAG = "c";

    public static WidgetHelpFragment newInstance() {
        return new WidgetHelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null && getActivity() instanceof HelpActivity) {
            HelpActivity activity = (HelpActivity) getActivity();
            // Set in onCreateView rather than onCreate, so the title is applied again whenever the
            // view is rebuilt.
            activity.setActionBarTitle(getString(R.string.fragment_title_widget));
        }
        return inflater.inflate(R.layout.fragment_help_widget, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null && getActivity() instanceof HelpActivity) {
            HelpActivity activity = (HelpActivity) getActivity();
            // Restores the title HelpFragment2 sets, so going back to the help menu shows it
            // again.
            activity.setActionBarTitle(getString(R.string.feature_help));
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getString(R.string.help_widget_url);

        WebView webView = (WebView) view.findViewById(R.id.view_web);
        webView.loadUrl(url);
    }
}
