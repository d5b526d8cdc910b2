/*
 * Turns two tap areas into left and right callbacks on a TapGuideListener, and repeats the
 * callback while an area is held. setGuideLayout must run before any other method. It inflates the
 * horizontal or vertical layout and assigns leftView and rightView, which the highlight, click and
 * hold code dereference. Touch events maintain two flags that the click handlers read. multiTouch
 * is reset when the first finger goes down and set when a second finger lands; while it is set,
 * taps and hold repeats are ignored. holding is set by a long press and cleared on release, and it
 * keeps a background thread posting a callback every 100 ms.
 */
package jp.co.dalvozo.tapguide;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.library.R;

/**
 * View with two tap areas that forward taps and long presses to a listener.
 */
public class TapGuideView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private static final String TAG = "a";

    private final TapGuideListener listener;
    /**
     * Thread running one of the hold loops; replaced on each long press and dropped on release.
     */
    private Thread holdThread;
    /**
     * True once a second finger has touched during the current gesture; a new ACTION_DOWN resets
     * it.
     */
    private boolean multiTouch = false;
    /**
     * Set by a long press and cleared on ACTION_UP or ACTION_CANCEL; the hold loops check it about every 100 ms and
     * stop once it is false.
     */
    private boolean holding = false;
    private View leftView;
    private View rightView;

    /* コンストラクタ */
    public TapGuideView(Context context, TapGuideListener listener) {
        super(context);
        this.listener = listener;
    }

    /* 左または上の領域を押し続けている間、繰り返し通知する */
    private final Runnable leftHoldRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on holdThread. Each pass sleeps 100 ms and then posts onLeftTap through
            // leftView, so the listener is called on the UI thread; a hold of about one second
            // yields roughly ten calls.
            while (holding) {
                try {
                    Thread.sleep(100);
                    leftView.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLeftTap();
                        }
                    });
                } catch (InterruptedException e) {
                    // 何もしない
                }
            }
        }
    };

    /* 右または下の領域を押し続けている間、繰り返し通知する */
    private final Runnable rightHoldRunnable = new Runnable() {
        @Override
        public void run() {
            // Same loop as the left one, but posts onRightTap through rightView.
            while (holding) {
                try {
                  Thread.sleep(100);
                  rightView.post(new Runnable() {
                    @Override
                    public void run() {
                      listener.onRightTap();
                    }
                  });
                } catch (InterruptedException e) {
                    // 何もしない
                }
            }
        }
    };

    /**
     * Depends on setGuideLayout having assigned both views; clearHighlight removes the background
     * again.
     */
    public void highlightTapAreas() {
        leftView.setBackgroundResource(R.color.mrsw_tap_area);
        rightView.setBackgroundResource(R.color.mrsw_tap_area);
    }

    public void setGuideLayout(boolean isVertical) {
        // Clearing first means a repeated call replaces the current layout instead of stacking a
        // second one on top of it.
        removeAllViews();
        View tapGuideView;

        /* isVertical に応じてレイアウトを切り替える */
        if (isVertical) {
            tapGuideView = View.inflate(getContext(), R.layout.mrsw_guide_tap_vertical, null);
        } else {
            tapGuideView = View.inflate(getContext(), R.layout.mrsw_guide_tap, null);
        }

        // Each area gets three listeners: click for single taps, long click to start repeats, and
        // touch to track fingers and end holds.
        leftView = tapGuideView.findViewById(R.id.mrsw_view_left_or_top);
        leftView.setOnClickListener(this);
        leftView.setOnLongClickListener(this);
        leftView.setOnTouchListener(this);
        rightView = tapGuideView.findViewById(R.id.mrsw_view_right_or_bottom);
        rightView.setOnClickListener(this);
        rightView.setOnLongClickListener(this);
        rightView.setOnTouchListener(this);

        // Only the inflated child is added, so this view just hosts the chosen layout.
        addView(tapGuideView);
    }

    public void clearHighlight() {
        DeviceUtils.setBackground(leftView, null);
        DeviceUtils.setBackground(rightView, null);
    }

    /**
     * タップ領域を押したときのイベント
     **/
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap is dropped once a second finger has joined the gesture, so a two-finger gesture
        // does not also count as a left or right tap.
        if (!multiTouch) {
            // Areas are matched by view id, so both layouts must give the two areas distinct ids.
            if (id == leftView.getId()) {
                listener.onLeftTap();
            } else if (id == rightView.getId()) {
                listener.onRightTap();
            }
        }
    }

    /**
     * タップ領域を長押ししたときのイベント
     **/
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        // holding is set even when multiTouch blocks the repeat thread, so lifting one of two
        // fingers during a long press does not report a two-finger release.
        holding = true;

        if (!multiTouch) {
            if (id == leftView.getId()) {
                holdThread = new Thread(leftHoldRunnable);
            } else if (id == rightView.getId()) {
                holdThread = new Thread(rightHoldRunnable);
            }
            holdThread.start();
        }

        // Returning false leaves the long press unconsumed, so the framework still delivers
        // onClick when the finger lifts, which adds one tap after the repeats.
        return false;
    }

    /**
     * タップ領域のタッチイベント
     **/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false in every case (179), so the view's own click and long-click detection
        // still sees every event.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                holding = false;
                // Dropping the reference does not interrupt the thread; the loop ends by itself at
                // its next check, once it sees holding is false.
                if (holdThread != null) holdThread = null;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // ACTION_POINTER_UP only fires while at least two pointers are down, so this
                // reports the release of one of exactly two fingers, and only when no hold is
                // active.
                if (event.getPointerCount() <= 2 && !holding) {
                    listener.onTwoFingerRelease();
                }
                break;
        }
        return false;
    }
}
