/*
 * Shows the font settings screen. An auto-download switch is stored in the shared LibraryManager
 * and, when turned on, starts a font download through MrswFontManager after a delay. A delete
 * button hands its confirmation to the parent ViewerSettingsDialog, which calls
 * deleteDownloadedFonts once the deletion is confirmed.
 */
package jp.co.dalvozo.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.mecl.font.MrswFontManager;

public class FontSettingsFragment extends Fragment {
    protected static final String TAG = "o";

    /**
     * Package-visible and bound in onViewCreated; the row's click listener checks it for null
     * before toggling.
     */
    SwitchCompat autoDownloadSwitch = null;

    public static FontSettingsFragment newInstance() {
        final FontSettingsFragment fragment = new FontSettingsFragment();
        return fragment;
    }

    protected void downloadFonts() {
        MrswFontManager.tryExecuteDownload();
    }

    /**
     * Called from ViewerSettingsDialog.onDialogResult for a positive result with action 501, which
     * then shows a done toast.
     */
    protected void deleteDownloadedFonts() {
        MrswFontManager.deleteAllDownloadFontData(getContext(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrsw_dialog_font_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LibraryManager manager = LibraryManager.getInstance();

        autoDownloadSwitch = ((SwitchCompat) view.findViewById(R.id.mrsw_switch_auto_download));
        // The switch is set before the listener is attached, so restoring the stored state does
        // not start a download.
        final boolean usesFontDownload = manager.getViewerPreferences().isFontDownloadSettingsEnabled();

        autoDownloadSwitch.setChecked(usesFontDownload);
        autoDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final LibraryManager manager = LibraryManager.getInstance();

                // Only turning the switch on starts a download; turning it off just stores false
                // and removes no font data.
                if (isChecked) {
                    // The Handler is bound to the thread running this listener, so downloadFonts
                    // runs there after manager.longAnimDuration milliseconds; the setting below is
                    // stored first, before the download starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadFonts();
                        }
                    }, manager.longAnimDuration);
                }

                manager.setFontDownloadSettingsEnabled(isChecked);
            }
        });

        // Tapping anywhere on the row flips the switch, which runs the listener above.
        view.findViewById(R.id.mrsw_layout_auto_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoDownloadSwitch != null) {
                    autoDownloadSwitch.toggle();
                }
            }
        });

        final Button deleteButton = ((Button) view.findViewById(R.id.mrsw_button_delete_font_data));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof ViewerSettingsDialog) {
                    ((ViewerSettingsDialog) getParentFragment()).showActionById(501);
                }
            }
        });

        // Tints the delete icon with the primary color and places it on the right side of the
        // button.
        final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_ic_delete);
        ColorHelper.tintPrimary(getContext(), drawable);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
}
