/*
 * Base type for a sheet's annotation inputs. Subclasses report a numeric type, make copies and
 * write their own XML child elements. Every per-kind getter here returns 0 or null by default, so
 * callers can read any input through this type and get empty values for attributes that a kind
 * lacks.
 */
package jp.co.dalvozo.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public abstract class InputData {
	/**
	 * Stays 0 unless the constructor that takes an id is used.
	 */
	private int inputId = 0;

	public InputData() {
		super();
	}

	public InputData(int inputId) {
		super();

		this.inputId = inputId;
	}

	public abstract InputData copy();

	public abstract int getType();


	public Bitmap getIconBitmap(Context context) {
		return null;
	}


	protected abstract XmlSerializer writeXml(XmlSerializer serializer) throws IOException;

	public int getInputId() {
		return inputId;
	}

	public int getColor() {
		return 0;
	}

	public float getStroke() {
		return 0;
	}

	public ArrayList<Point> getPoints() {
		return null;
	}

	public ArrayList<Boolean> getErasedFlags() {
		return null;
	}

	public String getText() {
		return null;
	}

	public Rect getDrawRect() {
		return null;
	}

	public int getFrameColorRes() {
		return 0;
	}

	public String getDateText(Context context) {
		return null;
	}

	public Point getStartPoint() {
		return null;
	}

	public Point getEndPoint() {
		return null;
	}
}
