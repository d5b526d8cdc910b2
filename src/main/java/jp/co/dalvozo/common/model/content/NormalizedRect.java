/*
 * Holds a rectangle in normalized coordinates as a top-left point plus a width and a height. Every
 * setter, and so the constructor, passes its values through clamp, so each stored coordinate lies
 * between 0 and 1, rounded to four decimal places.
 */
package jp.co.dalvozo.common.model.content;

import android.graphics.PointF;

import java.math.BigDecimal;

public class NormalizedRect
{
	private PointF leftTop;
	private float width;
	private float height;
	
	public NormalizedRect(PointF leftTop, float width, float height)
	{
		setLeftTop(leftTop);
		setWidth(width);
		setHeight(height);
	}
	
	/**
	 * Example: 1.7 becomes 1.0, -0.2 becomes 0.0, and 0.123456 becomes 0.1235 by half-up rounding.
	 */
	private float clamp(float value) {
		if (value < 0.0f)
			value = 0.0f;
		if (value > 1.0f)
			value = 1.0f;

		return new BigDecimal(value).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	public PointF getLeftTop() {
		return this.leftTop;
	}
	
	public void setWidth(float width) {
		this.width = clamp(width);
	}
	
	public float getWidth() {
		return this.width;
	}
	
	/**
	 * Clamps the given PointF in place and keeps that same object, so the caller's point changes
	 * too; a null point throws NullPointerException.
	 */
	public void setLeftTop(PointF leftTop) {
		leftTop.x = clamp(leftTop.x);
		leftTop.y = clamp(leftTop.y);
		this.leftTop = leftTop;
	}
	
	public void setHeight(float height) {
		this.height = clamp(height);
	}
	
	public float getHeight() {
		return this.height;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{ ");
		sb.append("leftTop=").append(getLeftTop());
		sb.append(", ");
		sb.append("width=").append(getWidth());
		sb.append(", ");
		sb.append("height=").append(getHeight());
		sb.append(" }");
		
		return sb.toString();
	}
}
