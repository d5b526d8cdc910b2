/*
 * Records a freehand stroke as an ordered list of points with a parallel list of erased flags,
 * where flag i marks the segment from point i to point i+1. The erase methods only set flags and
 * never remove points. writeXml writes every point, so Sheet first calls splitAtErased to turn one
 * stroke into separate strokes made of the unflagged runs. A running bounds rectangle lets the
 * erase methods skip strokes that are far from the eraser.
 */
package jp.co.dalvozo.annotation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import jp.co.dalvozo.common.support.DisplayUtils;

import org.xmlpull.v1.XmlSerializer;

public class PenInputData extends InputData {
	private int color = 0;
	private float stroke = 0.0f;
	private ArrayList<Point> points = new ArrayList<Point>();
	private ArrayList<Boolean> erasedFlags = new ArrayList<Boolean>();
	/**
	 * Starts as an all-zero Rect and is only widened, through min and max, by addPointErased.
	 */
	private Rect bounds = new Rect();

	public PenInputData(Context context) {
		super();

		setColor(AnnotationSession.getInstance().getToolColor(context, getType()));
		setStroke(AnnotationSession.getInstance().getToolStrokeWidth(context, getType()));
	}

	public PenInputData(int inputId, Map<String, String> data) {
		super(inputId);

		String color = data.get("Color");
		if (!TextUtils.isEmpty(color)) {
			setColor(AnnotationXml.parseColor(color));
		}

		// A missing Stroke makes Float.valueOf throw NullPointerException. Every loaded point
		// starts unerased.
		setStroke(Float.valueOf(data.get("Stroke")));

		ArrayList<Point> loaded = AnnotationXml.parsePoints(data.get("VectorData"));
		int size = loaded.size();
		for (int i = 0; i < size; i++) {
			addPoint(loaded.get(i));
		}
	}

	private PenInputData(PenInputData data) {
		super();

		setColor(data.color);
		setStroke(data.stroke);
		// The copy holds the same Point objects in new lists, with each erased flag kept at its
		// index.
		for (int i = 0, size = data.getPoints().size(); i < size; i++) {
			Point point = data.getPoints().get(i);
			boolean erased = data.getErasedFlags().get(i);
			addPointErased(point, erased);
		}
	}

	/**
	 * Builds an unerased stroke from one run for splitAtErased. The points go into this object's
	 * own lists, so the caller may clear its list afterwards.
	 */
	private PenInputData(PenInputData data, ArrayList<Point> points) {
		super();

		setColor(data.color);
		setStroke(data.stroke);
		for (int i = 0, size = points.size(); i < size; i++) {
			Point point = points.get(i);
			addPoint(point);
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public InputData copy() {
		return new PenInputData(this);
	}

	@Override
	protected XmlSerializer writeXml(XmlSerializer xml) throws IOException {
		xml.startTag(null, "Stroke");
		xml.text(String.valueOf(getStroke()));
		xml.endTag(null, "Stroke");

		xml.startTag(null, "Color");
		xml.text(AnnotationXml.colorToHex(color));
		xml.endTag(null, "Color");

		xml.startTag(null, "VectorData");
		xml.text(AnnotationXml.pointsToString(points));
		xml.endTag(null, "VectorData");

		return xml;
	}


	public void setColor(int color) {
		this.color = color;
	}

	public void setStroke(float stroke) {
		this.stroke = stroke;
	}

	public void addPoint(Point point) {
		addPointErased(point, false);
	}

	public void addPointErased(Point point, boolean erased) {
		points.add(point);
		erasedFlags.add(erased);

		bounds.left = Math.min(bounds.left, point.x);
		bounds.top = Math.min(bounds.top, point.y);
		bounds.right = Math.max(bounds.right, point.x);
		bounds.bottom = Math.max(bounds.bottom, point.y);
	}

	public boolean eraseAtPoint(int x, int y, float scale) {
		// The eraser half-size is 10 screen units converted to stroke coordinates; for example,
		// scale 2 gives 5. A segment is flagged when the point lies inside the segment's bounding
		// box grown by that amount.
		int pxInt = (int) (10/scale);
		if (!DisplayUtils.intersects(bounds, x - pxInt, y - pxInt, x + pxInt, y + pxInt)) {
			return false;
		}

		boolean erased = false;

		final int size = points.size();
		// The loop stops at size - 2 because each segment needs the next point, so a stroke of 0
		// or 1 points never erases.
		for (int i = 0; i < size - 1; i++) {
			if (erasedFlags.get(i)) {
				continue;
			}

			final Point p1 = points.get(i);
			final Point p2 = points.get(i + 1);

			if (Math.min(p1.x, p2.x) - pxInt <= x &&
				Math.min(p1.y, p2.y) - pxInt <= y &&
				Math.max(p1.x, p2.x) + pxInt >= x &&
				Math.max(p1.y, p2.y) + pxInt >= y)
			{
				erasedFlags.set(i, true);
				erased = true;
			}
		}

		return erased;
	}

	public boolean eraseInXRange(int originX, int width, int height) {
        if (!DisplayUtils.intersects(bounds, originX, 0, originX + width, height)) {
            return false;
        }

		boolean erased = false;

		final int size = points.size();
		for (int i = 0; i < size - 1; i++) {
			if (erasedFlags.get(i)) {
				continue;
			}

			final Point p1 = points.get(i);
			final Point p2 = points.get(i + 1);

			// A segment is flagged when its smaller x falls in [originX, originX + width] or,
			// failing that, when its larger x lies strictly inside the range.
			final int minX = Math.min(p1.x, p2.x);
			if (minX >= originX && minX <= originX + width) {
				erasedFlags.set(i, true);
				erased = true;
			}
			else {
				final int maxX = Math.max(p1.x, p2.x);
				if (maxX > originX && maxX < originX + width) {
					erasedFlags.set(i, true);
					erased = true;
				}
			}
		}

		return erased;
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public float getStroke() {
		return stroke;
	}

	@Override
	public ArrayList<Point> getPoints() {
		return points;
	}

	@Override
	public ArrayList<Boolean> getErasedFlags() {
		return erasedFlags;
	}

	public boolean clearPoints() {
		points.clear();
		erasedFlags.clear();
		return true;
	}

	/**
	 * Collects runs of unflagged segments. A flagged index closes the current run by adding its
	 * point as the run's end. A run still open at the last index is kept only if it has two or
	 * more points. For example, five points with flag 2 set yield [p0,p1,p2] and [p3,p4].
	 */
	protected ArrayList<PenInputData> splitAtErased() {
		ArrayList<PenInputData> list = new ArrayList<PenInputData>();

		final int size = points.size();
		// Fewer than two points make no segment, so such a stroke yields no pieces.
		if (size < 2) {
			return list;
		}

		ArrayList<Point> points = new ArrayList<Point>();

		for (int i = 0; i < size; i++) {
			if (erasedFlags.get(i)) {
				if (points.size() > 0) {
					points.add(this.points.get(i));
					list.add(new PenInputData(this, points));
					points.clear();
				}
			}
			else {
				points.add(this.points.get(i));
			}

			if (i == size - 1) {
				if (points.size() > 1) {
					list.add(new PenInputData(this, points));
				}
			}
		}

		return list;
	}


	@Override
	public String toString() {
		return "{ color=" + color + ", stroke=" + stroke + ", pointList=" + points + ", eraseList=" + erasedFlags + " }";
	}
}
