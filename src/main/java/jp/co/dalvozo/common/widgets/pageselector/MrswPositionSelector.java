/*
 * Combines a seek bar with a position mark in one inflated layout. setMax and setProgress pass
 * each value to both children, so the mark sits at the last value set in code. The mark is shown
 * only while the user drags the bar. A spine value can mirror the whole selector horizontally.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.co.dalvozo.library.R;

public class MrswPositionSelector extends RelativeLayout {

    private static final String TAG = "MrswPositionSelector";

    private MrswPositionMarkView markView;
    private MrswPositionSeekBar seekBar;

    private boolean flipped = false;

    public MrswPositionSelector(Context context) {
        this(context, null, android.R.attr.seekBarStyle);
    }

    public MrswPositionSelector(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaching to this layout makes the children findable just below; the casts need those
        // ids to be these two view types in the layout.
        LayoutInflater.from(getContext()).inflate(R.layout.mrsw_widget_position_selector, this, true);

        seekBar = (MrswPositionSeekBar) findViewById(R.id.mrsw_position_seekbar);
        markView = (MrswPositionMarkView) findViewById(R.id.mrsw_position_mark);
    }

    /**
     * The listener must not be null, since each wrapped callback forwards to it.
     */
    public void setSpineAndListener(int spine, final SeekBar.OnSeekBarChangeListener listener) {
        setSpine(spine);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The mark is not moved here, so during a drag it stays at the value last given to
                // setProgress.
                listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                markView.setVisibility(VISIBLE);

                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                markView.setVisibility(INVISIBLE);

                listener.onStopTrackingTouch(seekBar);
            }

        });
    }

    public void setMax(int max) {
        seekBar.setMax(max);
        markView.setMaxValue(max);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        seekBar.setOnTouchListener(listener);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        markView.setCurrentValue(progress);
    }

    public void setSpine(int spine) {
        // Spine 0 keeps the normal orientation; spines 1 to 3 mirror the selector horizontally
        switch (spine) {
            case 0:
                setRotationY(0f);
                flipped = false;
                break;
            case 1:
            case 2:
            case 3:
                setRotationY(180f);
                flipped = true;
                break;
            // Unknown spine values leave the current rotation and flag unchanged.
            default:
                return;
        }
    }

}
