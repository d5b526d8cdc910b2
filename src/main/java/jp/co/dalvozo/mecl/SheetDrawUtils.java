package jp.co.dalvozo.mecl;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

/**
 * Static helpers that draw sheet elements onto a Canvas. sharedPaint, radii, dashIntervals,
 * sharedRect and sharedRectF are process-wide, and the methods here use them while holding the
 * sharedPaint lock.
 */
public class SheetDrawUtils
{
  //
  // Internal constants
  //
  private static final Paint sharedPaint = new Paint();
  private static final Rect sharedRect = new Rect();
  private static final RectF sharedRectF = new RectF();
  private static final int[] radii = new int[8]; // Corner radii: left-top x/y, right-top x/y, left-bottom x/y, right-bottom x/y
  private static final float dashIntervals[] = new float[2]; // On/off intervals for DashPathEffect
  /**
   * Maps each RGB channel c to 255 - c and leaves alpha unchanged. For example, 0x20 becomes 0xDF.
   */
  public static final ColorMatrix NEGA_MATRIX = new ColorMatrix(new float[]{
      -1,  0,  0, 0, 255, // R
       0, -1,  0, 0, 255, // G
       0,  0, -1, 0, 255, // B
       0,  0,  0, 1,   0, // A
  });


  //
  // Public static variables
  //
  public static boolean mFitPageSpreadCenterImageToScreen;


  //
  // Private static variables
  //
  private static boolean honto;
  private static boolean cjkEnabled;
  private static int linkColorPrimary;
  private static int linkColorSecondary;
  private static int linkColorTertiary;
  private static boolean disableLinkColor;
  private static boolean useBitmapFallback = false;
  private static Bitmap fallbackBitmap = null;


  /**
   * Estimates the perimeter of an arbitrarily-sized ellipse.
   *
   * @param radiusX the ellipse radius along x-axis in pixels.
   * @param radiusY the ellipse radius along y-axis in pixels.
   * @return an estimated perimeter of the ellipse in pixels.
   * This method uses Ramanujan's approximation formula.
   */
  private static float estimateEllipsePerimeter(float radiusX, float radiusY) {
    // Worked example: for a circle with radius r, h = 0 and b = 2, which gives exactly 2πr.
    // Callers only pass radii that are both above zero, because a zero sum would divide by zero.
    float a = radiusX + radiusY;
    float h = (radiusX - radiusY) / a;
         h = 3 * h * h;
    float b = (float) Math.sqrt(4.0f - h);
    return (float) Math.PI * a * (1.0f + h / (10.0f + b));
  }

  
  /**
   * Replaces the given color with the configured link color for the given anchor ID,
   * unless link colors are disabled.
   * 
   * @param col color value to be processed.
   * @param anchorID link ID.
   */
  private static int resolveLinkColor(int col, int anchorID)
  {
    // With link colours disabled, or with anchor 0 or an unlisted anchor, the colour passed in is
    // returned unchanged.
    if (!disableLinkColor) {
      switch (anchorID) {
      case 0:
        break;
      case 1:
      case 7:
        col = linkColorPrimary;
        break;
      case 2:
        col = linkColorSecondary;
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        col = linkColorTertiary;
        break;
      default:
        // No change
        break;
      }
    }
    
    return col;
  }
  
  /**
   * rectType is a bit set: 0x01 left, 0x02 top, 0x04 right, 0x08 bottom. For example, 0x0F draws
   * all four sides and 0x05 draws only left and right.
   */
  private static boolean hasLeftBorder (int rectType) { return ((rectType & 0x01) != 0); }
  private static boolean hasTopBorder(int rectType)    { return ((rectType & 0x02) != 0); }
  private static boolean hasRightBorder(int rectType)  { return ((rectType & 0x04) != 0); }
  private static boolean hasBottomBorder(int rectType) { return ((rectType & 0x08) != 0); }

  /**
   * Draws the border clockwise: top edge, top-right arc, right edge, bottom-right arc, bottom edge
   * (right to left), bottom-left arc, left edge (bottom to top), top-left arc. The dash phase
   * depends on this order and direction. radii must hold eight entries in the layout given at the
   * field declaration. A corner arc is drawn whenever both of its radii are above zero, whatever
   * rectType says.
   */
  private static void drawRectBorderSegments(Canvas canvas, float lineWidth, Rect rect, int[] radii, int rectType, float offset, float[] intervals, boolean forDashed, Paint paint)
  {
    // Odd integer widths are shifted by half a pixel so the stroke centre sits on a pixel centre.
    // For example, width 3 gives ofs 0.5.
    float ofs = 0;
    if (forDashed) {
      int iLineWidth = (int)lineWidth;
      if (iLineWidth % 2 == 1) {
        ofs = 0.5f;
      }
    }

    float lw;
    float rw;
    // Integer widths are split unevenly between the two sides of the edge. For example, width 5
    // gives lw 2 and rw 3. Non-integer widths are split in half.
    if (forDashed) {
      int iLineWidth = (int)lineWidth;
      lw = iLineWidth / 2;
      rw = iLineWidth - (int)lw;
    } else {
      lw = lineWidth / 2.0f;
      rw = lw;
    }

    // onInterval is one dash period (on + off). It is null for solid strokes, which leaves the
    // paint without a path effect.
    Float onInterval = null;
    // distance carries the dash phase from one segment to the next, so the dash pattern runs on
    // around the corners instead of restarting at each one. Each loop reduces it into (0,
    // onInterval]; for example, with a period of 8 and a 20 px edge it goes 20, 12, 4.
    float distance = 0;
    if (intervals != null) {
      onInterval = Float.valueOf(intervals[0] + intervals[1]);
    }

    // Start angles for each 90-degree corner arc, listed in the order the corners are drawn:
    // top-right from 270, bottom-right from 0, bottom-left from 90, top-left from 180.
    float sweepAngles[] = new float[]{
        270.0f,
          0.0f,
         90.0f,
        180.0f,
      };
    
    // When a corner is rounded the edge stops at the arc. When it is square the edge extends lw
    // (or rw) plus offset so it meets the outer side of the neighbouring edge's stroke.
    if (hasTopBorder(rectType)) {
      float newLeft = rect.left;
      float newTop = rect.top + ofs;
      float newRight = rect.right;
      float newBottom = rect.top + ofs;
      
      if (hasLeftBorder(rectType)) {
        if (radii[0] > 0) {
          newLeft += radii[0];
        } else {
          newLeft += -lw - offset;
        }
      }
      if (hasRightBorder(rectType)) {
        if (radii[2] > 0) {
          newRight += -radii[2];
        } else {
          newRight += rw + offset;
        }
      }
      // A positive offset pushes every edge outward and a negative one pulls it inward. The
      // double-line style uses this to draw two parallel borders.
      newTop += -offset;
      newBottom += -offset;

      if (onInterval != null) {
        // The first dashed segment starts at phase 0. Every later segment continues from distance.
        paint.setPathEffect(new DashPathEffect(intervals, 0));

        float arc = Math.abs(newRight - newLeft);
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      canvas.drawLine(newLeft, newTop, newRight, newBottom, paint);
    }
    if (radii[2] > 0 && radii[3] > 0) {
      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = estimateEllipsePerimeter(radii[2], radii[3]) / 4.0f;
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      // The oval bounding box is twice the corner radii, placed in the corner and grown by offset.
      sharedRectF.set(rect.right - radii[2] * 2 - ofs - offset, rect.top + ofs - offset, rect.right + ofs + offset, rect.top + radii[3] * 2 - ofs + offset);
      canvas.drawArc(sharedRectF, sweepAngles[0], 90.0f, false, paint);
    }

    if (hasRightBorder(rectType)) {
      float newLeft = rect.right + ofs;
      float newTop = rect.top;
      float newRight = rect.right + ofs;
      float newBottom = rect.bottom;
      if (hasTopBorder(rectType)) {
        if (radii[3] > 0) {
          newTop += radii[3];
        } else {
          newTop += -lw - offset;
        }
      }
      if (hasBottomBorder(rectType)) {
        if (radii[7] > 0) {
          newBottom += -radii[7];
        } else {
          newBottom += rw + offset;
        }
      }
      newLeft += offset;
      newRight += offset;

      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = Math.abs(newBottom - newTop);
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      canvas.drawLine(newLeft, newTop, newRight, newBottom, paint);
    }
    if (radii[6] > 0 && radii[7] > 0) {
      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = estimateEllipsePerimeter(radii[6], radii[7]) / 4.0f;
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      sharedRectF.set(rect.right - radii[6] * 2 - ofs - offset, rect.bottom - radii[7] * 2 - ofs - offset, rect.right + ofs + offset, rect.bottom + ofs + offset);
      canvas.drawArc(sharedRectF, sweepAngles[1], 90.0f, false, paint);
    }

    if (hasBottomBorder(rectType)) {
      // The bottom edge starts at the right and ends at the left so the stroke keeps going
      // clockwise and the dash phase from the previous corner still lines up.
      float newLeft = rect.right;
      float newTop = rect.bottom + ofs;
      float newRight = rect.left;
      float newBottom = rect.bottom + ofs;
      if (hasRightBorder(rectType)) {
        if (radii[6] > 0) {
          newLeft += -radii[6];
        } else {
          newLeft += rw + offset;
        }
      }
      if (hasLeftBorder(rectType)) {
        if (radii[4] > 0) {
          newRight += radii[4];
        } else {
          newRight += -lw - offset;
        }
      }
      newTop += offset;
      newBottom += offset;

      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = Math.abs(newRight - newLeft);
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      canvas.drawLine(newLeft, newTop, newRight, newBottom, paint);
    }
    if (radii[4] > 0 && radii[5] > 0) {
      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = estimateEllipsePerimeter(radii[4], radii[5]) / 4.0f;
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      sharedRectF.set(rect.left + ofs - offset, rect.bottom - radii[5] * 2 - ofs - offset, rect.left + radii[4] * 2 - ofs + offset, rect.bottom + ofs + offset);
      canvas.drawArc(sharedRectF, sweepAngles[2], 90.0f, false, paint);
    }

    if (hasLeftBorder(rectType)) {
      float newLeft = rect.left + ofs;
      // The left edge starts at the bottom and ends at the top, closing the clockwise loop.
      float newTop = rect.bottom;
      float newRight = rect.left + ofs;
      float newBottom = rect.top;
      if (hasBottomBorder(rectType)) {
        if (radii[5] > 0) {
          newTop += -radii[5];
        } else {
          newTop += rw + offset;
        }
      }
      if (hasTopBorder(rectType)) {
        if (radii[1] > 0) {
          newBottom += radii[1];
        } else {
          newBottom += -lw - offset;
        }
      }
      newLeft += -offset;
      newRight += -offset;

      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = Math.abs(newBottom - newTop);
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      canvas.drawLine(newLeft, newTop, newRight, newBottom, paint);
    }
    if (radii[0] > 0 && radii[1] > 0) {
      if (onInterval != null) {
        paint.setPathEffect(new DashPathEffect(intervals, distance));

        float arc = estimateEllipsePerimeter(radii[0], radii[1]) / 4.0f;
        for (distance += arc; distance > onInterval; distance -= onInterval);
      }
      sharedRectF.set(rect.left + ofs - offset, rect.top + ofs - offset, rect.left + radii[0] * 2 - ofs + offset, rect.top + radii[1] * 2 - ofs + offset);
      canvas.drawArc(sharedRectF, sweepAngles[3], 90.0f, false, paint);
    }
  }
  
  /**
   * Draws a background of an individual text or image region.
   * 
   * @param canvas Canvas on which this method draws.
   * @param sheetBg {@link SheetBgInfo} that contains and defines this background.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawSheetBackground(Canvas canvas, SheetBgInfo sheetBg, boolean reversed, SheetDrawParams params)
  {
    // Holding this lock also covers the static radii array, which drawRect fills under the same
    // lock.
    synchronized (sharedPaint) {
      sharedPaint.reset();
      sharedPaint.setStyle(Paint.Style.FILL);
      
      // bgAlpha runs from 0 to 1000 and is scaled to an 8-bit alpha in the top byte. For example,
      // 1000 gives 0xFF000000 and 500 gives 500*255/1000 = 127 (0x7F000000).
      int alpha = (((sheetBg.getBgAlpha() * 255 / 1000) << 24) & 0xFF000000);
      
      if (reversed) {
        // XOR with 0xFFFFFF inverts only the RGB bits. For example, 0x336699 becomes 0xCC9966.
        sharedPaint.setColor(alpha | (sheetBg.getBgColor() ^ 0xFFFFFF));
      } else {
        sharedPaint.setColor(alpha | sheetBg.getBgColor());
      }
      
      RectF rect = new RectF();
      rect.set(
        params.getDrawPositionX(sheetBg.getLeft()),
        params.getDrawPositionY(sheetBg.getTop()),
        params.getDrawPositionX(sheetBg.getRight()),
        params.getDrawPositionY(sheetBg.getBottom())
      );
      
      radii[0] = params.getDrawSize(sheetBg.getRadiusLeftTopX());
      radii[1] = params.getDrawSize(sheetBg.getRadiusLeftTopY());
      radii[2] = params.getDrawSize(sheetBg.getRadiusRightTopX());
      radii[3] = params.getDrawSize(sheetBg.getRadiusRightTopY());
      radii[4] = params.getDrawSize(sheetBg.getRadiusLeftBottomX());
      radii[5] = params.getDrawSize(sheetBg.getRadiusLeftBottomY());
      radii[6] = params.getDrawSize(sheetBg.getRadiusRightBottomX());
      radii[7] = params.getDrawSize(sheetBg.getRadiusRightBottomY());
      
      // Clamping must happen before the quarters are drawn so that adjacent corners cannot
      // overlap.
      clampRadii(radii, (int)rect.width(), (int)rect.height());
      
      float centerX = rect.centerX();
      float centerY = rect.centerY();
      
      // Draw each quarter with its own corner radii
      canvas.save();
      canvas.clipRect(rect.left, rect.top, centerX, centerY);
      canvas.drawRoundRect(rect, radii[0], radii[1], sharedPaint);
      canvas.restore();
      
      canvas.save();
      canvas.clipRect(centerX, rect.top, rect.right, centerY);
      canvas.drawRoundRect(rect, radii[2], radii[3], sharedPaint);
      canvas.restore();
      
      canvas.save();
      canvas.clipRect(rect.left, centerY, centerX, rect.bottom);
      canvas.drawRoundRect(rect, radii[4], radii[5], sharedPaint);
      canvas.restore();
      
      canvas.save();
      canvas.clipRect(centerX, centerY, rect.right, rect.bottom);
      canvas.drawRoundRect(rect, radii[6], radii[7], sharedPaint);
      canvas.restore();
    }
  }
  
  /**
   * Draws a GAIJI (external character) image onto canvas.
   * 
   * @param canvas Canvas on which this method draws.
   * @param gaijiInfo {@link SheetGaijiInfo} that defines the GAIJI.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param colorOverride Overriding color represented in regular RGB format.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve GAIJI images.
   */
  private static void drawGaijiImage(Canvas canvas, SheetGaijiInfo gaijiInfo, boolean reversed, Integer colorOverride, SheetDrawParams params, SheetDrawCallback drawCallback)
  {
    synchronized (sharedPaint) {
      final int vpWidth = params.width;
      final int vpHeight = params.height;

      sharedPaint.reset();
      sharedPaint.setFilterBitmap(true);
      
      Rect rect = new Rect(
          params.getDrawPositionX(gaijiInfo.getPosX()),
          params.getDrawPositionY(gaijiInfo.getPosY()),
          params.getDrawPositionX(gaijiInfo.getPosX() + gaijiInfo.getWidth()),
          params.getDrawPositionY(gaijiInfo.getPosY() + gaijiInfo.getHeight())
        );
      
      // Sanity check: Don't do anything further if width/height is 0, or if rect is completely outside of vpWidth and vpHeight
      if ((rect.width() == 0) || (rect.height() == 0) || (rect.left >= vpWidth) || (rect.top >= vpHeight) || (rect.right < 0) || (rect.bottom < 0)) {
        return;
      }
      
      Bitmap bitmap = null;
      byte[] imageData = null;
      if (drawCallback != null) {
        imageData = drawCallback.getGaijiByteArray(gaijiInfo);
      }
      if (imageData != null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        // Decoding is tried at sample sizes 1, 2 and 4. If the decode at 4 still fails, the glyph
        // is skipped.
        while (true) {
          bitmap = BitmapUtils.decodeByteArray(imageData, 0, imageData.length, options);
          // Retry with a larger sample size if decoding failed
          if ((bitmap == null) && (options.inSampleSize < 4)) {
            // Halve the size with each decoding attempt
            options.inSampleSize *= 2;
          } else {
            break;
          }
        }
      }
      if (bitmap == null) {
        return;
      }
      
      // The bitmap is pre-scaled only when both dimensions exceed the target. Otherwise drawBitmap
      // scales it while drawing.
      if ((bitmap.getWidth() > rect.width()) && (bitmap.getHeight() > rect.height())) {
        Bitmap newBitmap = BitmapUtils.createScaledBitmap(bitmap, rect.width(), rect.height());
        if (newBitmap != null) {
          // The original is recycled only after a scaled copy exists. If scaling fails, the
          // original is drawn instead.
          bitmap.recycle();
          bitmap = newBitmap;
        }
      }
      
      Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      
      // Determine color to use (overriding color takes priority)
      int color = 0;
      if (colorOverride != null) {
        color = colorOverride;
      } else if (!honto || (gaijiInfo.getAnchorID() > 0)) {
        color = gaijiInfo.getColorByAnchorID();
      }
      
      // Create color matrix that adds the specified color
      ColorMatrix colorMatrix = new ColorMatrix(new float[]{
          1, 0, 0, 0, (color >> 16) & 0xFF, // R
          0, 1, 0, 0, (color >>  8) & 0xFF, // G
          0, 0, 1, 0, (color >>  0) & 0xFF, // B
          0, 0, 0, 1, 0,                    // A
      });
      
      // Negative color option: create negative color matrix by multiplying with negative matrix
      if (reversed) {
        // postConcat applies the negation after the tint, so the tinted result is what gets
        // inverted.
        colorMatrix.postConcat(NEGA_MATRIX);
      }
      
      sharedPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
      
      canvas.drawBitmap(bitmap, srcRect, rect, sharedPaint);
      
      // The bitmap is decoded on every call and released here, so nothing is cached between draws.
      bitmap.recycle();
    }
  }

  /**
   * Draws rectangles in the caption area of an image.
   *
   * @param canvas the Canvas to draw onto.
   * @param imgInfo the {@link SheetImgInfo} that contains the rectangles.
   * @param drawOrder the draw order index used to decide which rectangles to draw.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawRectsByOrder(Canvas canvas, SheetImgInfo imgInfo, int drawOrder, boolean reversed, SheetDrawParams params)
  {
    for (int i = 0, capRectCount = imgInfo.getCapRectCount(); i < capRectCount; ++i) {
      SheetRectInfo rectInfo = imgInfo.getCapRectInfo(i);
      if (rectInfo.getDrawOrder() == drawOrder) {
        SheetDrawUtils.drawRect(canvas, rectInfo, reversed, params);
      }
    }
  }
  
  /**
   * Draws all background images of caption text in a page.
   * 
   * @param canvas Canvas on which this method draws.
   * @param imgInfo {@link SheetImgInfo} that contains the background images.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawCaptionCharBackgrounds(Canvas canvas, SheetImgInfo imgInfo, boolean reversed, SheetDrawParams params)
  {
    for (int i = 0, capCharBgCount = imgInfo.getCapCharBgCount(); i < capCharBgCount; ++i) {
      drawSheetBackground(canvas, imgInfo.getCapCharBgInfo(i), reversed, params);
    }
  }
  
  /**
   * Draws all the GAIJI images in the caption area of an image.
   * 
   * @param canvas Canvas on which this method draws.
   * @param imgInfo {@link SheetImgInfo} that contains the GAIJI images.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve GAIJI images.
   */
  private static void drawCaptionGaijis(Canvas canvas, SheetImgInfo imgInfo, boolean reversed, SheetDrawParams params, SheetDrawCallback drawCallback)
  {
    for (int i = 0, capGaijiCount = imgInfo.getCapGaijiCount(); i < capGaijiCount; ++i) {
      // Draw GAIJI text on canvas
      drawGaijiImage(canvas, imgInfo.getCapGaijiInfo(i), reversed, null, params, drawCallback);
    }
  }

  /**
   * Draws all images with the specified anchor ID onto canvas.
   *
   * @param canvas the {@link Canvas} on which this method draws.
   * @param sheetInfo the {@link SheetInfo} object that contains the images to draw.
   * @param vpWidth the width of the viewport.
   * @param vpHeight the height of the viewport.
   * @param viewMode the viewing mode of the images.
   * @param anchorID the anchor ID of the images.
   */
  private static void drawImagesByAnchor(Canvas canvas, SheetInfo sheetInfo, int vpWidth, int vpHeight, int viewMode, int anchorID, SheetDrawParams params, SheetDrawCallback drawCallback)
  {
    // Iterate through all the image entries within this page
    for (int i = 0, imgCount = sheetInfo.getImgCount(); i < imgCount; ++i) {
      // Check if current entry matches the specified anchor ID and viewing mode, and if so, draw them
      SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);
      // anchorID here picks a drawing layer, not a link. Images with linetext 2 go to layer 2;
      // images with viewmode 2 and align 0 go to layer 1; all others go to layer 0. Each image
      // matches exactly one layer, so the calls from the background and foreground passes draw
      // every viewmode 1 or 2 image once.
      if ((imgInfo.getViewmode() == viewMode)
          && (((imgInfo.getLinetext() == 2) && (anchorID == 2))
              || ((imgInfo.getLinetext() != 2) && ((imgInfo.getViewmode() == 2) && (imgInfo.getAlign() == 0)) && (anchorID == 1))
              || ((imgInfo.getLinetext() != 2) && !((imgInfo.getViewmode() == 2) && (imgInfo.getAlign() == 0)) && (anchorID == 0)))) {
        // Draw image on canvas
        if (!drawSheetImage(canvas, imgInfo, vpWidth, vpHeight, sheetInfo.isMihiraki(), params, drawCallback)) {
          // If image could not be drawn, draw alternate image contained in EPUB file
          if (drawCallback != null) {
            // drawSheetImage returns false only when the callback supplies no data or every decode
            // attempt fails.
            drawCallback.drawAlternateImage(canvas, imgInfo.getImgRect(), params);
          }
        }
      }
    }
  }
  
  /**
   * Draws all video poster images onto canvas.
   * 
   * @param canvas Canvas on which this method draws.
   * @param sheetInfo {@link SheetInfo} that contains the videos.
   * @param vpWidth Screen width.
   * @param vpHeight Screen height.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve video poster images.
   */
  private static void drawVideos(Canvas canvas, SheetInfo sheetInfo, int vpWidth, int vpHeight, SheetDrawParams params, SheetDrawCallback drawCallback)
  {
    // Iterate through all the videos within this page and draw them
    for (int i = 0, videoCount = sheetInfo.getVideoCount(); i < videoCount; ++i) {
      SheetVideoInfo videoInfo = sheetInfo.getVideoInfo(i);
      
      // drawVideoPoster also returns true for off-screen or zero-size posters, so the black box
      // appears only when data is missing or cannot be decoded.
      if (drawVideoPoster(canvas, videoInfo, vpWidth, vpHeight, sheetInfo.isMihiraki(), params, drawCallback)) {
        continue;
      }
      
      // If video poster could not be drawn, draw black image as alternate image instead
      int x = params.getDrawPositionX(videoInfo.getPosX());
      int y = params.getDrawPositionY(videoInfo.getPosY());
      int w = params.getDrawSize(videoInfo.getWidth());
      int h = params.getDrawSize(videoInfo.getHeight());
      synchronized (sharedPaint) {
        sharedPaint.reset();
        sharedPaint.setColor(0xFF000000);
        canvas.drawRect(x, y, x + w, y + h, sharedPaint);
      }
    }
  }

  /**
   * Draws rectangles present in a page.
   *
   * @param canvas the Canvas to draw onto.
   * @param pageInfo the {@link SheetInfo} that contains the rectangles.
   * @param drawOrder the draw order index used to decide which rectangles to draw.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawRectsByOrder(Canvas canvas, SheetInfo pageInfo, int drawOrder, boolean reversed, SheetDrawParams params)
  {
    for (int i = 0, rectCount = pageInfo.getRectCount(); i < rectCount; ++i) {
      SheetRectInfo rectInfo = pageInfo.getRectInfo(i);
      if (rectInfo.getDrawOrder() == drawOrder) {
        SheetDrawUtils.drawRect(canvas, rectInfo, reversed, params);
      }
    }
  }
  
  /**
   * Draws the caption character pixels in the page with the given screen size. When <i>reversed</i>
   * is set, the pixels are processed with an inversion filter.
   * 
   * @param canvas Canvas on which this method draws.
   * @param pageInfo {@link SheetInfo} that contains character data.
   * @param imgIdx the image whose caption is to be handled.
   * @param rangeColor Range and color data for individual characters.
   * @param limitToRange <code>true</code> to draw the text whose range is set in <i>rangeColor</i> only;
   * <code>false</code> otherwise.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawCaptionPixels(Canvas canvas, SheetInfo pageInfo, int imgIdx, RangeColor[] rangeColor, boolean limitToRange, boolean reversed, SheetDrawParams params)
  {
    final int vpWidth = params.width;
    final int vpHeight = params.height;

    // Use the shared buffer
    SharedBuffer sharedBuffer = SharedBuffer.getInstance();
    // Lock order is sharedBuffer first, then sharedPaint, the same as in drawSheetInfoCharacters.
    // Keep this order in both places.
    synchronized (sharedBuffer) {
      // The buffer covers the whole viewport with stride vpWidth and may be longer than needed.
      int[] pixels = sharedBuffer.getRasterizeBuffer(vpWidth * vpHeight);
      pageInfo.getCaptionPixels(pixels, imgIdx);

      synchronized (sharedPaint) {
        sharedPaint.reset();
        if (reversed) {
          sharedPaint.setColorFilter(new ColorMatrixColorFilter(NEGA_MATRIX));
        }

        // Draw the rasterized pixels
        int x = 0;
        int y = 0;
        drawPixelsWithFallback(canvas, pixels, 0, vpWidth, x, y, vpWidth, vpHeight, true, sharedPaint);
      }
    }
  }

  /**
   * Draws all background images of character strings in a page, at the specified scale.
   * 
   * @param canvas Canvas on which this method draws.
   * @param pageInfo {@link SheetInfo} that contains the background images.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawCharBackgrounds(Canvas canvas, SheetInfo pageInfo, boolean reversed, SheetDrawParams params)
  {
    // Iterate through the background entries and draw each image
    for (int i = 0, charBgCount = pageInfo.getCharBgCount(); i < charBgCount; ++i) {
      drawSheetBackground(canvas, pageInfo.getCharBgInfo(i), reversed, params);
    }
  }
  
  /**
   * Draws a line present in a page, at the specified scale.
   * 
   * @param canvas Canvas on which this method draws.
   * @param lineInfo {@link SheetLineInfo} that defines the line style.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawLine(Canvas canvas, SheetLineInfo lineInfo, boolean reversed, SheetDrawParams params)
  {
    synchronized (sharedPaint) {
      sharedPaint.reset();
      sharedPaint.setAntiAlias(true);
      
      if (reversed) {
        sharedPaint.setColor(0xFF000000 | (lineInfo.getLineColor() ^ 0xFFFFFF));
      } else {
        sharedPaint.setColor(0xFF000000 | lineInfo.getLineColor());
      }
      
      boolean horizontal = false;
      boolean vertical = false;
      if (lineInfo.getStartPosX() == lineInfo.getEndPosX()) {
        // Vertical line
        horizontal = true;
        vertical = false;
      } else if (lineInfo.getStartPosY() == lineInfo.getEndPosY()) {
        // Horizontal line
        horizontal = false;
        vertical = true;
      }
      
      float startPosX = params.getDrawPositionX(lineInfo.getStartPosX());
      float startPosY = params.getDrawPositionY(lineInfo.getStartPosY());
      float endPosX = params.getDrawPositionX(lineInfo.getEndPosX());
      float endPosY = params.getDrawPositionY(lineInfo.getEndPosY());
      int lineWidth = (int)params.getDrawSize(lineInfo.getLineWidth());
      
      // Lines thinner than one pixel after scaling are still drawn one pixel wide.
      if (lineWidth < 1) {
        lineWidth = 1;
      }
      
      // dx and dy use truncated screen coordinates. Dashes and dots step along the direction given
      // by cos/sin of this angle.
      int dx = (int)endPosX - (int)startPosX;
      int dy = (int)endPosY - (int)startPosY;
      float rad = (float)Math.atan2((double)dy, (double)dx);
      float cosLen = (float)Math.cos((double)rad);
      float sinLen = (float)Math.sin((double)rad);

      // Fix position based on pen style
      if ((lineWidth > lineInfo.getLineWidth()) && (lineInfo.getLineWidth() % 2 == 1)) {
        // Shift odd-width lines that became thicker after scaling by one pixel
        if (horizontal) {
          startPosX += 1.0f;
          endPosX   += 1.0f;
        } else if (vertical) {
          startPosY += 1.0f;
          endPosY   += 1.0f;
        }
      }
      
      if (lineInfo.getLineStyle() == 2) {
        if (((lineWidth / 3) < 1) || ((lineWidth / 3) % 2 == 1)) {
          if (horizontal) {
            startPosX += 0.5f;
            endPosX   += 0.5f;
          } else if (vertical) {
            startPosY += 0.5f;
            endPosY   += 0.5f;
          }
        }
      } else if (lineWidth % 2 == 1) {
        if (horizontal) {
          startPosX += 0.5f;
          endPosX   += 0.5f;
        } else if (vertical) {
          startPosY += 0.5f;
          endPosY   += 0.5f;
        }
      }
      
      switch (lineInfo.getLineStyle()) {
        // Double line
        case 2:
          // Each of the two strokes is a third of the total width.
          sharedPaint.setStrokeWidth((float)lineWidth / 3.0f);
          
          int divLine = lineWidth / 3;
          
          if (divLine < 1) {
            divLine = 1;
          }
          
          // Worked example with lineWidth 9: divLine is 3 and both strokes sit 3 px from the
          // centre. Each is 3 px wide, so they cover -4.5..-1.5 and 1.5..4.5 and leave a 3 px gap.
          int divPos1 = (lineWidth / 2) - (divLine / 2);
          
          float ofs;

          // First line, offset to one side
          ofs = divPos1;
          canvas.drawLine(startPosX - ofs * sinLen, startPosY - ofs * cosLen, endPosX - ofs * sinLen, endPosY - ofs * cosLen, sharedPaint);
          // Second line, offset to the other side
          ofs = lineWidth - (lineWidth / 2) - (divLine - (divLine / 2));
          canvas.drawLine(startPosX + ofs * sinLen, startPosY + ofs * cosLen, endPosX + ofs * sinLen, endPosY + ofs * cosLen, sharedPaint);
          break;
        
        // Dashed line
        case 3:
          {
            // Dash pattern: a dash of 3 × lineWidth every 4 × lineWidth. With width 2 and length
            // 20 this gives dashes 0-6, 8-14 and 16-20, with the last one clamped. A zero-length
            // line draws nothing.
            int lineDistance = (int)Math.sqrt((float)((dx * dx) + (dy * dy)));
            
            sharedPaint.setStrokeWidth((float)lineWidth);
            
            for (int drawLen = 0; drawLen < lineDistance; drawLen += lineWidth * 4) {
              int curLineLen = Math.round((float)lineWidth * 3.0f) + drawLen;

              if (curLineLen > lineDistance) {
                curLineLen = lineDistance;
              }

              canvas.drawLine(startPosX + ((float)drawLen * cosLen), startPosY + ((float)drawLen * sinLen), startPosX + ((float)curLineLen * cosLen), startPosY + ((float)curLineLen * sinLen), sharedPaint);
            }
          }
          
          break;
        
        // Dotted line
        case 4:
          {
            // Dot pattern: a dot of lineWidth every 2 × lineWidth, with the last one clamped to
            // the line length.
            int lineDistance = (int)Math.sqrt((float)((dx * dx) + (dy * dy)));
            
            sharedPaint.setStrokeWidth((float)lineWidth);
            
            for (int drawLen = 0; drawLen < lineDistance; drawLen += lineWidth * 2) {
              int curLineLen = Math.round((float)lineWidth * 1.0f) + drawLen;
              
              if (curLineLen > lineDistance) {
                curLineLen = lineDistance;
              }
              
              canvas.drawLine(startPosX + ((float)drawLen * cosLen), startPosY + ((float)drawLen * sinLen), startPosX + ((float)curLineLen * cosLen), startPosY + ((float)curLineLen * sinLen), sharedPaint);
            }
          }
          
          break;
        
        // Solid line
        case 1:
        default:
          sharedPaint.setStrokeWidth((float)lineWidth);
          canvas.drawLine(startPosX, startPosY, endPosX, endPosY, sharedPaint);
          break;
      }
    }
  }
  
  /**
   * Draws a rectangle present in a page, at the specified scale.
   * 
   * @param canvas Canvas on which this method draws.
   * @param rectInfo {@link SheetRectInfo} that defines the rectangle style.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawRect(Canvas canvas, SheetRectInfo rectInfo, boolean reversed, SheetDrawParams params)
  {
    synchronized (sharedPaint) {
      sharedPaint.reset();
      sharedPaint.setAntiAlias(true);
      sharedPaint.setStyle(Paint.Style.STROKE);

      if (reversed) {
        sharedPaint.setColor(0xFF000000 | (rectInfo.getLineColor() ^ 0xFFFFFF));
      } else {
        sharedPaint.setColor(0xFF000000 | rectInfo.getLineColor());
      }

      int lineWidth = (int)params.getDrawSize(rectInfo.getLineWidth());
      // As with lines, borders never drop below one pixel wide.
      if (lineWidth < 1) {
        lineWidth = 1;
      }
      int lineStyle = rectInfo.getLineStyle();
      int rectType = rectInfo.getRectType();

      if (lineStyle != 2) {
        sharedPaint.setStrokeWidth(lineWidth);
      } else {
        sharedPaint.setStrokeWidth((float)lineWidth / 3.0f);
      }
      
      sharedRect.set(
        params.getDrawPositionX(rectInfo.getLeft()),
        params.getDrawPositionY(rectInfo.getTop()),
        params.getDrawPositionX(rectInfo.getRight()),
        params.getDrawPositionY(rectInfo.getBottom())
      );
      
      radii[0] = params.getDrawSize(rectInfo.getRadiusLeftTopX());
      radii[1] = params.getDrawSize(rectInfo.getRadiusLeftTopY());
      radii[2] = params.getDrawSize(rectInfo.getRadiusRightTopX());
      radii[3] = params.getDrawSize(rectInfo.getRadiusRightTopY());
      radii[4] = params.getDrawSize(rectInfo.getRadiusLeftBottomX());
      radii[5] = params.getDrawSize(rectInfo.getRadiusLeftBottomY());
      radii[6] = params.getDrawSize(rectInfo.getRadiusRightBottomX());
      radii[7] = params.getDrawSize(rectInfo.getRadiusRightBottomY());
      
      clampRadii(radii, (int)sharedRect.width(), (int)sharedRect.height());

      switch (lineStyle) {
        // Double line
        case 2:
          // The two passes sit one third of the width inside and outside the edge. For example,
          // lineWidth 9 gives two 3 px strokes with a 3 px gap between them. Because forDashed is
          // false here, there is no half-pixel snap.
          final float innerWidth = lineWidth / 3.0f;

          // Inner
          drawRectBorderSegments(canvas, innerWidth, sharedRect, radii, rectType, -innerWidth, null, false, sharedPaint);
          // Outer
          drawRectBorderSegments(canvas, innerWidth, sharedRect, radii, rectType, innerWidth, null, false, sharedPaint);
          break;
        // Dashed line
        case 3:
        // Dotted line
        case 4:
          // Dashed uses on 3w and off w; dotted uses on w and off w. dashIntervals is static and
          // is filled under the sharedPaint lock.
          dashIntervals[0] = (lineStyle == 3) ? ((float)lineWidth * 3.0f) : ((float)lineWidth);
          dashIntervals[1] = (float)lineWidth;

          // No offset needed while we use center of segments
          drawRectBorderSegments(canvas, (float) lineWidth, sharedRect, radii, rectType, 0, dashIntervals, true, sharedPaint);
          break;
        // Solid line
        case 1:
        default:
          // No offset needed while we use center of segments
          drawRectBorderSegments(canvas, (float) lineWidth, sharedRect, radii, rectType, 0, null, true, sharedPaint);
          break;
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private static boolean reconfigureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
    // Returns false below API 19, or when reconfigure throws because the new size needs more
    // memory than the bitmap already has. In both cases the caller allocates a new bitmap.
    if (Build.VERSION.SDK_INT >= 19) {
      try {
        bitmap.reconfigure(width, height, config);
        return true;
      } catch (IllegalArgumentException ignored) {}
    }
    return false;
  }

  /**
   * Draws the pixels onto a Canvas, with workaround for devices that lack the drawBitmap(int[],...) method.
   */
  private static void drawPixelsWithFallback(Canvas canvas, int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
    // Try drawing the pixels directly using the drawBitmap(int[], ...) method
    if (!useBitmapFallback) {
      // Once NoSuchMethodError is seen, useBitmapFallback stays true for the rest of the process
      // and the direct call is never tried again.
      try {
        canvas.drawBitmap(pixels, offset, stride, x, y, width, height, hasAlpha, paint);
      } catch (NoSuchMethodError e) {
        // Use bitmap fallback code
        useBitmapFallback = true;
      }
    }
    // Fallback: create a bitmap out of the rasterized pixels
    if (useBitmapFallback) {
      // Check existing bitmap width/height, recycle if too small
      if ((fallbackBitmap != null) && ((fallbackBitmap.getWidth() < width) || (fallbackBitmap.getHeight() < height))) {
        // Try to reuse bitmap if API level 19 or above
        if (!reconfigureBitmap(fallbackBitmap, width, height, Bitmap.Config.ARGB_8888)) {
          // The fallback bitmap only grows. A larger one is reused, and only its top-left width x
          // height area is drawn.
          fallbackBitmap.recycle();
          fallbackBitmap = null;
        }
      }
      // Create new bitmap if one does not exist yet
      if (fallbackBitmap == null) {
        fallbackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      // This and the next two lines use the shared sharedRect and sharedRectF, so callers must
      // hold the sharedPaint lock.
      fallbackBitmap.setPixels(pixels, offset, stride, 0, 0, width, height);
      // Define source and destination rectangles
      sharedRect.set(0, 0, width, height);
      sharedRectF.set(x, y, x + width, y + height);
      // Draw the bitmap onto canvas
      canvas.drawBitmap(fallbackBitmap, sharedRect, sharedRectF, paint);
    }
  }

  /**
   * Clamps possible overlapping radii properly.
   *
   * @param radii the array of the eight radii values that could overlap.
   * @param width the width of the rectangle.
   * @param height the height of the rectangle.
   */
  private static void clampRadii(int[] radii, int width, int height)
  {
    // Scales each pair of neighbouring radii down proportionally when their sum exceeds the side
    // they share. For example, width 100 with radii 80 and 60 gives 80*100/140 = 57 and 60*100/140
    // = 42. Integer division rounds down, so the new sum never exceeds the side.
    int sum;

    sum = radii[1] + radii[5];
    if ((sum > 0) && (sum > height)) {
      radii[1] = radii[1] * height / sum;
      radii[5] = radii[5] * height / sum;
    }
    sum = radii[0] + radii[2];
    if ((sum > 0) && (sum > width)) {
      radii[0] = radii[0] * width / sum;
      radii[2] = radii[2] * width / sum;
    }
    sum = radii[3] + radii[7];
    if ((sum > 0) && (sum > height)) {
      radii[3] = radii[3] * height / sum;
      radii[7] = radii[7] * height / sum;
    }
    sum = radii[4] + radii[6];
    if ((sum > 0) && (sum > width)) {
      radii[4] = radii[4] * width / sum;
      radii[6] = radii[6] * width / sum;
    }
  }

  /**
   * Calculates a clipping rectangle for an image based on the image's
   * properties and the view size.
   * 
   * @param imgInfo {@link SheetImgInfo} that contains image information.
   * @param vpWidth Screen width.
   * @param vpHeight Screen height.
   * @param mihiraki <code>true</code> if the book is in double page mode; <code>false</code>
   * otherwise.
   * @return the Rect containing the clipping area information.
   */
  public static Rect getSheetImageClipRect(SheetImgInfo imgInfo, int vpWidth, int vpHeight, boolean mihiraki)
  {
    // Retrieve the image fit mode specified by the EPUB file
    int capfitmode = imgInfo.getFitmode();
    
    Rect viewRect;
    switch (capfitmode) {
      // Fit modes 1-3 clip to the viewport or to one half of it. Other modes clip to the image's
      // own rect. The caller maps the result through params.
      case 1:
      case 2:
      case 3:
        // Adjust draw position for double page mode
        if (mihiraki) {
          if (imgInfo.getSpreadPos() == 1) {
            if (honto || mFitPageSpreadCenterImageToScreen) {
              viewRect = new Rect(0, 0, vpWidth, vpHeight);
            } else {
              // Spread-centre image: a half-width area centred in the viewport. For example,
              // vpWidth 1000 gives 250..750.
              viewRect = new Rect(0, 0, vpWidth / 2, vpHeight);
              viewRect.offset(vpWidth / 4, 0);
            }
          } else {
            viewRect = new Rect(0, 0, vpWidth / 2, vpHeight);
            // Move to the matching half position
            switch (imgInfo.getViewPosition()) {
              case 1:
                viewRect.offset(vpWidth / 2, 0);
                break;
              case 3:
                viewRect.offset(vpWidth / 4, 0);
                break;
              default:
                break;
            }
          }
        } else {
          viewRect = new Rect(0, 0, vpWidth, vpHeight);
        }
        
        break;
      default:
        // Use EPUB file information directly
        int posX = imgInfo.getImgPosX();
        int posY = imgInfo.getImgPosY();
        int right = posX + imgInfo.getWidth();
        int bottom = posY + imgInfo.getHeight();
        viewRect = new Rect(posX, posY, right, bottom);
        
        break;
    }
    return viewRect;
  }

  /**
   * Draw an image present in a page.
   * 
   * @param canvas Canvas on which this method draws.
   * @param imgInfo {@link SheetImgInfo} that defines the image to draw.
   * @param vpWidth Screen width.
   * @param vpHeight Screen height.
   * @param mihiraki <code>true</code> if the book is in double page mode; <code>false</code>
   * otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve images.
   */
  private static boolean drawSheetImage(Canvas canvas, SheetImgInfo imgInfo, int vpWidth, int vpHeight, boolean mihiraki, SheetDrawParams params, SheetDrawCallback drawCallback)
  {
    byte[] imageData = null;
    Bitmap bitmap = null;
    if (drawCallback != null) {
      imageData = drawCallback.getImageByteArray(imgInfo, 0);
    }
    if (imageData == null) {
      return false;
    }
    // Get bitmap size
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // This bounds-only decode fills outWidth and outHeight without allocating pixels.
    BitmapUtils.decodeByteArray(imageData, 0, imageData.length, options);
    // Align and scale the image if necessary
    Rect viewRect = imgInfo.getDrawRect();
    // The draw rect is computed once and stored on imgInfo. Later calls reuse it even if vpWidth,
    // vpHeight or mihiraki differ.
    if (viewRect == null) {
      viewRect = calculateSheetImageDrawRect(imgInfo, vpWidth, vpHeight, mihiraki, options.outWidth, options.outHeight);
      imgInfo.setDrawRect(viewRect);
    }
    Rect drawRect = new Rect(
        params.getDrawPositionX(viewRect.left),
        params.getDrawPositionY(viewRect.top),
        params.getDrawPositionX(viewRect.right),
        params.getDrawPositionY(viewRect.bottom)
    );
    // Check if the drawing method must be called at all
    if (    (drawRect.left    >= params.width )
         || (drawRect.top     >= params.height)
         || (drawRect.right   <  0)
         || (drawRect.bottom  <  0)) {
      // An off-screen image counts as drawn, so the caller does not draw the alternate image for
      // it.
      return true;
    }
    // Adjust bitmap size
    options.inJustDecodeBounds = false;
    // Low memory halves the resolution up front. Each failed decode halves it again, up to eight
    // tries (sample sizes s through 128s).
    options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth, options.outHeight, vpWidth, vpHeight);
    if (BitmapUtils.isLowMemory()) {
      options.inSampleSize *= 2;
    }
    for (int i = 0; i < 8; ++i) {
      bitmap = BitmapUtils.decodeByteArray(imageData, 0, imageData.length, options);
      if (bitmap != null) {
        break;
      } else {
        options.inSampleSize *= 2;
      }
    }
    if (bitmap == null) {
      return false;
    }
    // Set image source rectangle
    Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    // Get clipping rectangle
    Rect clipRect = getSheetImageClipRect(imgInfo, vpWidth, vpHeight, mihiraki);
    if (clipRect == null) {
        clipRect = new Rect(0, 0, vpWidth, vpHeight);
    }
    clipRect.set(
        params.getDrawPositionX(clipRect.left),
        params.getDrawPositionY(clipRect.top),
        params.getDrawPositionX(clipRect.right),
        params.getDrawPositionY(clipRect.bottom)
    );
    // Clip the image to be drawn
    canvas.save();
    // The clip is scoped by the save() above and the restore() below, so it does not leak into
    // later draws.
    canvas.clipRect(clipRect);
    synchronized (sharedPaint) {
      sharedPaint.reset();
      sharedPaint.setFilterBitmap(true);
      // Draw image on canvas
      canvas.drawBitmap(bitmap, srcRect, drawRect, sharedPaint);
    }
    bitmap.recycle();
    // Restore canvas
    canvas.restore();
    return true;
  }
  
  /**
   * Draw a video poster image present in a page.
   * 
   * @param canvas Canvas on which this method draws.
   * @param videoInfo {@link SheetVideoInfo} that defines the video information.
   * @param vpWidth Screen width.
   * @param vpHeight Screen height.
   * @param mihiraki <code>true</code> if the book is in double page mode; <code>false</code>
   * otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve video poster images.
   */
  private static boolean drawVideoPoster(Canvas canvas, SheetVideoInfo videoInfo, int vpWidth, int vpHeight, boolean mihiraki, SheetDrawParams params, SheetDrawCallback drawCallback)
  {
    byte[] imageData = null;
    Bitmap bitmap = null;
    if (drawCallback != null) {
      imageData = drawCallback.getVideoPosterByteArray(videoInfo);
    }
    if (imageData == null) {
      return false;
    }
    // Get bitmap size
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapUtils.decodeByteArray(imageData, 0, imageData.length, options);
    // Align and scale the video.
    int left = params.getDrawPositionX(videoInfo.getPosX());
    int top = params.getDrawPositionY(videoInfo.getPosY());
    // Unlike images, video boxes are already in screen pixels at this point.
    int width = params.getDrawSize(videoInfo.getWidth());
    int height = params.getDrawSize(videoInfo.getHeight());
    
    // Adjust draw position for double page mode
    if (mihiraki && (videoInfo.getSpreadPos() == 1)) {
      // A spread-centre poster spans the full width or is centred horizontally, keeping its height
      // and vertical position.
      if (honto || mFitPageSpreadCenterImageToScreen) {
        width = vpWidth;
        left = 0;
      } else {
        left = (vpWidth - width) / 2;
      }
    }
    // Check if the drawing method must be called at all
    if (    (left       >= params.width )
         || (top        >= params.height)
         || (left+width <  0)
         || (top+height <  0)
         || (width      <= 0)
         || (height     <= 0)) {
      return true;
    }
    // Adjust bitmap size
    options.inJustDecodeBounds = false;
    options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth, options.outHeight, width, height);
    if (BitmapUtils.isLowMemory()) {
      options.inSampleSize *= 2;
    }
    for (int i = 0; i < 8; ++i) {
      bitmap = BitmapUtils.decodeByteArray(imageData, 0, imageData.length, options);
      if (bitmap != null) {
        break;
      } else {
        options.inSampleSize *= 2;
      }
    }
    if (bitmap == null) {
      return false;
    }
    // Scale bitmap to fit bounding box 
    Rect imgRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    // Fits the bitmap inside the box without changing its aspect ratio. For example, box 400x300
    // and bitmap 800x400 give a scale of 0.5, size 400x200 and a vertical inset of 150 - 100 = 50.
    float scaleFactor = Math.min((float)width / (float)imgRect.width(), (float)height / (float)imgRect.height());
    int scaledWidth = Math.round((float)imgRect.width() * scaleFactor);
    int scaledHeight = Math.round((float)imgRect.height() * scaleFactor);
    left = left + (width / 2) - (scaledWidth / 2);
    top = top + (height / 2) - (scaledHeight / 2);
    final Rect drawRect = new Rect(left, top, left+scaledWidth, top+scaledHeight);
    synchronized (sharedPaint) {
      sharedPaint.reset();
      sharedPaint.setFilterBitmap(true);
      // Draw image on canvas
      canvas.drawBitmap(bitmap, imgRect, drawRect, sharedPaint);
    }
    bitmap.recycle();
    return true;
  }
  
  /**
   * Draw all the lines in the caption area of an image, with draw order 0.
   *
   * @param canvas the Canvas to draw on.
   * @param imgInfo the {@link SheetImgInfo} that contains the lines.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawCaptionLinesOrderZero(Canvas canvas, SheetImgInfo imgInfo, boolean reversed, SheetDrawParams params)
  {
    for (int i = 0, capLineCount = imgInfo.getCapLineCount(); i < capLineCount; ++i) {
      SheetLineInfo lineInfo = imgInfo.getCapLineInfo(i);
      if (lineInfo.getDrawOrder() == 0) {
        SheetDrawUtils.drawLine(canvas, lineInfo, reversed, params);
      }
    }
  }
  
  /**
   * Draws all frame backgrounds in a page.
   * 
   * @param canvas Canvas on which this method draws.
   * @param pageInfo {@link SheetInfo} that contains the background images.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawFrameBackgrounds(Canvas canvas, SheetInfo pageInfo, boolean reversed, SheetDrawParams params)
  {
    // Iterate through the background entries and draw each image
    for (int i = 0, frameBgCount = pageInfo.getFrameBgCount(); i < frameBgCount; ++i) {
      drawSheetBackground(canvas, pageInfo.getFrameBgInfo(i), reversed, params);
    }
  }
  
  /**
   * Draw all the lines in the caption area of an image, with draw order 1.
   *
   * @param canvas the Canvas to draw on.
   * @param imgInfo the {@link SheetImgInfo} that contains the lines.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  private static void drawCaptionLinesOrderOne(Canvas canvas, SheetImgInfo imgInfo, boolean reversed, SheetDrawParams params)
  {
    for (int i = 0, capLineCount = imgInfo.getCapLineCount(); i < capLineCount; ++i) {
      SheetLineInfo lineInfo = imgInfo.getCapLineInfo(i);
      if (lineInfo.getDrawOrder() == 1) {
        SheetDrawUtils.drawLine(canvas, lineInfo, reversed, params);
      }
    }
  }

  private static void drawLinesOrderZero(Canvas canvas, SheetInfo pageInfo, boolean reversed, SheetDrawParams sheetDrawParams) {
    // Draw lines with draw order 0
    for (int lineIdx = 0, lineCount = pageInfo.getLineCount(); lineIdx < lineCount; ++lineIdx) {
      SheetLineInfo lineInfo = pageInfo.getLineInfo(lineIdx);
      if (lineInfo.getDrawOrder() == 0) {
        SheetDrawUtils.drawLine(canvas, lineInfo, reversed, sheetDrawParams);
      }
    }
  }

  private static void drawLinesOrderOne(Canvas canvas, SheetInfo pageInfo, boolean reversed, SheetDrawParams sheetDrawParams) {
    // Draw lines with draw order 1
    for (int lineIdx = 0, lineCount = pageInfo.getLineCount(); lineIdx < lineCount; ++lineIdx) {
      SheetLineInfo lineInfo = pageInfo.getLineInfo(lineIdx);
      if (lineInfo.getDrawOrder() == 1) {
        SheetDrawUtils.drawLine(canvas, lineInfo, reversed, sheetDrawParams);
      }
    }
  }


  /**
   * Calculates the image drawing region based on the image's
   * properties and the view size.
   *
   * @param imgInfo the {@link SheetImgInfo} of the image to draw.
   * @param vpWidth the width of the viewport.
   * @param vpHeight the height of the viewport.
   * @param mihiraki <code>true</code> if in double-page mode, <code>false</code>
   * otherwise.
   * @return The Rect containing the image draw region information.
   */
  public static Rect calculateSheetImageDrawRect(SheetImgInfo imgInfo, int vpWidth, int vpHeight, boolean mihiraki, int imageWidth, int imageHeight)
  {
    Rect viewRect = new Rect(0, 0, vpWidth, vpHeight);

    // Retrieve the image fit mode
    int capfitmode = 2;
    int capbfitlarge = 1;
    int viewposition = 0;
    if (imgInfo != null) {
      capfitmode = imgInfo.getFitmode();
      capbfitlarge = imgInfo.getbFitLarge();
      viewposition = imgInfo.getViewPosition();
      viewRect.set(imgInfo.getImgRect());
    }

    // Adjust draw region for double page mode
    int highhalfoffset = 0;
    // viewposition 0 turns off spread handling. This also keeps the null-imgInfo path from
    // reaching imgInfo.getSpreadPos() below.
    if (viewposition == 0) {
      mihiraki = false;
    }
    switch (capfitmode) {
      case 1:
      case 2:
      case 3:
        // Adjust draw position for double page mode
        if (mihiraki) {
          if (imgInfo.getSpreadPos() == 1) {
            if (honto || mFitPageSpreadCenterImageToScreen) {
              viewRect.set(0, 0, vpWidth, vpHeight);
              // This break leaves the fit-mode switch, so the viewposition offsets below are never
              // applied to a spread-centre image.
              break;
            } else {
              viewRect.set(0, 0, vpWidth / 2, vpHeight);
              // Center the half-width region
              highhalfoffset = vpWidth / 4;
              break;
            }
          } else {
            viewRect.set(0, 0, vpWidth / 2, vpHeight);
          }
          // Move to the matching half position
          switch (viewposition) {
            case 1:
              // Right half
              highhalfoffset = vpWidth / 2;
              break;
            case 3:
              // Centered half-width region
              highhalfoffset = vpWidth / 4;
              break;
          }
        } else {
          viewRect.set(0, 0, vpWidth, vpHeight);
        }
        break;
      default:
        break;
    }

    // Calculate image aspect ratio
    float bmp_aspect = (float)imageWidth / (float)viewRect.width();
    float view_aspect = (float)imageHeight / (float)viewRect.height();

    // Calculate image drawing area using the viewing mode and image aspect ratio
    int case_mode = 3;
    // case_mode 0 keeps the natural size, 1 fills the view, 2 fits the width and 3 fits the
    // height. Modes 2, 5 and 7 fit the whole image inside the view. Modes 3 and 6 cover the view
    // and leave the overflow to the clip rect. A capbfitlarge of 0 forbids enlarging.
    switch (capfitmode) {
      case 0:
      case 1:
      case 4:
        case_mode = 1;
        break;
      case 2:
      case 5:
      case 7:
        if (bmp_aspect >= view_aspect) {
          case_mode = 2;
        }
        if ((capbfitlarge == 0)
         && (imageWidth < viewRect.width())
         && (imageHeight < viewRect.height())) {
          case_mode = 0;
        }
        break;
      case 3:
      case 6:
        // Cover mode uses the opposite choice. With view 1000x800 and image 2000x1000 it fits the
        // height: w = 2000 / 1.25 = 1600 and x = (1000 - 1600) / 2 = -300, so the sides spill past
        // the view.
        if (bmp_aspect < view_aspect) {
          case_mode = 2;
        }
        if ((capbfitlarge == 0)
         && ((imageWidth < viewRect.width())
         || (imageHeight < viewRect.height()))) {
          case_mode = 0;
        }
        break;
      default:
        case_mode = 0;
        break;
    }

    // The image draw area and position differ depending on whether
    // the image's aspect ratio is wider or taller than the viewport's
    // aspect ratio.
    int drawimage_w = 0;
    int drawimage_h = 0;
    int drawimage_x = 0;
    int drawimage_y = 0;
    switch (case_mode) {
      case 1:
        // Stretch to the viewport if bfitlarge is set or fit mode is 0; otherwise center without enlarging
        if ((capbfitlarge == 1) || (capfitmode == 0)) {
          drawimage_w = viewRect.width();
          drawimage_h = viewRect.height();
        } else {
          if (imageWidth < viewRect.width()) {
            drawimage_x = (viewRect.width() - imageWidth) / 2;
            drawimage_w = imageWidth;
          } else {
            drawimage_w = viewRect.width();
          }
          if (imageHeight < viewRect.height()) {
            drawimage_y = (viewRect.height() - imageHeight) / 2;
            drawimage_h = imageHeight;
          } else {
            drawimage_h = viewRect.height();
          }
        }
        break;
      case 2:
        // Image's width is fitted to the viewport
        drawimage_w = viewRect.width();
        // Worked example for contain mode: view 1000x800 and image 2000x1000 give w 1000, h 1000 /
        // 2.0 = 500 and y = (800 - 500) / 2 = 150.
        drawimage_h = (int)((float)imageHeight / bmp_aspect);
        drawimage_y = (viewRect.height() - drawimage_h) / 2;
        break;
      case 3:
        // Image's height is fitted to the viewport
        drawimage_w = (int)((float)imageWidth / view_aspect);
        drawimage_h = viewRect.height();
        drawimage_x = (viewRect.width() - drawimage_w) / 2;
        break;
      default:
        // Keep the image size and center it in the viewport
        drawimage_w = imageWidth;
        drawimage_h = imageHeight;
        drawimage_x = (viewRect.width() - imageWidth) / 2;
        drawimage_y = (viewRect.height() - imageHeight) / 2;
        break;
    }

    // Apply calculated drawing region, position, and offset to drawimage rectangle
    Rect dstRect = new Rect(0, 0, drawimage_w, drawimage_h);
    // viewRect.left/top carry the image's own rect origin only for fit modes outside 1-3. For
    // modes 1-3 they are 0, and highhalfoffset picks the spread half.
    dstRect.offset(viewRect.left + drawimage_x + highhalfoffset, viewRect.top + drawimage_y);

    return dstRect;
  }

  /**
   * Draw the background elements of the current sheet using positioning on given canvas with scaling, positioning and screen dimensions of given.
   *
   * @param canvas the Canvas on which this method draws.
   * @param sheetInfo the {@link SheetInfo} that contains the elements to draw.
   * @param vpWidth the width of the viewport.
   * @param vpHeight the height of the viewport.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param sheetDrawParams Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve the images to draw.
   */
  public static void drawSheetBackgroundElements(Canvas canvas, SheetInfo sheetInfo, int vpWidth, int vpHeight, boolean reversed, SheetDrawParams sheetDrawParams, SheetDrawCallback drawCallback) {
    // Paint order sets the stacking from bottom to top: frame backgrounds, layer-2 images, videos,
    // order-1 lines and rects, then character backgrounds. The foreground pass draws on top of
    // this.
    drawFrameBackgrounds(canvas, sheetInfo, reversed, sheetDrawParams);
    drawImagesByAnchor(canvas, sheetInfo, vpWidth, vpHeight, 1, 2, sheetDrawParams, drawCallback);
    drawImagesByAnchor(canvas, sheetInfo, vpWidth, vpHeight, 2, 2, sheetDrawParams, drawCallback);
    drawVideos(canvas, sheetInfo, vpWidth, vpHeight, sheetDrawParams, drawCallback);
    drawLinesOrderOne(canvas, sheetInfo, reversed, sheetDrawParams);
    drawRectsByOrder(canvas, sheetInfo, 1, reversed, sheetDrawParams);
    drawCharBackgrounds(canvas, sheetInfo, reversed, sheetDrawParams);
  }

  /**
   * Draw the foreground elements of the current sheet using positioning and
   * screen dimensions of given.
   *
   * @param canvas the Canvas on which this method draws.
   * @param sheetInfo the {@link SheetInfo} that contains the elements to draw.
   * @param vpWidth the width of the viewport.
   * @param vpHeight the height of the viewport.
   * @param rangeColor Range and color data for individual characters.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param sheetDrawParams Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve the images to draw.
   */
  public static void drawSheetForegroundElements(Canvas canvas, SheetInfo sheetInfo, int vpWidth, int vpHeight, RangeColor[] rangeColor, boolean reversed, SheetDrawParams sheetDrawParams, SheetDrawCallback drawCallback) {
    // Stacking from bottom to top: layer-1 images, gaiji, text, order-0 lines and rects, and
    // finally layer-0 images above everything.
    drawImagesByAnchor(canvas, sheetInfo, vpWidth, vpHeight, 1, 1, sheetDrawParams, drawCallback);
    drawImagesByAnchor(canvas, sheetInfo, vpWidth, vpHeight, 2, 1, sheetDrawParams, drawCallback);
    drawSheetInfoGaijiImages(canvas, sheetInfo, rangeColor, false, reversed, sheetDrawParams, drawCallback);
    drawSheetInfoCharacters(canvas, sheetInfo, rangeColor, false, reversed, sheetDrawParams);
    drawLinesOrderZero(canvas, sheetInfo, reversed, sheetDrawParams);
    drawRectsByOrder(canvas, sheetInfo, 0, reversed, sheetDrawParams);
    drawImagesByAnchor(canvas, sheetInfo, vpWidth, vpHeight, 1, 0, sheetDrawParams, drawCallback);
    drawImagesByAnchor(canvas, sheetInfo, vpWidth, vpHeight, 2, 0, sheetDrawParams, drawCallback);
  }

  /**
   * Draw the caption elements of the current sheet's image using positioning and
   * screen dimensions of given.
   * 
   * @param canvas the Canvas on which this method draws.
   * @param sheetInfo the {@link SheetInfo} that contains the elements to draw.
   * @param imgIdx the index of the image whose caption is to be drawn.
   * @param vpWidth the width of the viewport.
   * @param vpHeight the height of the viewport.
   * @param rangeColor Range and color data for individual characters.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param sheetDrawParams Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve the images to draw.
   */
  public static void drawSheetImageCaptionElements(Canvas canvas, SheetInfo sheetInfo, int imgIdx, int vpWidth, int vpHeight, RangeColor[] rangeColor, boolean reversed, SheetDrawParams sheetDrawParams, SheetDrawCallback drawCallback) {
    SheetImgInfo imgInfo = sheetInfo.getImgInfo(imgIdx);
    // Order-1 lines and rects go under the caption text and order-0 ones go over it, the same as
    // on the page.
    drawCaptionLinesOrderOne(canvas, imgInfo, reversed, sheetDrawParams);
    drawRectsByOrder(canvas, imgInfo, 1, reversed, sheetDrawParams);
    drawCaptionCharBackgrounds(canvas, imgInfo, reversed, sheetDrawParams);
    drawCaptionGaijis(canvas, imgInfo, reversed, sheetDrawParams, drawCallback);
    drawCaptionPixels(canvas, sheetInfo, imgIdx, rangeColor, false, reversed, sheetDrawParams);
    drawCaptionLinesOrderZero(canvas, imgInfo, reversed, sheetDrawParams);
    drawRectsByOrder(canvas, imgInfo, 0, reversed, sheetDrawParams);
  }

  /**
   * Draws the character pixels in the page with the given screen size using the scaling factor held by the params.
   * 
   * @param canvas Canvas on which this method draws.
   * @param pageInfo {@link SheetInfo} that contains character data.
   * @param rangeColor Range and color data for individual characters.
   * @param limitToRange <code>true</code> to draw the text whose range is set in <i>rangeColor</i> only;
   * <code>false</code> otherwise.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   */
  public static void drawSheetInfoCharacters(Canvas canvas, SheetInfo pageInfo, RangeColor[] rangeColor, boolean limitToRange, boolean reversed, SheetDrawParams params) {
    final int vpWidth = params.width;
    final int vpHeight = params.height;
    final int clipX = params.offsetX;
    final int clipY = params.offsetY;

    float scalingFactor = params.scalingFactor;

    // Render text on canvas
    SheetCharInfo charInfo = null;
    int size = pageInfo.getCharCount();
    // In CJK mode, characters without a CID, that are not control characters and that are not
    // surrogate halves are drawn with platform text here. Everything else comes from the raster
    // pass below.
    if (cjkEnabled) {
      final char[] charSet = new char[1];
      synchronized (sharedPaint) {
      for (int idx = 0; idx < size; ++idx) {
        charInfo = pageInfo.getCharInfo(idx);
        // A surrogate half cannot be drawn as a one-char string, so it is left to the raster pass.
        if ((charInfo.cidCode != 0) || (charInfo.bCtrlChar != 0) || (charInfo.uniCode >= 0xd800 && charInfo.uniCode <= 0xdfff)) {
          continue;
        }
        // Scale the coordinates
        int x = Math.round(charInfo.posX * params.scalingFactor) + params.offsetX;
        int y = Math.round(charInfo.posY * params.scalingFactor) + params.offsetY;
        int sizeX = Math.round(charInfo.getCharSizeW() * params.scalingFactor);
        int sizeY = Math.round(charInfo.getCharSizeH() * params.scalingFactor);
        int maxSize = Math.max(sizeX, sizeY);
        // Set up Paint object
        sharedPaint.reset();
        sharedPaint.setAntiAlias(true);
        if (charInfo.bSetColorAnchor == 0) {
          sharedPaint.setColor(0xFF000000 | resolveLinkColor(charInfo.color, charInfo.anchorID));
        } else {
          sharedPaint.setColor(0xFF000000 | charInfo.color);
        }
        // Check range and color
        if (rangeColor != null) {
          // The first range that contains the text offset wins. With limitToRange set, unmatched
          // text and all ruby or kenten text are skipped.
          boolean foundMatch = false;
          final int offset = charInfo.getTextNo();
          for (int i = 0, colorLen = ((rangeColor != null) ? rangeColor.length : 0); i < colorLen; ++i) {
            if ((offset >= rangeColor[i].mStart) && (offset <= rangeColor[i].mEnd)) {
              sharedPaint.setColor(0xFF000000 | rangeColor[i].mColor);
              foundMatch = true;
              break;
            }
          }
          if (limitToRange && ((foundMatch == false) || (charInfo.bRubyText != 0) || (charInfo.bKentenText != 0))) {
            // Skip drawing this character
            continue;
          }
        }
        if (reversed) {
          sharedPaint.setColorFilter(new ColorMatrixColorFilter(NEGA_MATRIX));
        }

        // Size the glyph to the character box
        sharedPaint.setTextSize(sizeY);
        sharedPaint.setTextScaleX((float)sizeX / (float)sizeY);

        setPaintTypeface(sharedPaint, charInfo.uniCode, 0, charInfo.fNo, (charInfo.textDir != 0), (charInfo.fNo >= 50), false, 0);

        if (charInfo.bOblique != 0) {
          float obliqueRate = 0.0f;
          if (honto == false) {
            // The skew direction depends on whether bOblique is 2, and honto mode uses the
            // opposite sign with a different magnitude.
            obliqueRate = (charInfo.bOblique == 2) ? 0.17364818f : -0.17364818f;
          } else {
            obliqueRate = (charInfo.bOblique == 2) ? -0.20791169f : 0.20791169f;
          }
          sharedPaint.setTextSkewX(obliqueRate);
        }

        // Modify canvas
        if (charInfo.rotate != 0) {
          // rotate is in tenths of a degree and is applied negatively around (x, y). For example,
          // 900 turns the glyph -90°. It is composed with the current canvas matrix so that
          // earlier transforms are kept.
          canvas.save();
          Matrix rotMat = new Matrix();
          rotMat.postTranslate(-x, -y);
          rotMat.postRotate(-charInfo.rotate / 10.0f);
          rotMat.postTranslate(x, y);
          Matrix canvasMat = canvas.getMatrix();
          if (canvasMat != null) {
            rotMat.postConcat(canvasMat);
          }
          canvas.setMatrix(rotMat);
        }

        charSet[0] = (char)charInfo.uniCode;
        String charStr = new String(charSet);
        // Offset Y drawing position by the ascent to get the baseline position
        canvas.drawText(charStr, x, y - sharedPaint.ascent(), sharedPaint);

        // Restore canvas
        if (charInfo.rotate != 0) {
          canvas.restore();
        }
      }
      }
    }
    // The raster pass runs after the CJK pass and covers the full viewport with stride vpWidth.
    SharedBuffer sharedBuffer = SharedBuffer.getInstance();
    synchronized (sharedBuffer) {
      int[] pixels = sharedBuffer.getRasterizeBuffer(vpWidth * vpHeight);
      pageInfo.getPixels(pixels, vpWidth, vpHeight, clipX, clipY, scalingFactor, rangeColor, limitToRange);

      synchronized (sharedPaint) {
        sharedPaint.reset();
        if (reversed) {
          sharedPaint.setColorFilter(new ColorMatrixColorFilter(NEGA_MATRIX));
        }
        drawPixelsWithFallback(canvas, pixels, 0, vpWidth, 0, 0, vpWidth, vpHeight, true, sharedPaint);
      }
    }
  }
  
  /**
   * Draws all the GAIJI (external characters) images in the page.
   * 
   * @param canvas Canvas on which this method draws.
   * @param pageInfo {@link SheetInfo} that contains the GAIJI images.
   * @param rangeColor Range and color data for individual characters.
   * @param limitToRange <code>true</code> to draw the image whose range is set in <i>rangeColor</i> only;
   * <code>false</code> otherwise.
   * @param reversed <code>true</code> to draw negative colors; <code>false</code> otherwise.
   * @param params Set of information for translating coordinates of EPUB file
   * into actual screen positions.
   * @param drawCallback Callback used to retrieve GAIJI images.
   */
  public static void drawSheetInfoGaijiImages(Canvas canvas, SheetInfo pageInfo, RangeColor[] rangeColor, boolean limitToRange, boolean reversed, SheetDrawParams params, SheetDrawCallback drawCallback) {
    for (int i = 0, gaijiCount = pageInfo.getGaijiCount(); i < gaijiCount; ++i) {
      SheetGaijiInfo gaijiInfo = pageInfo.getGaijiInfo(i);
      // Check range and color
      Integer colorOverride = null;
      if (rangeColor != null) {
        final int offset = gaijiInfo.getTextNo();
        for (int j = 0, colorLen = ((rangeColor != null) ? rangeColor.length : 0); j < colorLen; ++j) {
          if ((offset >= rangeColor[j].mStart) && (offset <= rangeColor[j].mEnd)) {
            // The first range that matches the gaiji's text offset supplies its colour. That
            // colour replaces the anchor colour.
            colorOverride = rangeColor[j].mColor;
            break;
          }
        }
        if ((colorOverride == null) && limitToRange) {
          // Skip drawing this GAIJI image
          continue;
        }
      }
      // Draw GAIJI text on canvas
      drawGaijiImage(canvas, gaijiInfo, reversed, colorOverride, params, drawCallback);
    }
  }
  
  /**
   * Enables full CJK support.
   */
  public static void enableCJK() {
    cjkEnabled = true;
  }
  
  /**
   * Calculates and returns the glyph pitch width with the specified size.
   * 
   * @param character Character code to query.
   * @param styleFlag Text style flags.
   * @param fno Font type number.
   * @param vertical <code>true</code> for vertical fonts; <code>false</code> otherwise.
   * @param bold <code>true</code> for bold font; <code>false</code> otherwise.
   * @param italic <code>true</code> for italic font; <code>false</code> otherwise.
   * @return the pitch value.
   */
  public static int getPitch(int character, int styleFlag, int fno, boolean vertical, boolean bold, boolean italic, int fontReadMode) {
    // Vertical text uses a fixed pitch of 1000
    if (vertical == true) {
      // Vertical text always advances one full em (1000 units). Horizontal text is measured at
      // text size 1000, so the result is in thousandths of an em.
      return 1000;
    }
    
    sharedPaint.reset();
    sharedPaint.setAntiAlias(true);
    sharedPaint.setTextSize(1000);
    
    setPaintTypeface(sharedPaint, character, styleFlag, fno, vertical, bold, italic, fontReadMode);
    
    float[] widths = new float[1];
    String str = new String(new char[]{(char)character});
    
    sharedPaint.getTextWidths(str, 0, 1, widths);
    int pitch = Math.round(widths[0]);
    return pitch;
  }

  public static void setPaintTypeface(Paint paint, int character, int styleFlag, int fno, boolean vertical, boolean bold, boolean italic, int fontReadMode)
  {
    // Only regular and bold default typefaces are distinguished
    Typeface typeface = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    paint.setTypeface(typeface);
  }
  
  public static boolean isHonto() {
    return honto;
  }
  
  public static boolean isFitPageSpreadCenterImageToScreen() {
    return mFitPageSpreadCenterImageToScreen;
  }
  
  public static void setDisableLinkColor(boolean disable) {
    disableLinkColor = disable;
  }
  
  public static void setFitPageSpreadCenterImageToScreen(boolean enable) {
    mFitPageSpreadCenterImageToScreen = enable;
  }
  
  public static void setHonto(boolean honto) {
    SheetDrawUtils.honto = honto;
  }
  
  public static void setLinkColor(int colorPrimary, int colorSecondary, int colorTertiary) {
    linkColorPrimary = colorPrimary;
    linkColorSecondary = colorSecondary;
    linkColorTertiary = colorTertiary;
  }
  
  public static interface SheetDrawCallback {
    public void drawAlternateImage(Canvas canvas, Rect imgRect, SheetDrawParams sheetDrawParams);
    public byte[] getGaijiByteArray(SheetGaijiInfo gaijiInfo);
    public byte[] getImageByteArray(SheetImgInfo imgInfo, int imageType);
    public byte[] getVideoPosterByteArray(SheetVideoInfo videoInfo);
  }
  
  public static class SheetDrawParams {
    public int width = 0;
    public int height = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public float scalingFactor = 1.0f;
    
    /**
     * Example: scalingFactor 1.5 and offsetX 10 map 100 to 160. getDrawSize applies the scale
     * without the offset.
     */
    public int getDrawPositionX(int value) {
      return Math.round((float)value * scalingFactor) + offsetX;
    }
    
    public int getDrawPositionY(int value) {
      return Math.round((float)value * scalingFactor) + offsetY;
    }
    
    public int getDrawSize(int value) {
      return Math.round((float)value * scalingFactor);
    }
    
    /**
     * Unlike the int overload, this one does not round.
     */
    public float getDrawSize(float value) {
      return (float)value * scalingFactor;
    }
    
    public void set(int width, int height, int offsetX, int offsetY, float scalingFactor) {
      this.width = width;
      this.height = height;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.scalingFactor = scalingFactor;
    }
    
    @Override
    public String toString() {
      return "{ width=" + width + ", height=" + height + ", offsetX=" + offsetX + ", offsetY=" + offsetY + ", scalingFactor=" + scalingFactor + " }";
    }
  }
  
  public static class SharedBuffer {
    private static SharedBuffer instance;
    private int[] rasterizeBuffer = null;
    
    public static SharedBuffer getInstance() {
      if (instance == null) {
        instance = new SharedBuffer();
      }
      return instance;
    }
    
    /**
     * The buffer only grows and is never cleared. Callers must hold the SharedBuffer lock for as
     * long as they use the returned array.
     */
    public int[] getRasterizeBuffer(int size) {
      if ((rasterizeBuffer == null) || (rasterizeBuffer.length < size)) {
        rasterizeBuffer = null;
        rasterizeBuffer = new int[size];
      }
      return rasterizeBuffer;
    }
  }
}
