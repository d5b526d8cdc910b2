/*
 * Declares a seek bar that adds no behavior to AppCompatSeekBar; its shorter constructors pass
 * android.R.attr.seekBarStyle as the default style attribute, so it takes the theme's normal seek
 * bar look.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

public class MrswPositionSeekBar extends AppCompatSeekBar {

    private static final String TAG = "MrswPositionSeekBar";

    public MrswPositionSeekBar(Context context) {
        this(context, null, android.R.attr.seekBarStyle);
    }

    public MrswPositionSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
