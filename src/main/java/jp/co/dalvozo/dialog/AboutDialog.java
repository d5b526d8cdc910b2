package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class AboutDialog extends Fragment {
    public static final String TAG = "m";

    public static AboutDialog newInstance() {
        final AboutDialog dialog = new AboutDialog();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LibraryManager manager = LibraryManager.getInstance();
        // The view is inflated with attachToRoot false, so the fragment manager adds it to the
        // container.
        final View dialogView = inflater.inflate(R.layout.mrsw_dialog_about, container, false);

        int bookType = manager.getBookType();
        String copyright = null;

        switch (bookType) {
            case 1:
                copyright = "MCMagazine Viewer (by Example Type Co.)";
                break;
            case 3:
                copyright = "MCCatalog+ Viewer (by Example Type Co.)";
                break;
            default:
                copyright = "Sample Viewer Library\nCopyright Example Type Co. All rights reserved.";
                break;
        }

        ((TextView) dialogView.findViewById(R.id.mrsw_text_description)).setText(manager.getDescription().trim());
        ((TextView) dialogView.findViewById(R.id.mrsw_text_copyright)).setText(copyright);
        ((TextView) dialogView.findViewById(R.id.mrsw_text_viewer_version)).setText("Viewer Version 3.5.5");
        ((TextView) dialogView.findViewById(R.id.mrsw_text_uid)).setText(MrswMeCLSupporter.encodeUID(manager.getUserId()));

        return dialogView;
    }
}
