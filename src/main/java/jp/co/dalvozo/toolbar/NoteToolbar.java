/*
 * Runs a note toolbar built on EditToolbar that offers only six colour buttons and no stroke or
 * undo controls. showWithListener stores the listener and calls initViews, which inflates and
 * wires the buttons once. On every call initViews re-selects the colour saved in AnnotationSession
 * under hostId. Choosing a colour saves it, moves the selected background and swaps the palette
 * button's image for that colour's own drawable rather than tinting a shared icon.
 */
package jp.co.dalvozo.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dalvozo.library.R;
import jp.co.dalvozo.annotation.AnnotationSession;

public class NoteToolbar extends EditToolbar
{
	private static final String TAG = "f";
	
	private ImageButton colorYellowButton = null;
	private ImageButton colorPinkButton = null;
	private ImageButton colorGreenButton = null;
	private ImageButton colorOrangeButton = null;
	private ImageButton colorAquaButton = null;
	private ImageButton colorPurpleButton = null;
	
	public NoteToolbar(Context context)
	{
		super(context);

		// hostId keys this toolbar's colour in AnnotationSession separately from the other
		// toolbars, and is passed to onToolSelected from the trash button.
		hostId = 2;
	}
	
	// 色: 1=黄, 2=ピンク, 3=緑, 4=オレンジ, 5=水色, 6=紫
	private void selectColor(int index)
	{
		// The index is saved before the buttons are updated because updateColorIcon reads it back
		// from the session. An index outside 1 to 6 marks no button.
		AnnotationSession.getInstance().setToolColor(hostId, index);
		colorYellowButton.setBackgroundResource(index == 1 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorPinkButton.setBackgroundResource(index == 2 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorGreenButton.setBackgroundResource(index == 3 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorOrangeButton.setBackgroundResource(index == 4 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorAquaButton.setBackgroundResource(index == 5 ? R.drawable.mrsw_edit_palette_selected : 0);
		colorPurpleButton.setBackgroundResource(index == 6 ? R.drawable.mrsw_edit_palette_selected : 0);
		updateColorIcon();
	}

	private void initViews()
	{
		long delay = 0;
		
		// Inflating and wiring happen only once, while contentView is null; reopening only
		// re-syncs the colour and shows the toolbar.
		if(contentView == null) {
			inflateLayout(R.layout.mrsw_toolbar_edit_note);

			// ペンの色ボタン設定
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
			
			// Only the first opening waits the platform's short animation time before showing;
			// later openings use 0.
			delay = getResources().getInteger(android.R.integer.config_shortAnimTime);
		}
		
		selectColor(AnnotationSession.getInstance().getToolColorIndex(hostId));

		showAfterDelay(delay);
	}

	private void updateColorIcon()
	{
		Drawable drawable = null;
		
		int colorIndex = AnnotationSession.getInstance().getToolColorIndex(hostId);
		// Each colour has its own drawable. An index outside 1 to 6 leaves drawable null, so the
		// palette button is given no image.
		switch(colorIndex) {
		case 1: drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_palette_color_yellow); break;
		case 2: drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_palette_color_pink); break;
		case 3: drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_palette_color_green); break;
		case 4: drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_palette_color_orange); break;
		case 5: drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_palette_color_aqua); break;
		case 6: drawable = ContextCompat.getDrawable(getContext(), R.drawable.mrsw_edit_palette_color_purple); break;
		}

		paletteButton.setImageDrawable(drawable);
	}

	public void showWithListener(boolean visible, EditToolbarListener l)
	{
		listener = l;
		initViews();
		super.showIf(visible);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.mrsw_button_draw) {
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
		} else if(id == R.id.mrsw_button_color_yellow) {
			selectColor(1);
		} else if(id == R.id.mrsw_button_color_pink) {
			selectColor(2);
		} else if(id == R.id.mrsw_button_color_green) {
			selectColor(3);
		} else if(id == R.id.mrsw_button_color_orange) {
			selectColor(4);
		} else if(id == R.id.mrsw_button_color_aqua) {
			selectColor(5);
		} else if(id == R.id.mrsw_button_color_purple) {
			selectColor(6);
		}
	}
}
