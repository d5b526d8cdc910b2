/*
 * Shows the license page from the help_license_url string resource in a WebView, as a child screen
 * that HelpFragment2 caches and opens under TAG. While its view exists in HelpActivity, the action
 * bar shows the license header, and onDestroyView puts back the main help title.
 */
package jp.co.dalvozo.newsstand.feature.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.ractive.newsstandhachimaruhero.R;

public class LicenseFragment extends Fragment {

    protected static final String TAG = "d";

    public static LicenseFragment newInstance() {
        return new LicenseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set in onCreateView, so the title changes each time the view is rebuilt, such as when
        // the screen comes back from the back stack.
        if (getActivity() != null && getActivity() instanceof HelpActivity) {
            HelpActivity activity = (HelpActivity) getActivity();
            activity.setActionBarTitle(getString(R.string.help_license_header));
        }
        return inflater.inflate(R.layout.fragment_help_license, container, false);
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null && getActivity() instanceof HelpActivity) {
            HelpActivity activity = (HelpActivity) getActivity();
            activity.setActionBarTitle(getString(R.string.feature_help));
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String url = getString(R.string.help_license_url);

        WebView webView = (WebView) view.findViewById(R.id.view_web);
        webView.loadUrl(url);
    }
}
