/*
 * Shows the advanced composition settings and writes each change straight through to the shared
 * LibraryManager. onViewCreated reads the book session's viewer settings to decide what exists.
 * The whole panel can be locked behind a mask that swallows touches, and the direction and ruby
 * rows are hidden when the book does not allow changing them. Two five-step seek bars drive line
 * and character spacing and redraw their ratio labels. Direction choice and reset go through the
 * parent ViewerSettingsDialog, which later calls updateDirectionText or refreshValues here.
 */
package jp.co.dalvozo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.ViewerPreferences;
import jp.co.dalvozo.library.document.IssueSettings;

public class CompositionSettingsFragment extends Fragment {
    protected static final String TAG = "n";

    /**
     * Set in onCreateView; when visible it covers the settings below it and swallows their
     * touches, so those controls act as disabled.
     */
    private View maskView = null;
    /**
     * directionText and rubySwitch stay null unless the book allows changing that setting, which
     * is why the methods called from the parent check them for null.
     */
    private TextView directionText = null;
    private SwitchCompat rubySwitch = null;
    /**
     * The seek bars and their labels are bound in onViewCreated; refreshValues uses the seek bars
     * without a null check, so it may only run after the view exists.
     */
    private SeekBar lineSpacingSeekBar = null;
    private TextView lineSpacingText = null;
    private SeekBar charSpacingSeekBar = null;
    private TextView charSpacingText = null;

    public static CompositionSettingsFragment newInstance() {
        final CompositionSettingsFragment fragment = new CompositionSettingsFragment();
        return fragment;
    }

    /**
     * Called by the parent dialog from onDestroyDialog to read the direction name from preferences
     * again; does nothing when the direction row was hidden.
     */
    protected void updateDirectionText() {
        if (directionText != null) {
            final LibraryManager manager = LibraryManager.getInstance();
            directionText.setText(manager.getViewerPreferences().getCompositionDirectionName(getContext()));
        }
    }

    /**
     * Runs when the parent gets a positive result for action 502. The preferences are reset first,
     * then every control is reloaded from them.
     */
    protected void refreshValues() {
        final LibraryManager manager = LibraryManager.getInstance();
        manager.resetComposition();

        if (directionText != null) {
            directionText.setText(manager.getViewerPreferences().getCompositionDirectionName(getContext()));
        }

        if (rubySwitch != null) {
            rubySwitch.setChecked(manager.getViewerPreferences().isRubyEnabled());
        }

        // Changing the progress here fires the seek bar listener, which writes the value to the
        // manager again and redraws the ratio label; this method does not update the labels
        // itself.
        lineSpacingSeekBar.setProgress(manager.getViewerPreferences().getCompositionLineSpacing());
        charSpacingSeekBar.setProgress(manager.getViewerPreferences().getCompositionCharSpacing());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View scrollView = inflater.inflate(R.layout.mrsw_dialog_composition_settings, container, false);

        ((TextView) scrollView.findViewById(R.id.mrsw_text_line_spacing_min)).setText(String.format("%s", ViewerPreferences.getDefaultSpeechRateLow()));
        ((TextView) scrollView.findViewById(R.id.mrsw_text_line_spacing_max)).setText(String.format("%s", ViewerPreferences.getDefaultSpeechRateHigh()));
        ((TextView) scrollView.findViewById(R.id.mrsw_text_char_spacing_min)).setText(String.format("%s", ViewerPreferences.getDefaultOffset()));
        ((TextView) scrollView.findViewById(R.id.mrsw_text_char_spacing_max)).setText(String.format("%s", ViewerPreferences.getDefaultOpacityRatio()));

        // The mask consumes every touch by returning true, so a tap on a masked row never reaches
        // the controls underneath.
        maskView = scrollView.findViewById(R.id.mrsw_layout_mask);
        maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // マスクをタッチしたときには何もしない。
                return true;
            }
        });

        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LibraryManager manager = LibraryManager.getInstance();
        final IssueSettings.ViewerSettings viewerSettings = manager.getBookSession().getConfig();

        final SwitchCompat advanceSwitch = ((SwitchCompat) view.findViewById(R.id.mrsw_switch_advance));
        // When composition is allowed, the switch controls the mask: on hides it, off shows it.
        // For example, turning the switch off stores false and makes the mask visible again,
        // locking the rows below.
        if (viewerSettings.isEnabled()) {
            final boolean isSwitchOn = manager.getViewerPreferences().isCompositionEnabledForJapanese();
            advanceSwitch.setChecked(isSwitchOn);
            advanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LibraryManager.getInstance().setCompositionSettingsEnabled(isChecked);
                    maskView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                }
            });

            maskView.setVisibility(isSwitchOn ? View.GONE : View.VISIBLE);

        } else {
            advanceSwitch.setEnabled(false);
            advanceSwitch.setChecked(false);

            maskView.setVisibility(View.VISIBLE);
        }

        if (viewerSettings.isChangeableDirection()) {
            directionText = (TextView) view.findViewById(R.id.mrsw_text_direction);
            directionText.setText(manager.getViewerPreferences().getCompositionDirectionName(getContext()));

            // The direction is chosen in the parent dialog through showTitleDialog(611); outside a
            // ViewerSettingsDialog the tap does nothing.
            view.findViewById(R.id.mrsw_layout_direction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() instanceof ViewerSettingsDialog) {
                        ((ViewerSettingsDialog) getParentFragment()).showTitleDialog(611);
                    }
                }
            });
        } else {
            // Hides the whole direction row when the book fixes the direction; directionText then
            // stays null.
            view.findViewById(R.id.mrsw_layout_expand_direction).setVisibility(View.GONE);
        }

        if (viewerSettings.isChangeableRubyVisibility()) {
            rubySwitch = ((SwitchCompat) view.findViewById(R.id.mrsw_switch_ruby));
            rubySwitch.setChecked(manager.getViewerPreferences().isRubyEnabled());
            rubySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LibraryManager.getInstance().setCompositionRuby(isChecked);
                }
            });

            // Tapping anywhere on the ruby row flips the switch, which runs the listener above and
            // stores the new value.
            view.findViewById(R.id.mrsw_layout_expand_ruby).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rubySwitch != null) {
                        rubySwitch.toggle();
                    }
                }
            });
        } else {
            view.findViewById(R.id.mrsw_layout_expand_ruby).setVisibility(View.GONE);
        }

        // Max 4 gives five steps, 0 to 4, and the progress is passed unchanged to
        // setCompositionLineSpacing.
        lineSpacingSeekBar = (SeekBar) view.findViewById(R.id.mrsw_seekbar_line_spacing);
        lineSpacingSeekBar.setMax(4);
        // The progress is set before the listener is attached, so this initial value is not
        // written back to the manager.
        lineSpacingSeekBar.setProgress(manager.getViewerPreferences().getCompositionLineSpacing());
        lineSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final LibraryManager manager = LibraryManager.getInstance();
                manager.setCompositionLineSpacing(progress);

                // The label shows the resulting ratio read back from the preferences, not the raw
                // step, formatted with the mrsw_composition_settings_format_ji string.
                lineSpacingText.setText(getString(R.string.mrsw_composition_settings_format_ji, manager.getViewerPreferences().getLineSpacingRatio()));
            }
        });

        lineSpacingText = (TextView) view.findViewById(R.id.mrsw_text_line_spacing);
        lineSpacingText.setText(getString(R.string.mrsw_composition_settings_format_ji, manager.getViewerPreferences().getLineSpacingRatio()));

        charSpacingSeekBar = (SeekBar) view.findViewById(R.id.mrsw_seekbar_char_spacing);
        charSpacingSeekBar.setMax(4);
        charSpacingSeekBar.setProgress(manager.getViewerPreferences().getCompositionCharSpacing());
        charSpacingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final LibraryManager manager = LibraryManager.getInstance();
                manager.setCompositionCharSpacing(progress);

                charSpacingText.setText(getString(R.string.mrsw_composition_settings_format_ji, manager.getViewerPreferences().getCharSpacingRatio()));
            }
        });

        charSpacingText = (TextView) view.findViewById(R.id.mrsw_text_char_spacing);
        charSpacingText.setText(getString(R.string.mrsw_composition_settings_format_ji, manager.getViewerPreferences().getCharSpacingRatio()));

        ((Button) view.findViewById(R.id.mrsw_button_reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset goes through the parent dialog with id 502;
                // ViewerSettingsDialog.onDialogResult handles a positive result for that id by
                // calling refreshValues on this fragment.
                if (getParentFragment() instanceof ViewerSettingsDialog) {
                    ((ViewerSettingsDialog) getParentFragment()).showActionById(502);
                }
            }
        });
    }
}
