/*
 * Models a note on a sheet: a rectangle, a color type that picks its icon and frame drawables, a
 * body text and an optional timestamp title. New notes take their ids from a static counter,
 * loaded notes take the id passed in, and copies keep the source's id. The title is parsed and
 * written with one fixed date pattern, so it round-trips through writeXml and the map constructor.
 * getDateText formats the same date with the device's formats for display. hitTest turns a touch
 * position into a region code, using thresholds divided by the view scale.
 */
package jp.co.dalvozo.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.library.R;

import org.xmlpull.v1.XmlSerializer;

public class NoteInputData extends InputData {
	/**
	 * Shared by parseTitle and getTitle, so Title text is read back with the same pattern it was
	 * written with.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
	/**
	 * Each note made by the no-argument constructor takes the current value and increments it, so
	 * those notes get ids counting up from this start.
	 */
	private static int nextInputId = 1000000;

	private Date titleDate = null;
	private int colorType = 1;
	private String text = null;
	private Rect drawRect = new Rect();
	private String label = null;
	private String memo = null;

	public NoteInputData() {
		super(nextInputId);
		nextInputId++;

		setColorType(AnnotationSession.getInstance().getToolColorIndex(getType()));
	}

	public NoteInputData(int inputId, Map<String, String> data) {
		super(inputId);

		parseTitle(data.get("Title"));
		// Integer.valueOf throws NumberFormatException if ColorType is missing or is not a number.
		setColorType(Integer.valueOf(data.get("ColorType")));
		setText(data.get("Text"));
		setDrawRect(AnnotationXml.parseRect(data.get("Rect")));
	}

	private NoteInputData(NoteInputData data) {
		super(data.getInputId());

		setTitleDate(data.titleDate);
		setColorType(data.colorType);
		setText(data.text);
		setDrawRect(data.drawRect);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public InputData copy() {
		return new NoteInputData(this);
	}

	@Override
	protected XmlSerializer writeXml(XmlSerializer xml) throws IOException {
		xml.startTag(null, "Title");
		xml.text(getTitle());
		xml.endTag(null, "Title");

		xml.startTag(null, "Text");
		xml.text(getText());
		xml.endTag(null, "Text");

		xml.startTag(null, "ColorType");
		xml.text(String.valueOf(colorType));
		xml.endTag(null, "ColorType");

		xml.startTag(null, "Rect");
		xml.text(AnnotationXml.rectToString(drawRect));
		xml.endTag(null, "Rect");

		return xml;
	}


	private void parseTitle(String title) {
		// An empty or missing title leaves titleDate unchanged, while text the pattern cannot
		// parse sets it to null.
		if (!TextUtils.isEmpty(title)) {
			try {
				titleDate = dateFormat.parse(title);
			}
			catch (ParseException e) {
				titleDate = null;
			}
		}
	}

	public void setTitleDate(Date date) {
		this.titleDate = date;
	}

	public void setColorType(int colorType) {
		this.colorType = colorType;
	}

	public void setText(String text) {
		this.text = text;
	}

	private void setDrawRect(Rect drawRect) {
		// Copies the values into this note's own Rect, so the Rect passed in is not shared.
		this.drawRect.set(drawRect);
	}

	public void setDrawRect(int left, int top, int right, int bottom) {
		drawRect.set(left, top, right, bottom);
	}

	/**
	 * The checks run in this order because the regions overlap. The top-right corner lies inside
	 * the top strip, and every region lies inside the rectangle, so the most specific area is
	 * tested first. While the note is selected, only the top-left corner counts and returns 10;
	 * anything else returns -1. Otherwise the top-right corner gives 5, the top strip 1, the
	 * bottom-right corner 3, the rest of the rectangle 2, and outside -1.
	 */
	public int hitTest(int x, int y, float scale) {
		if (isInTopLeftCorner(x, y, scale)) {
			return 10;
		}

		boolean isSelected = AnnotationSession.getInstance().isFlagEnabled(getInputId());
		if (isSelected) {
			return -1;
		}

		if (isInTopRightCorner(x, y, scale)) {
			return 5;
		}
		if (isInTopStrip(x, y, scale)) {
			return 1;
		}
		if (isInBottomRightCorner(x, y, scale)) {
			return 3;
		}
		if (containsPoint(x, y, scale)) {
			return 2;
		}
		return -1;
	}

	protected boolean overlapsX(int originX, int width) {
		if (drawRect.left >= originX && drawRect.left <= originX + width) {
			return true;
		}
		if (drawRect.right >= originX && drawRect.right <= originX + width) {
			return true;
		}
		return false;
	}

	private boolean containsPoint(int x, int y, float scale) {
		if (drawRect.left > x) {
			return false;
		}
		if (drawRect.right < x) {
			return false;
		}
		if (drawRect.top > y) {
			return false;
		}
		if (drawRect.bottom < y) {
			return false;
		}
		return true;
	}

	private boolean isInTopStrip(int x, int y, float scale) {
		if (drawRect.left > x) {
			return false;
		}
		if (drawRect.right < x) {
			return false;
		}
		if (drawRect.top > y) {
			return false;
		}
		// The strip is 60 screen units high, which at scale 2 is 30 in rectangle coordinates.
		if (drawRect.top + 60/scale < y) {
			return false;
		}
		return true;
	}

	private boolean isInTopRightCorner(int x, int y, float scale) {
		// The corner is 120/scale wide and 60/scale high, at the rectangle's top right.
		if (drawRect.right - 120/scale > x) {
			return false;
		}
		if (drawRect.right < x) {
			return false;
		}
		if (drawRect.top > y) {
			return false;
		}
		if (drawRect.top + 60/scale < y) {
			return false;
		}
		return true;
	}

	@Override
	public Rect getDrawRect() {
		return drawRect;
	}


	private boolean isInBottomRightCorner(int x, int y, float scale) {
		if (drawRect.right - 60/scale > x) {
			return false;
		}
		if (drawRect.right < x) {
			return false;
		}
		if (drawRect.bottom - 60/scale > y) {
			return false;
		}
		if (drawRect.bottom < y) {
			return false;
		}
		return true;
	}

	private boolean isInTopLeftCorner(int x, int y, float scale) {
		// Only a selected note has this region, and its 90-unit size is not divided by scale.
		boolean isSelected = AnnotationSession.getInstance().isFlagEnabled(getInputId());
		if (!isSelected) {
			return false;
		}
		if (drawRect.left > x) {
			return false;
		}
		if (drawRect.left + 90.0 < x) {
			return false;
		}
		if (drawRect.top > y) {
			return false;
		}
		if (drawRect.top + 90.0 < y) {
			return false;
		}
		return true;
	}

	@Override
	public Bitmap getIconBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), getNoteIconRes());
	}

	public String getTitle() {
		// With no date, the null title goes through StringUtils.nullToEmpty.
		String title = (titleDate != null) ? dateFormat.format(titleDate) : null;
		return StringUtils.nullToEmpty(title);
	}

	@Override
	public String getDateText(Context context) {
		String dateText = null;
		if (titleDate != null) {
			// Uses the context's medium date format and time format, joined by a space.
			DateFormat fdate = android.text.format.DateFormat.getMediumDateFormat(context);
			DateFormat ftime = android.text.format.DateFormat.getTimeFormat(context);
			dateText = String.format("%s %s", fdate.format(titleDate), ftime.format(titleDate));
		}
		return StringUtils.nullToEmpty(dateText);
	}

	@Override
	public String getText() {
		return StringUtils.nullToEmpty(text);
	}

	public int getNoteIconRes() {
		// Color types 1 to 6 select a drawable, and any other value gives 0.
		switch (colorType) {
		case 1:  return R.drawable.mrsw_edit_note_minimize_yellow;
		case 2:  return R.drawable.mrsw_edit_note_minimize_pink;
		case 3:  return R.drawable.mrsw_edit_note_minimize_green;
		case 4:  return R.drawable.mrsw_edit_note_minimize_orange;
		case 5:  return R.drawable.mrsw_edit_note_minimize_aqua;
		case 6:  return R.drawable.mrsw_edit_note_minimize_purple;
		default: return 0;
		}
	}

	@Override
	public int getFrameColorRes() {
		// Uses the same 1-to-6 mapping as getNoteIconRes.
		switch (colorType) {
		case 1:  return R.drawable.mrsw_edit_frame_color_yellow;
		case 2:  return R.drawable.mrsw_edit_frame_color_pink;
		case 3:  return R.drawable.mrsw_edit_frame_color_green;
		case 4:  return R.drawable.mrsw_edit_frame_color_orange;
		case 5:  return R.drawable.mrsw_edit_frame_color_aqua;
		case 6:  return R.drawable.mrsw_edit_frame_color_purple;
		default: return 0;
		}
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return "{ " + "inputId=" + getInputId() + ", title=" + getTitle() + ", colorType=" + colorType + ", text=" + getText() + ", drawRect=" + drawRect + " }";
	}
}
