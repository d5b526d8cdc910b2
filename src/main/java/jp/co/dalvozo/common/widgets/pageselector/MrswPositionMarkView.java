/*
 * Draws a small filled triangle that points down from the top edge and marks where a value falls
 * along the view's padded width. The owner sets a maximum and a current value, and each setter
 * schedules a redraw. onDraw scales the current value against the maximum and draws nothing unless
 * that value lies between 0 and the maximum.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.co.dalvozo.library.R;

public class MrswPositionMarkView extends View {

    private static final String TAG = "MrswPositionMarkView";

    private Paint paint = new Paint();
    private Path path = new Path();

    /**
     * -1 marks a value not yet set, and the range check in onDraw leaves the view blank until both
     * values fit.
     */
    private int currentValue = -1;
    private int maxValue = -1;

    public MrswPositionMarkView(Context context) {
        this(context, null, android.R.attr.seekBarStyle);
    }

    public MrswPositionMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts through a percentage to a pixel distance from the left padding edge; e.g. value 25
     * of max 100 on a 400 px track gives 25 percent, an offset of 100.
     */
    private float computeMarkOffset(int currentValue, int trackLength) {
        float percent = currentValue * 100f / maxValue;
        float offset = percent * trackLength / 100f;

        return offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentValue < 0 || currentValue > maxValue) {
            return;
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int viewPaddingLeft = getPaddingLeft();
        int viewPaddingRight = getPaddingRight();
        int trackLength = viewWidth - viewPaddingLeft - viewPaddingRight;

        // Half the view height: half-width and height of the triangular mark
        int offsetValue = Math.round(viewHeight / 2);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.mrsw_colorPrimary));

        float offsetX = computeMarkOffset(currentValue, trackLength);

        path.reset();
        // The top edge spans half the height on either side of the point, and the third corner
        // sits below it, so the tip points down at the value.
        path.moveTo(offsetX - offsetValue + viewPaddingLeft, 0f);
        path.lineTo(offsetX + offsetValue + viewPaddingLeft, 0f);
        path.lineTo(offsetX + viewPaddingLeft, offsetValue);
        canvas.drawPath(path, paint);
    }

    /**
     * postInvalidate lets these setters run from threads other than the UI thread.
     */
    public void setCurrentValue(int value) {
        currentValue = value;

        postInvalidate();
    }

    public void setMaxValue(int value) {
        maxValue = value;

        postInvalidate();
    }

}
