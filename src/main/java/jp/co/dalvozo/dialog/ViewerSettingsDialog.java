/*
 * Hosts the viewer settings as a dialog whose content is a stack of child fragments. A pager is
 * the root screen, and the show methods push the speech, text, font and advanced composition
 * screens onto the child back stack, each changing the toolbar title and icon. The back key and
 * the toolbar navigation icon both go through navigateBack, which pops one screen or dismisses the
 * dialog at the root. Child screens send confirmed actions to onDialogResult, which dispatches on
 * the "action" value to voice data, font or composition work, or forwards them to the outer
 * listener. Opening and closing are logged through EventLogger.
 */
package jp.co.dalvozo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.viewer.log.EventLogger;
import jp.co.dalvozo.speech.engine.SpeechController;

public class ViewerSettingsDialog extends BaseDialogFragment implements BaseDialogFragment.DialogListener {
    public static final String TAG = "l";

    /**
     * Cleared by onCancel and passed to EventLogger.logMenuEnd in onStop, so a cancelled dialog is
     * logged differently from one closed any other way.
     */
    private boolean saveOnStop = true;

    public static ViewerSettingsDialog newInstance() {
        final ViewerSettingsDialog dialog = new ViewerSettingsDialog();
        return dialog;
    }

    @Override
    public void onDialogResult(Bundle result, int button) {
        // Only the positive button does anything; any other button, or an action missing from the
        // bundle (read as 0), is ignored.
        if (button == Dialog.BUTTON_POSITIVE) {
            // Taken now, as the dialog may be closed before the speech work below starts or ends.
            final Context context = getContext();
            switch (result.getInt("action", 0)) {
                case 22: // download voice data
                    // The progress is shown first, then the voice data work is posted with the
                    // platform's medium animation time as its delay.
                    showProgress(true);
                    dialogView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The listener reuses OnPlaybackListener: onPlaybackStateChanged
                            // reports success with a toast, and onPlaybackProgress dismisses the
                            // progress.
                            SpeechController.downloadVoiceData(context, new Callbacks.OnPlaybackListener() {
                                @Override
                                public void onPlaybackStateChanged() {
                                    Toast.makeText(context, R.string.mrsw_message_common_success, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPlaybackProgress(int progress) {
                                    dismissProgress();

                                    // The speech screen is refreshed only if the dialog is still
                                    // open and the screen is in its child manager. Otherwise the
                                    // lookup misses and nothing runs.
                                    final Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentByTag(SpeechSettingsFragment.TAG) : null;
                                    if (fragment instanceof SpeechSettingsFragment) {
                                        ((SpeechSettingsFragment) fragment).updateDictionaryButton();
                                    }
                                }
                            });
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    break;
                case 23: // delete voice data
                    showProgress(false);
                    dialogView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SpeechController.deleteVoiceData(context, new SpeechController.CompletionListener() {
                                @Override
                                public void onComplete() {
                                    dismissProgress();

                                    final Fragment fragment = isAdded() ? getChildFragmentManager().findFragmentByTag(SpeechSettingsFragment.TAG) : null;
                                    if (fragment instanceof SpeechSettingsFragment) {
                                        ((SpeechSettingsFragment) fragment).updateDictionaryButton();
                                    }
                                }
                            });
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    break;
                // Action 222 is not handled here; the result is passed unchanged to the outer
                // listener, if one is set.
                case 222:
                    if (listener != null) {
                        listener.onDialogResult(result, button);
                    }
                    break;
                case 501: // delete downloaded fonts
                    // The font and composition cases look the child up by its tag; if that screen
                    // is no longer in the child manager the call is skipped, but the done toast
                    // for 501 is still shown.
                    final Fragment fragment = getChildFragmentManager().findFragmentByTag(FontSettingsFragment.TAG);
                    if (fragment != null && fragment instanceof FontSettingsFragment) {
                        ((FontSettingsFragment) fragment).deleteDownloadedFonts();
                    }

                    Toast.makeText(getContext(), R.string.mrsw_message_common_done, Toast.LENGTH_SHORT).show();
                    break;
                case 502: // reset composition settings
                    final Fragment fragment3 = getChildFragmentManager().findFragmentByTag(CompositionSettingsFragment.TAG);
                    if (fragment3 != null && fragment3 instanceof CompositionSettingsFragment) {
                        ((CompositionSettingsFragment) fragment3).refreshValues();
                    }
                    break;
            }
        }
    }

    /**
     * Adds type 400 to the caller's bundle, changing it in place, and forwards it as a positive
     * result; without a listener the bundle is left untouched.
     */
    protected void notifyCallbackWithType(Bundle result) {
        if (listener != null) {
            result.putInt("type", 400);
            listener.onDialogResult(result, Dialog.BUTTON_POSITIVE);
        }
    }

    @Override
    public void onDialogClosed(String tag) {
    }

    /**
     * Decides by the child back stack depth. Example: pager, then text settings (depth 1), then
     * font settings (depth 2). Back at depth 2 pops to text settings and restores its title. Back
     * at depth 1 pops to the pager and restores the root title and close icon. Back at depth 0
     * dismisses the dialog. Depth 2 assumes text settings lies beneath; deeper stacks match no
     * case and the press is ignored.
     */
    public void navigateBack() {
        switch (getChildFragmentManager().getBackStackEntryCount()) {
            case 0:
                // dismissAllowingStateLoss lets the dialog close even after its state was saved.
                dismissAllowingStateLoss();
                break;
            case 1:
                toolbar.setTitle(getString(R.string.mrsw_drawer_item_viewer_settings));
                toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_close, R.color.mrsw_colorPrimary));
                getChildFragmentManager().popBackStack();
                break;
            case 2:
                toolbar.setTitle(getString(R.string.mrsw_text_settings_title_text));
                getChildFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Sends a new positive result with type 400 and action 212 to the outer listener; nothing
     * happens without a listener.
     */
    protected void sendPresetAction() {
        if (listener != null) {
            final Bundle result = new Bundle();
            result.putInt("type", 400);
            result.putInt("action", 212);

            listener.onDialogResult(result, Dialog.BUTTON_POSITIVE);
        }
    }

    /**
     * Each show method sets the toolbar before the transaction, replaces the container's content
     * and adds the entry to the back stack under the screen's TAG, which is also how
     * onDialogResult and onDestroyDialog find the screen later.
     */
    protected void showSpeechSettings() {
        toolbar.setTitle(getString(R.string.mrsw_viewer_settings_item_speech));
        toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_back, R.color.mrsw_colorPrimary));

        getChildFragmentManager().beginTransaction()
                .replace(R.id.mrsw_layout_container, SpeechSettingsFragment.newInstance(), SpeechSettingsFragment.TAG)
                .addToBackStack(SpeechSettingsFragment.TAG)
                .commit();
    }

    protected void showTextSettings() {
        toolbar.setTitle(getString(R.string.mrsw_text_settings_title_text));
        toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_back, R.color.mrsw_colorPrimary));

        getChildFragmentManager().beginTransaction()
                .replace(R.id.mrsw_layout_container, TextSettingsFragment.newInstance(), TextSettingsFragment.TAG)
                .addToBackStack(TextSettingsFragment.TAG)
                .commit();
    }

    protected void showFontSettings() {
        toolbar.setTitle(getString(R.string.mrsw_text_settings_item_font_settings));
        toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_back, R.color.mrsw_colorPrimary));

        getChildFragmentManager().beginTransaction()
                .replace(R.id.mrsw_layout_container, FontSettingsFragment.newInstance(), FontSettingsFragment.TAG)
                .addToBackStack(FontSettingsFragment.TAG)
                .commit();
    }

    protected void showAdvancedSettings() {
        toolbar.setTitle(getString(R.string.mrsw_text_settings_item_advanced_settings));
        toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_back, R.color.mrsw_colorPrimary));

        getChildFragmentManager().beginTransaction()
                .replace(R.id.mrsw_layout_container, CompositionSettingsFragment.newInstance(), CompositionSettingsFragment.TAG)
                .addToBackStack(CompositionSettingsFragment.TAG)
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Width is fitted once the dialog exists and again on every configuration change below.
        adjustDialogWidth(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        saveOnStop = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustDialogWidth(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The listener consumes the release of the back key and sends it to navigateBack, so back
        // leaves one child screen at a time instead of closing the dialog; other key events keep
        // their default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateBack();
                    return true;
                }
                return false;
            }
        });

        // The title feature is dropped here, before the dialog's content is set, as requestFeature
        // requires; the toolbar from the layout shows the title instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // dialogView and toolbar are inherited fields the other methods use, so this must run
        // before any show method or navigateBack.
        dialogView = inflater.inflate(R.layout.mrsw_common_container_with_actionbar, container);

        toolbar = (Toolbar) dialogView.findViewById(R.id.mrsw_widget_toolbar);
        toolbar.setTitle(getString(R.string.mrsw_drawer_item_viewer_settings));
        toolbar.setNavigationIcon(ColorHelper.tintDrawableWith(getContext(), R.drawable.mrsw_menu_close, R.color.mrsw_colorPrimary));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });

        // The pager is added only on first creation; after recreation the child manager restores
        // its own fragments, and adding again would stack a second pager.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.mrsw_layout_container, ViewerSettingsPagerFragment.newInstance(getArguments()), ViewerSettingsPagerFragment.TAG)
                    .commit();
        }

        return dialogView;
    }

    @Override
    public void onDestroyDialog(View dialogView) {
        // Asks each child screen still held by the child manager to update its label text; screens
        // not found by tag are skipped.
        final Fragment textFragment = getChildFragmentManager().findFragmentByTag(TextSettingsFragment.TAG);
        if (textFragment instanceof TextSettingsFragment) {
            ((TextSettingsFragment) textFragment).updateColorTypeText();
        }

        final Fragment compositionFragment = getChildFragmentManager().findFragmentByTag(CompositionSettingsFragment.TAG);
        if (compositionFragment != null && compositionFragment instanceof CompositionSettingsFragment) {
            ((CompositionSettingsFragment) compositionFragment).updateDirectionText();
        }

        final Fragment speechFragment = getChildFragmentManager().findFragmentByTag(SpeechSettingsFragment.TAG);
        if (speechFragment != null && speechFragment instanceof SpeechSettingsFragment) {
            ((SpeechSettingsFragment) speechFragment).updateVoiceName();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start and end of this menu are logged in pairs through onStart and onStop.
        EventLogger.logMenuStart(getContext(), "config");
    }

    @Override
    public void onStop() {
        super.onStop();

        EventLogger.logMenuEnd(getContext(), null, saveOnStop);
    }
}
