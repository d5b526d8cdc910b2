/*
 * Shows one palette color as an oval swatch with a press effect and an animated check mark, and
 * reports the color to a listener when tapped. Construction inflates the check layout, builds the
 * background and foreground drawables through applyColors, then applies the initial checked state.
 * setStrokeWidth rebuilds both drawables. setChecked animates the check image's alpha and scale
 * only when the state actually changes.
 */
package jp.co.dalvozo.common.widgets.colorpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalvozo.common.support.ColorHelper;
import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.library.R;

/**
 * Used in the {@link MrswColorPalette} view to represent a color.
 */
class ColorSwatch extends FrameLayout implements View.OnClickListener {

  private static final String TAG = "a";

  private int strokeColor;

  private MrswColorPalette.ColorSelectListener listener;

  private int strokeWidth = 0;

  private boolean checked = false;

  private int color;

  private ImageView checkImage;

  public ColorSwatch(Context context, int color, boolean isSelected, MrswColorPalette.ColorSelectListener listener) {
    super(context);

    strokeColor = ContextCompat.getColor(context, R.color.mrsw_grey400);

    this.color = color;
    this.listener = listener;
    // Must run before setChecked, which uses the checkImage found here.
    initView();

    // Since checked starts false, an initially selected swatch animates its check in, while an
    // unselected one is hidden without animation.
    setChecked(isSelected);
  }

  private static Drawable createSwatchDrawable(int color, int strokeWidth, int strokeColor) {
    GradientDrawable swatch = new GradientDrawable();
    swatch.setShape(GradientDrawable.OVAL);

    // A width of 0, the default, draws the oval with no outline.
    if (strokeWidth != 0) {
        swatch.setStroke(strokeWidth, strokeColor);
    }

    swatch.setColor(color);

    return swatch;
  }

  /**
   * Initializes the view by inflating the layout and setting listeners.
   */
  private void initView() {
    setOnClickListener(this);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.mrsw_widget_color_swatch, this, true);

    checkImage = (ImageView) findViewById(R.id.mrsw_image_check);

    applyColors();
  }

  private void setCheckScale(float scale) {
    // Alpha follows scale, so the mark fades as it grows or shrinks.
    checkImage.setAlpha(scale);
    checkImage.setScaleX(scale);
    checkImage.setScaleY(scale);
  }

  private static Drawable createForeground(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      GradientDrawable mask = new GradientDrawable();
      mask.setShape(GradientDrawable.OVAL);
      mask.setColor(Color.BLACK);
      // The mask only bounds the ripple to the oval; the ripple itself uses a darker shade of the
      // swatch color.
      return new RippleDrawable(ColorStateList.valueOf(ColorHelper.darken(color)), null, mask);
    } else {
      StateListDrawable drawable = new StateListDrawable();
      // Alpha 80 of 255 makes the pressed overlay translucent, and the fades soften the switch
      // between states.
      drawable.setAlpha(80);
      drawable.setEnterFadeDuration(250);
      drawable.setExitFadeDuration(250);
      GradientDrawable mask = new GradientDrawable();
      mask.setShape(GradientDrawable.OVAL);
      mask.setColor(ColorHelper.darken(color));
      // The empty state set matches any state, so it must follow the pressed entry to act only as
      // the fallback.
      drawable.addState(new int[]{android.R.attr.state_pressed}, mask);
      drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
      return drawable;
    }
  }

  private void updateCheckState() {
    int visibility = checked ? View.VISIBLE : View.INVISIBLE;
    checkImage.setVisibility(visibility);
    // Resets any scale or alpha left at 0 by an earlier fade-out.
    setCheckScale(1.0f);
  }

  private void applyColors() {
    setForeground(createForeground(color));
    DeviceUtils.setBackground(this, createSwatchDrawable(color, strokeWidth, strokeColor));
  }

  public void setStrokeWidth(int width) {
    strokeWidth = width;
    applyColors();
  }

  /**
   * @param isChecked Whether or not the swatch should appear as checked.
   */
  public void setChecked(boolean isChecked) {
    // Only a real change animates; a repeated call just re-applies the current state without
    // motion.
    boolean needsAnimating = checked != isChecked;
    checked = isChecked;

    if(needsAnimating) {
      if (checked) {
        // The mark starts invisible at size 0 and grows to full over 250 ms.
        setCheckScale(0.0f);
        checkImage.setVisibility(View.VISIBLE);
        checkImage.animate()
            .alpha(1.0f)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setDuration(250)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                setCheckScale(1.0f);
              }
            })
            .start();
      } else {
        // The mark is shown at full size first, so the shrink starts from a visible mark.
        checkImage.setVisibility(View.VISIBLE);
        setCheckScale(1.0f);
        checkImage.animate()
            .alpha(0.0f)
            .scaleX(0.0f)
            .scaleY(0.0f)
            .setDuration(250)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                // Keeps the mark if checked became true again before the animation ended.
                if (!checked) {
                  checkImage.setVisibility(INVISIBLE);
                  setCheckScale(0.0f);
                }
              }
            })
            .start();
      }
    } else {
      updateCheckState();
    }
  }

  @Override
  public void onClick(View view) {
    // With a null listener, a tap gives only the press feedback.
    if (listener != null) {
      listener.onColorSelected(color);
    }
  }
}
