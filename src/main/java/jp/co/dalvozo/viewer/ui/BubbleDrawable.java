/*
 * Draws a black rounded-rectangle speech bubble with a white border and optional triangular arrows
 * on the top and bottom edges. Sizes scale with display density: a 2dp border inset, 14dp arrow
 * height and 4dp corner radius. getPadding reports the same insets so content sits inside the
 * body.
 */
package jp.co.dalvozo.viewer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * シンプルな吹き出しを描画する低レベルのdrawable.
 */
class BubbleDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final float density;

    private boolean topArrow = false;
    private boolean bottomArrow = false;
    /**
     * Pixel distance from the left bound to the arrow tip, shared by both arrows.
     */
    private int arrowOffset = 0;

    public BubbleDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
    }

    public void setArrowOffset(int arrowOffset) {
        this.arrowOffset = arrowOffset;
    }

    public void setTopArrow(boolean on) {
        topArrow = on;
    }

    public void setBottomArrow(boolean on) {
        bottomArrow = on;
    }

    /**
     * Alpha and colour filter are ignored; the colours are fixed in draw.
     */
    @Override
    public void setAlpha(int alpha) {
        // 何もしない
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // 何もしない
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        final float p = density * 2;
        final float arrowHeight = density * 14;
        final float round = density * 4;

        path.reset();
        // The body is inset by p on the sides and by p plus the arrow height at top and bottom,
        // leaving arrow room on both edges even when an arrow is off.
        rect.set(b.left+p,    b.top+p+arrowHeight,
                 b.right-p, b.bottom-(p+arrowHeight));
        path.addRoundRect(rect, round, round, Path.Direction.CCW);

        if (topArrow) {
            // Each triangle has its tip p from the outer edge, its base on the body edge and a
            // half-width of arrowHeight/2+p: at density 2, p is 4px and arrowHeight 28px, so the
            // base spans 18px either side of arrowOffset.
            path.moveTo(b.left + arrowOffset - (arrowHeight/2f + p), b.top    + (p + arrowHeight));
            path.lineTo(b.left + arrowOffset,                        b.top    + p + 0            );
            path.lineTo(b.left + arrowOffset + (arrowHeight/2f + p), b.top    + (p + arrowHeight));
        }
        if (bottomArrow) {
            path.moveTo(b.left + arrowOffset - (arrowHeight/2f + p), b.bottom - (p + arrowHeight));
            path.lineTo(b.left + arrowOffset,                        b.bottom - p - 0            );
            path.lineTo(b.left + arrowOffset + (arrowHeight/2f + p), b.bottom - (p + arrowHeight));
        }

        // The white pass fills and strokes with width 2p, so the outline reaches p beyond the
        // path, into the inset; the black fill then leaves a white border p wide.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(p * 2);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean getPadding(Rect p) {
        float pp = density * 2;
        float arrowHeight = density * 14;
        // Same insets as draw, truncated to whole pixels: density 1.5 gives 3 on the sides and 24
        // at top and bottom.
        p.set((int)pp,
              (int)(pp + arrowHeight),
              (int)pp,
              (int)(pp + arrowHeight));
        return true;
    }

    @Override
    public int getOpacity() {
        // Reports translucent because the area outside the bubble is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
