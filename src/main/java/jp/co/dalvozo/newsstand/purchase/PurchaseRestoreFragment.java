/*
 * Inflates the restore page and passes its button press to the enclosing PurchaseDialogFragment;
 * this fragment restores nothing itself and keeps no state.
 */
package jp.co.dalvozo.newsstand.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dalvozo.newsstand.dialog.PurchaseDialogFragment;
import jp.ractive.newsstandhachimaruhero.R;

/**
 * Step 1 of the purchase dialogs: the restore page. Its button hands the restore to the parent
 * dialog, which has the main activity restore the purchases and closes.
 */
public class PurchaseRestoreFragment extends Fragment {

    /**
     * No arguments are needed, since the page shows only fixed layout content.
     */
    public static Fragment newInstance() {
        return new PurchaseRestoreFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_restore, container, false);

        view.findViewById(R.id.button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment acts only when it is nested in a PurchaseDialogFragment; shown on
                // its own or under another parent, the button does nothing.
                if (getParentFragment() instanceof PurchaseDialogFragment) {
                    ((PurchaseDialogFragment) getParentFragment()).notifyAndDismiss();
                }
            }
        });

        return view;
    }
}
