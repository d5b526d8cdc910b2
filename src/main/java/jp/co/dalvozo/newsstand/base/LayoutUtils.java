/*
 * Sizes grid items and animates expandable views. Column counts depend on whether DeviceUtils
 * reports a tablet and on the orientation, which may be given as a width/height pair or as a
 * Configuration; setGridItemWidth uses that count to split the available width. The expand and
 * collapse animations change a view's layout height frame by frame. bindExpandToggle ties a button
 * to an ExtendedExpandableLayout so that the button's label follows the expanded state.
 */
package jp.co.dalvozo.newsstand.base;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.util.DeviceUtils;
import jp.ractive.newsstandhachimaruhero.R;

public final class LayoutUtils {
    @SuppressWarnings("unused")
    private static final String TAG = "i";

    private LayoutUtils() {
        super();
    }

    /**
     * A square size counts as landscape, because only width < height is treated as portrait.
     */
    public static int getColumnCount(int width, int height) {
        final boolean isPortrait = width < height;
        return columnsForLayout(isPortrait);
    }

    public static int getColumnCount(Configuration config) {
        return getColumnCountForOrientation(config);
    }

    /**
     * Tablets get 3 columns in portrait and 4 in landscape; other devices get 2 and 3.
     */
    private static int columnsForLayout(final boolean isPortrait) {
        Context context = AppContext.getInstance().getContext();

        final int columns;
        if (DeviceUtils.isTablet(context)) {
            columns = isPortrait ? 3 : 4;
        }
        else {
            columns = isPortrait ? 2 : 3;
        }

        return columns;
    }

    public static void setGridItemWidth(int width, int height, final View view) {
        final int columns = getColumnCount(width, height);

        Context context = AppContext.getInstance().getContext();
        // The margin resource is tripled and subtracted from every item's share of the width.
        final int margin = context.getResources().getDimensionPixelSize(R.dimen.image_horizontal_margin) * 3;

        // Example: width 1080 and height 1920 on a phone give 2 columns; with a 10 px margin
        // dimension each item is 1080 / 2 - 30 = 510 px wide. Integer division drops any
        // remainder.
        final int itemWidth = width / columns - margin;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = 1;
        view.setLayoutParams(lp);
    }

    public static void animateExpand(final View view) {
        // Measures first to learn the target height, then sets the height to 0 and makes the view
        // visible so the animation grows it from nothing.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int height = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT rather than the measured pixel
                // value, so later content changes can still resize the view.
                if (interpolatedTime == 1) {
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                else {
                    view.getLayoutParams().height = (int)(height * interpolatedTime);
                }

                view.requestLayout();
            }
            @Override
            public boolean willChangeBounds() { return true; }
        };

        // The duration is the height in dp, used as milliseconds; for example 300 px at density 2
        // gives 150 ms, so taller views take longer at the same speed.
        final int duration = (int)(height / view.getContext().getResources().getDisplayMetrics().density);
        animation.setDuration(duration);

        view.startAnimation(animation);
    }

    public static void animateCollapse(final View view) {
        // Starts from the last measured height. On the final frame the view is set to GONE and its
        // height stays at the last computed value; animateExpand overwrites that height before
        // growing the view again.
        final int height = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                }
                else {
                    view.getLayoutParams().height = height - (int)(height * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() { return true; }
        };

        final int duration = (int)(height / view.getContext().getResources().getDisplayMetrics().density);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public static void bindExpandToggle(
            final ExtendedExpandableLayout layout,
            final AppCompatButton button,
            boolean expand) {

        Context context = AppContext.getInstance().getContext();
        final int collapseHeight = context.getResources().getDimensionPixelSize(R.dimen.expandable_layout_collapse_height);

        layout.setOnMeasureListener(new ExtendedExpandableLayout.OnMeasureListener() {
            @Override
            public void onMeasured(int height, boolean computed) {
                // Hides the button once a computed measurement shows that the content fits within
                // the collapse height, since there is nothing more to reveal.
                if (computed && height <= collapseHeight)
                    button.setVisibility(View.GONE);
            }
        });

        // The first label reflects the layout's current state; after that each click flips the
        // state and the label together.
        button.setText(layout.isExpanded() ? R.string.action_collapse : R.string.action_expand);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout.isExpanded()) {
                    layout.collapse();
                    button.setText(R.string.action_expand);
                }
                else {
                    layout.expand();
                    button.setText(R.string.action_collapse);
                }
            }
        });

        // The forced expansion is posted to the layout's queue to run 500 ms later instead of
        // being applied now, and it sets the label to match.
        if (expand) {
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.setExpanded(true);
                    button.setText(R.string.action_collapse);
                }
            }, 500);
        }
    }

    /**
     * Only ORIENTATION_PORTRAIT counts as portrait; landscape and undefined orientations both get
     * the landscape column count.
     */
    public static int getColumnCountForOrientation(Configuration config) {
        boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        return columnsForLayout(isPortrait);
    }
}
