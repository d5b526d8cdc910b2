/*
 * Holds a straight line as two end points plus a color and a stroke. It is created either from the
 * current tool settings in AnnotationSession or from a map of parsed XML element texts. writeXml
 * emits Stroke, Color and VectorData, and VectorData holds exactly the two end points that the map
 * constructor reads back. Sheet calls hitsPoint to find a line to delete.
 */
package jp.co.dalvozo.annotation;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class LineInputData extends InputData {
	private int color = 0;
	private float stroke = 0.0f;
	private Point startPoint = new Point();
	private Point endPoint = new Point();

	public LineInputData(Context context) {
		super();

		setColor(AnnotationSession.getInstance().getToolColor(context, getType()));
		setStroke(AnnotationSession.getInstance().getToolStrokeWidth(context, getType()));
	}

	public LineInputData(int inputId, Map<String, String> data) {
		super(inputId);

		// An empty or missing Color leaves the color at 0, while a missing Stroke makes
		// Float.valueOf throw NullPointerException.
		String color = data.get("Color");
		if (!TextUtils.isEmpty(color)) {
			setColor(AnnotationXml.parseColor(color));
		}

		setStroke(Float.valueOf(data.get("Stroke")));

		ArrayList<Point> points = AnnotationXml.parsePoints(data.get("VectorData"));
		// Any point count other than two leaves both ends at (0,0).
		if (points.size() == 2) {
			startPoint = points.get(0);
			endPoint   = points.get(1);
		}
	}

	private LineInputData(LineInputData data) {
		super();

		setColor(data.color);
		setStroke(data.stroke);
		// The coordinates are copied into this object's own Points, so moving the copy's ends
		// leaves the source line unchanged.
		setStartPoint(data.startPoint.x, data.startPoint.y);
		setEndPoint(data.endPoint.x, data.endPoint.y);
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public InputData copy() {
		return new LineInputData(this);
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
		xml.text(AnnotationXml.pointsToString(toPointList()));
		xml.endTag(null, "VectorData");

		return xml;
	}


	public void setColor(int color) {
		this.color = color;
	}

	public void setStroke(float stroke) {
		this.stroke = stroke;
	}

	public void setStartPoint(int x, int y) {
		startPoint.set(x, y);
	}

	public void setEndPoint(int x, int y) {
		endPoint.set(x, y);
	}

	@Override
	public int getColor() {
		return color;
	}

	protected boolean overlapsX(int originX, int width) {
		// Widens the x extent by the rounded stroke and returns true when either widened end falls
		// inside [originX, originX + width], with both bounds included.
		int strokePxInt = Math.round(stroke);
		int minXInt = Math.min(startPoint.x, endPoint.x) - strokePxInt;
		if (minXInt >= originX && minXInt <= originX + width) {
			return true;
		}
		int maxXInt = Math.max(startPoint.x, endPoint.x) + strokePxInt;
		if (maxXInt >= originX && maxXInt <= originX + width) {
			return true;
		}
		return false;
	}

	protected boolean hitsPoint(int x, int y) {
		// Tests the point against the end points' bounding box, grown by the rounded stroke on
		// every side. For example, ends (10,10) and (50,20) with stroke 4.4 give x 6..54 and y
		// 6..24, edges included.
		int strokePxInt = Math.round(stroke);
		int minXInt = Math.min(startPoint.x, endPoint.x) - strokePxInt;
		if (minXInt > x) {
			return false;
		}
		int minYInt = Math.min(startPoint.y, endPoint.y) - strokePxInt;
		if (minYInt > y) {
			return false;
		}
		int maxXInt = Math.max(startPoint.x, endPoint.x) + strokePxInt;
		if (maxXInt < x) {
			return false;
		}
		int maxYInt = Math.max(startPoint.y, endPoint.y) + strokePxInt;
		if (maxYInt < y) {
			return false;
		}
		return true;
	}

	@Override
	public float getStroke() {
		return stroke;
	}

	@Override
	public Point getStartPoint() {
		return startPoint;
	}

	@Override
	public Point getEndPoint() {
		return endPoint;
	}


	/**
	 * Wraps the live end Points, start first, for AnnotationXml.pointsToString.
	 */
	private ArrayList<Point> toPointList() {
		ArrayList<Point> pointList = new ArrayList<Point>();
		pointList.add(startPoint);
		pointList.add(endPoint);
		return pointList;
	}

	@Override
	public String toString() {
		return "{ color=" + color + ", stroke=" + stroke + ", pointStart=" + startPoint + ", pointEnd=" + endPoint + " }";
	}
}
