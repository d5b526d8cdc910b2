/*
 * Shows one help section: a WebView loads a URL read from a string resource whose name is built by
 * formatting a pattern with a page index. For the basic section, a RecyclerView of titles lets the
 * user pick which page to load. newInstance stores the section type, item count and the title and
 * URL name patterns in the arguments. onCreateView reads them and builds the list only for type 1;
 * for any other type it hides the list and loads page 0 at once. showPage is the one path that
 * loads a page and moves the highlight between rows.
 */
package jp.co.dalvozo.help;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.dalvozo.common.support.ThumbnailHelper;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

public class HelpFragment extends Fragment {
    // region Private Members

    private static final String TAG = "a";

    /**
     * Index of the highlighted row; -1 means none yet, so the first showPage call has no previous
     * row to reset.
     */
    private int currentPosition = -1;
    private WebView webView;
    private RecyclerView recyclerView;
    /**
     * Set in onCreateView from the arguments, and showPage formats it, so showPage must not run
     * before onCreateView.
     */
    private String urlFormat;

    // endregion Private Members

    public static HelpFragment newInstance(int helpType) {
        Bundle arguments = new Bundle();
        arguments.putInt("type", helpType);

        // A type outside 1 to 5 matches no case, so the bundle holds only the type and no count or
        // name patterns.
        switch (helpType) {
            case 1:
                // 基本操作
                arguments.putInt("itemCount", 5);
                // %1$02d pads the index to two digits, so index 3 yields the resource name
                // "mrsw_help_title_basic03".
                arguments.putString("titleFormatString", "mrsw_help_title_basic%1$02d");
                arguments.putString("urlFormatString", "mrsw_help_url_basic%1$02d");
                break;

            case 2:
                // 編集
                arguments.putInt("itemCount", 1);
                arguments.putString("titleFormatString", "mrsw_help_title_edit%1$02d");
                arguments.putString("urlFormatString", "mrsw_help_url_edit%1$02d");
                break;

            case 3:
                // 音声読み上げ
                arguments.putInt("itemCount", 1);
                arguments.putString("titleFormatString", "mrsw_help_title_tts%1$02d");
                arguments.putString("urlFormatString", "mrsw_help_url_tts%1$02d");
                break;

            case 4:
                // つぶやき
                arguments.putInt("itemCount", 1);
                arguments.putString("titleFormatString", "mrsw_help_title_tweet%1$02d");
                arguments.putString("urlFormatString", "mrsw_help_url_tweet%1$02d");
                break;

            case 5:
                // 切り抜き
                arguments.putInt("itemCount", 1);
                arguments.putString("titleFormatString", "mrsw_help_title_crop%1$02d");
                arguments.putString("urlFormatString", "mrsw_help_url_crop%1$02d");
                break;
        }

        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    // region Support Methods

    private void showPage(int position) {
        // Position 0 with the basic pattern gives "mrsw_help_url_basic00". That name is resolved
        // to a string id in the app package, and the string's value is the URL passed to the
        // WebView.
        String urlFormatString = String.format(urlFormat, position);

        String url = getString(getResources().getIdentifier(urlFormatString, "string",
                getActivity().getPackageName()));

        // 選択中の項目を強調表示
        if (recyclerView != null) {
            // findViewHolderForLayoutPosition returns null for rows not currently laid out, so the
            // previous row is recolored only if it is on screen.
            if (currentPosition >= 0) {
                HelpSectionAdapter.HelpItemHolder lastHelpItemHolder = (HelpSectionAdapter.HelpItemHolder)recyclerView.findViewHolderForLayoutPosition(currentPosition);
                if (lastHelpItemHolder != null) {
                    lastHelpItemHolder.titleView.setBackgroundResource(R.color.mrsw_white);
                    lastHelpItemHolder.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mrsw_grey600));
                }
            }

            HelpSectionAdapter.HelpItemHolder currentHelpItemHolder = (HelpSectionAdapter.HelpItemHolder)recyclerView.findViewHolderForLayoutPosition(position);
            if (currentHelpItemHolder != null) {
                currentHelpItemHolder.titleView.setBackgroundResource(R.color.mrsw_colorAccent);
                currentHelpItemHolder.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mrsw_white));
            }
        }
        // Recorded even when no holder was found, so the next call still resets this position by
        // index.
        currentPosition = position;

        webView.loadUrl(url);
        webView.getSettings().setBuiltInZoomControls(false);
    }

    // endregion Support Methods

    // region Overridden Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int type = getArguments().getInt("type");
        urlFormat = getArguments().getString("urlFormatString");


        View view = inflater.inflate(R.layout.mrsw_fragment_help, container, false);

        webView = (WebView)view.findViewById(R.id.mrsw_widget_webview);
        recyclerView = (RecyclerView)view.findViewById(R.id.mrsw_widget_recyclerview);

        // Only the basic section (type 1) has several pages and a list; every other type has one
        // page.
        if (type == 1) {
            //region Basic Views

            final LibraryManager libraryManager = LibraryManager.getInstance();

            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // For the basic section the count is 5. With no table in the book session it drops to
            // 4, and since rows cover positions 0 to count-1, the last title and page (index 4)
            // are no longer offered.
            int adpaterSize = getArguments().getInt("itemCount");
            if (!libraryManager.getBookSession().hasAnyTable()) {
                adpaterSize--;
            }
            String titleFormat = getArguments().getString("titleFormatString");
            // Receives the "index" a clicked row puts in its Bundle; a missing key reads as 0.
            ThumbnailHelper.BundleCallback listener = new ThumbnailHelper.BundleCallback() {
                @Override
                public void onBundleReceived(Bundle bundle) {
                    int selectedIndex = bundle.getInt("index", 0);
                    showPage(selectedIndex);
                }
            };

            HelpSectionAdapter adapter = new HelpSectionAdapter(adpaterSize, titleFormat, listener);

            recyclerView.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getActivity().getBaseContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // Medium animation
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPage(0);
                }
            }, libraryManager.mediumAnimDuration);

            //endregion
        } else {
            //region Section Views

            recyclerView.setVisibility(View.GONE);
            // With the field null, showPage skips its highlight block entirely.
            recyclerView = null;
            showPage(0);

            //endregion
        }

        return view;
    }

    // endregion Overridden Methods
}
