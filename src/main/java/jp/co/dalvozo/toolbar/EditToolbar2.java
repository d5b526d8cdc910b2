/*
 * Runs an editing toolbar with three stroke-weight buttons, six colour buttons, undo and redo, on
 * top of EditToolbar. showWithListener stores the listener, then initViews inflates and wires the
 * buttons the first time. On every call it reloads the stroke level and colour index saved in
 * AnnotationSession under hostId. Picking a stroke or colour writes it back to the session, moves
 * the selected background to that button and retints the palette button through updateIcon. The
 * selection methods need the buttons that the first showWithListener call creates, while the undo
 * and redo setters do nothing until then.
 */
package jp.co.dalvozo.toolbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.annotation.AnnotationSession;

public class EditToolbar2 extends EditToolbar
{
	private static final String TAG = "e";
	
	private ImageButton undoButton = null;
	private ImageButton redoButton = null;
	private ImageButton strokeBoldButton = null;
	private ImageButton strokeRegularButton = null;
	private ImageButton strokeLightButton = null;
	private ImageButton colorYellowButton = null;
	private ImageButton colorPinkButton = null;
	private ImageButton colorGreenButton = null;
	private ImageButton colorOrangeButton = null;
	private ImageButton colorAquaButton = null;
	private ImageButton colorPurpleButton = null;
	
	public EditToolbar2(Context context)
	{
		super(context);

		// hostId is the key under which this toolbar's stroke and colour choices are saved in
		// AnnotationSession, and the value handed to onToolSelected from the trash button.
		hostId = 3;
	}
	
	// 太さ: 2=太, 1=標準, 0=細
	private void selectStroke(int level)
	{
		// The level is saved first and only the button whose level matches gets the selected
		// background; resource 0 clears the others. A level outside 0 to 2 leaves no stroke button
		// marked. updateIcon then reads the level back from the session, not from the argument.
		AnnotationSession.getInstance().setToolStrokeLevel(hostId, level);
		strokeBoldButton.setBackgroundResource(level == 2 ? R.drawable.mrsw_edit_palette_selected : 0);
		strokeRegularButton.setBackgroundResource(level == 1 ? R.drawable.mrsw_edit_palette_selected : 0);
		strokeLightButton.setBackgroundResource(level == 0 ? R.drawable.mrsw_edit_palette_selected : 0);
		updateIcon();
	}

	// 色: 1=黄, 2=ピンク, 3=緑, 4=オレンジ, 5=水色, 6=紫
	private void selectColor(int index)
	{
		// Same pattern as selectStroke: save the index, mark only the matching button of the six,
		// and refresh the palette icon. An index outside 1 to 6, for example a session that has no
		// colour yet, leaves every colour button unmarked.
		AnnotationSession.getInstance().setToolColor(hostId, index);
		colorYellowButton.setBackgroundResource(index == 1 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorPinkButton.setBackgroundResource(index == 2 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorGreenButton.setBackgroundResource(index == 3 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorOrangeButton.setBackgroundResource(index == 4 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorAquaButton.setBackgroundResource(index == 5 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorPurpleButton.setBackgroundResource(index == 6 ? R.drawable.mrsw_edit_palette_selected : 0);
		updateIcon();
	}

	private void initViews()
	{
		long delay = 0;
		
		// The layout is inflated and listeners attached only while contentView is null, so later
		// calls skip straight to re-syncing state and buttons are never wired twice.
		if(contentView == null) {
			inflateLayout(R.layout.mrsw_toolbar_edit_highlight);

			// ペンの太さボタンの設定
			strokeBoldButton = (ImageButton)findViewById(R.id.mrsw_button_stroke_bold);
			strokeBoldButton.setOnClickListener(this);
			strokeRegularButton = (ImageButton)findViewById(R.id.mrsw_button_stroke_regular);
			strokeRegularButton.setOnClickListener(this);
			strokeLightButton = (ImageButton)findViewById(R.id.mrsw_button_stroke_light);
			strokeLightButton.setOnClickListener(this);

			// ペンの色ボタンの設定
			colorYellowButton = (ImageButton)findViewById(R.id.mrsw_button_color_yellow);
			colorYellowButton.setOnClickListener(this);
			colorPinkButton = (ImageButton)findViewById(R.id.mrsw_button_color_pink);
			colorPinkButton.setOnClickListener(this);
			colorGreenButton = (ImageButton)findViewById(R.id.mrsw_button_color_green);
			colorGreenButton.setOnClickListener(this);
			colorOrangeButton = (ImageButton)findViewById(R.id.mrsw_button_color_orange);
			colorOrangeButton.setOnClickListener(this);
			colorAquaButton = (ImageButton)findViewById(R.id.mrsw_button_color_aqua);
			colorAquaButton.setOnClickListener(this);
			colorPurpleButton = (ImageButton)findViewById(R.id.mrsw_button_color_purple);
			colorPurpleButton.setOnClickListener(this);

			// Undoボタンの設定
			undoButton = (ImageButton)findViewById(R.id.mrsw_button_undo);
			ColorHelper.tintButton(getContext(), undoButton, R.color.mrsw_white);
			undoButton.setOnClickListener(this);
			
			// Redoボタンの設定
			redoButton = (ImageButton)findViewById(R.id.mrsw_button_redo);
			ColorHelper.tintButton(getContext(), redoButton, R.color.mrsw_white);
			redoButton.setOnClickListener(this);
			
			// Only the first opening waits the platform's short animation time before showing;
			// reopening an already built toolbar uses a delay of 0.
			delay = getResources().getInteger(android.R.integer.config_shortAnimTime);
		}
		
		// Runs on every opening, so the highlighted buttons and palette icon follow whatever
		// AnnotationSession now holds for hostId. It must come after the inflate block because
		// selectStroke and selectColor dereference the button fields.
		selectStroke(AnnotationSession.getInstance().getToolStrokeLevel(hostId));
		selectColor(AnnotationSession.getInstance().getToolColorIndex(hostId));
		// Undo and redo start disabled on every opening; the owner enables them later through
		// setEnabledUndoButton and setEnabledRedoButton.
		setEnabledUndoButton(false);
		setEnabledRedoButton(false);

		showAfterDelay(delay);
	}
	
	private void updateIcon()
	{
		int iconResId = 0;
		int colorResId = 0;
		
		// The palette icon combines both settings: the stroke level picks the drawable and the
		// colour index picks the tint. For example, level 1 with colour 5 gives the regular-stroke
		// icon tinted aqua. An unmatched value leaves its resource id at 0.
		int strokeLevel = AnnotationSession.getInstance().getToolStrokeLevel(hostId);
		switch(strokeLevel) {
		case 2: iconResId = R.drawable.mrsw_edit_palette_stroke_bold; break;
		case 1: iconResId = R.drawable.mrsw_edit_palette_stroke_regular; break;
		case 0: iconResId = R.drawable.mrsw_edit_palette_stroke_light; break;
		}
		
		int colorIndex = AnnotationSession.getInstance().getToolColorIndex(hostId);
		switch(colorIndex) {
		case 1: colorResId = R.color.mrsw_yellow; break;
		case 2: colorResId = R.color.mrsw_pink; break;
		case 3: colorResId = R.color.mrsw_green; break;
		case 4: colorResId = R.color.mrsw_orange; break;
		case 5: colorResId = R.color.mrsw_aqua; break;
		case 6: colorResId = R.color.mrsw_purple; break;
		}

		paletteButton.setImageDrawable(ColorHelper.tintDrawableWith(getContext(), iconResId, colorResId));
	}
	
	public void showWithListener(boolean visible, EditToolbarListener l)
	{
		// The listener is stored before the views are prepared, so clicks arriving after the
		// toolbar appears reach the new listener.
		listener = l;
		initViews();
		super.showIf(visible);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.mrsw_button_draw) {
			// Draw and erase only call setDrawMode when the mode would actually change.
			if(!drawMode) {
				setDrawMode(true);
			}
		} else if(id == R.id.mrsw_button_erase) {
			if(drawMode) {
				setDrawMode(false);
			}
		} else if(id == R.id.mrsw_button_palette) {
			togglePalette();
		} else if(id == R.id.mrsw_button_trash) {
			if(listener != null) {
				listener.onToolSelected(hostId);
			}
		} else if(id == R.id.mrsw_button_undo) {
			if(listener != null) {
				listener.onStashed();
			}
		} else if(id == R.id.mrsw_button_redo) {
			if(listener != null) {
				listener.onPaletteToggled();
			}
		} else if(id == R.id.mrsw_button_stroke_bold) {
			// Each stroke and colour button first forces draw mode, so choosing a pen setting
			// while erasing switches back to drawing before the setting is saved.
			if(!drawMode) {
				setDrawMode(true);
			}
			selectStroke(2);
		} else if(id == R.id.mrsw_button_stroke_regular) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectStroke(1);
		} else if(id == R.id.mrsw_button_stroke_light) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectStroke(0);
		} else if(id == R.id.mrsw_button_color_yellow) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectColor(1);
		} else if(id == R.id.mrsw_button_color_pink) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectColor(2);
		} else if(id == R.id.mrsw_button_color_green) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectColor(3);
		} else if(id == R.id.mrsw_button_color_orange) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectColor(4);
		} else if(id == R.id.mrsw_button_color_aqua) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectColor(5);
		} else if(id == R.id.mrsw_button_color_purple) {
			if(!drawMode) {
				setDrawMode(true);
			}
			selectColor(6);
		}
	}
	
	public void setEnabledRedoButton(boolean enabled)
	{
		if(redoButton != null) {
			if(enabled) {
				ColorHelper.tintButton(getContext(), redoButton, R.color.mrsw_white);
			} else {
				// With PorterDuff DST_OUT the button keeps its own pixels scaled by one minus the
				// filter's alpha. Alpha 0xCC is 204/255 = 0.8, so a disabled button is drawn at
				// about 20% of its normal opacity.
				final int DISABLED_OPACITY = 0xCC000000;
				redoButton.setColorFilter(DISABLED_OPACITY, PorterDuff.Mode.DST_OUT);
			}
			redoButton.setEnabled(enabled);
		}
	}
	
	public void setEnabledUndoButton(boolean enabled)
	{
		// Before the first showWithListener call undoButton is still null, and both setters then
		// return without doing anything.
		if(undoButton != null) {
			if(enabled) {
				ColorHelper.tintButton(getContext(), undoButton, R.color.mrsw_white);
			} else {
				final int DISABLED_OPACITY = 0xCC000000;
				undoButton.setColorFilter(DISABLED_OPACITY, PorterDuff.Mode.DST_OUT);
			}
			undoButton.setEnabled(enabled);
		}
	}
}
