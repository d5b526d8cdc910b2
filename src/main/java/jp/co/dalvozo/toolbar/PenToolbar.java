/*
 * Pen annotation toolbar. It inflates its palette once and mirrors this tool's stroke level and
 * color. Those values are stored in AnnotationSession under hostId, and the palette icon is
 * redrawn from them. Every palette choice is written to the session first and then read back by
 * refreshPenIcon, so the session stays the single source of the current pen. Choosing a stroke or
 * color also switches from erase to draw mode. Button clicks that need the host are forwarded to
 * the EditToolbarListener passed to open.
 */
package jp.co.dalvozo.toolbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;
import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;

public class PenToolbar extends EditToolbar {
    private static final String TAG = "g";
    private ImageButton undoButton = null;
    private ImageButton redoButton = null;
    private ImageButton strokeBoldButton = null;
    private ImageButton strokeRegularButton = null;
    private ImageButton strokeLightButton = null;
    private ImageButton colorBlackButton = null;
    private ImageButton colorRedButton = null;
    private ImageButton colorBlueButton = null;

    public PenToolbar(Context context) {
        super(context);
        // hostId is the key for this toolbar's pen settings in AnnotationSession.
        hostId = 1;
    }

    /**
     * Stroke levels are 0 for light, 1 for regular and 2 for bold. The chosen button gets the
     * selected background and the other two have theirs cleared with 0. The buttons must already
     * be bound by initViews.
     */
    private void updateStrokeButtons(int type) {
        // The session must be updated before refreshPenIcon, because that method reads the level
        // back from the session rather than from type.
        AnnotationSession.getInstance().setToolStrokeLevel(hostId, type);
        strokeBoldButton.setBackgroundResource(type == 2 ? R.drawable.mrsw_edit_palette_selected : 0);
        strokeRegularButton.setBackgroundResource(type == 1 ? R.drawable.mrsw_edit_palette_selected : 0);
        strokeLightButton.setBackgroundResource(type == 0 ? R.drawable.mrsw_edit_palette_selected : 0);
        refreshPenIcon();
    }

    /**
     * Color indices are 11 for black, 12 for red and 13 for blue, highlighted the same way as the
     * stroke buttons.
     */
    private void updateColorButtons(int type) {
        AnnotationSession.getInstance().setToolColor(hostId, type);
        colorBlackButton.setBackgroundResource(type == 11 ? R.drawable.mrsw_edit_palette_selected : 0);
        colorRedButton.setBackgroundResource(type == 12 ? R.drawable.mrsw_edit_palette_selected : 0);
        colorBlueButton.setBackgroundResource(type == 13 ? R.drawable.mrsw_edit_palette_selected : 0);
        refreshPenIcon();
    }

    private void initViews() {
        // Stays 0 on later opens, when the layout already exists, so only the first open waits the
        // platform's short animation time before showing.
        long shortAnimTime = 0;
        // The layout is inflated and the buttons bound only once. Reopening reuses the same views.
        if (contentView == null) {
            inflateLayout(R.layout.mrsw_toolbar_edit_pen);
            strokeBoldButton = (ImageButton) findViewById(R.id.mrsw_button_stroke_bold);
            strokeBoldButton.setOnClickListener(this);
            strokeRegularButton = (ImageButton) findViewById(R.id.mrsw_button_stroke_regular);
            strokeRegularButton.setOnClickListener(this);
            strokeLightButton = (ImageButton) findViewById(R.id.mrsw_button_stroke_light);
            strokeLightButton.setOnClickListener(this);
            colorBlackButton = (ImageButton) findViewById(R.id.mrsw_button_color_black);
            colorBlackButton.setOnClickListener(this);
            colorRedButton = (ImageButton) findViewById(R.id.mrsw_button_color_red);
            colorRedButton.setOnClickListener(this);
            colorBlueButton = (ImageButton) findViewById(R.id.mrsw_button_color_blue);
            colorBlueButton.setOnClickListener(this);
            undoButton = (ImageButton) findViewById(R.id.mrsw_button_undo);
            // Undo and redo are tinted white at bind time, and the disabled state is then applied
            // below.
            ColorHelper.tintButton(getContext(), this.undoButton, R.color.mrsw_white);
            undoButton.setOnClickListener(this);
            redoButton = (ImageButton) findViewById(R.id.mrsw_button_redo);
            ColorHelper.tintButton(getContext(), this.redoButton, R.color.mrsw_white);
            redoButton.setOnClickListener(this);
            shortAnimTime = (long) getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        // Each open resyncs the highlights and icon from the session values, which may have
        // changed since the toolbar was last shown.
        int strokeType = AnnotationSession.getInstance().getToolStrokeLevel(hostId);
        int colorType = AnnotationSession.getInstance().getToolColorIndex(hostId);
        updateStrokeButtons(strokeType);
        updateColorButtons(colorType);
        // Undo and redo start disabled on every open.
        setEnabledUndoButton(false);
        setEnabledRedoButton(false);
        showAfterDelay(shortAnimTime);
    }

    private void refreshPenIcon() {
        int colorRes = 0;
        int strokeRes = 0;
        // An unknown stroke level or color index leaves that resource id at 0.
        switch (AnnotationSession.getInstance().getToolStrokeLevel(hostId)) {
            case 0:
                strokeRes = R.drawable.mrsw_edit_palette_stroke_light;
                break;
            case 1:
                strokeRes = R.drawable.mrsw_edit_palette_stroke_regular;
                break;
            case 2:
                strokeRes = R.drawable.mrsw_edit_palette_stroke_bold;
                break;
        }
        switch (AnnotationSession.getInstance().getToolColorIndex(hostId)) {
            case 11:
                colorRes = R.color.mrsw_black;
                break;
            case 12:
                colorRes = R.color.mrsw_red;
                break;
            case 13:
                colorRes = R.color.mrsw_blue;
                break;
        }
        // The palette button shows the stroke-width drawable tinted with the current pen color.
        paletteButton.setImageDrawable(ColorHelper.tintDrawableWith(getContext(), strokeRes, colorRes));
    }

    /**
     * open sets the listener before initViews so any clicks after showing reach the new listener.
     */
    public void open(boolean using, EditToolbarListener listener) {
        this.listener = listener;
        initViews();
        super.showIf(using);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mrsw_button_draw) {
            if (!drawMode) {
                setDrawMode(true);
            }
        } else if (id == R.id.mrsw_button_erase) {
            if (drawMode) {
                setDrawMode(false);
            }
        } else if (id == R.id.mrsw_button_palette) {
            togglePalette();
        } else if (id == R.id.mrsw_button_trash) {
            if (listener != null) {
                listener.onToolSelected(hostId);
            }
        } else if (id == R.id.mrsw_button_undo) {
            if (listener != null) {
                listener.onStashed();
            }
        } else if (id == R.id.mrsw_button_redo) {
            if (listener != null) {
                listener.onPaletteToggled();
            }
        } else if (id == R.id.mrsw_button_stroke_bold) {
            // Picking a stroke or color while erasing switches back to drawing first, so the
            // choice takes effect on the active tool.
            if (!drawMode) {
                setDrawMode(true);
            }
            updateStrokeButtons(2);
        } else if (id == R.id.mrsw_button_stroke_regular) {
            if (!drawMode) {
                setDrawMode(true);
            }
            updateStrokeButtons(1);
        } else if (id == R.id.mrsw_button_stroke_light) {
            if (!drawMode) {
                setDrawMode(true);
            }
            updateStrokeButtons(0);
        } else if (id == R.id.mrsw_button_color_black) {
            if (!drawMode) {
                setDrawMode(true);
            }
            updateColorButtons(11);
        } else if (id == R.id.mrsw_button_color_red) {
            if (!drawMode) {
                setDrawMode(true);
            }
            updateColorButtons(12);
        } else if (id == R.id.mrsw_button_color_blue) {
            if (!drawMode) {
                setDrawMode(true);
            }
            updateColorButtons(13);
        }
    }

    /**
     * The null check lets this be called before the first open has bound the button. Enabling
     * reapplies the white tint, and disabling applies a fixed color filter in DST_OUT mode.
     */
    public void setEnabledRedoButton(boolean enabled) {
        if (redoButton != null) {
            if (enabled) {
                ColorHelper.tintButton(getContext(), redoButton, R.color.mrsw_white);
            } else {
                redoButton.setColorFilter(-872415232, PorterDuff.Mode.DST_OUT);
            }
            redoButton.setEnabled(enabled);
        }
    }

    /**
     * Mirrors setEnabledRedoButton for the undo button.
     */
    public void setEnabledUndoButton(boolean enabled) {
        if (undoButton != null) {
            if (enabled) {
                ColorHelper.tintButton(getContext(), undoButton, R.color.mrsw_white);
            } else {
                undoButton.setColorFilter(-872415232, PorterDuff.Mode.DST_OUT);
            }
            undoButton.setEnabled(enabled);
        }
    }
}
