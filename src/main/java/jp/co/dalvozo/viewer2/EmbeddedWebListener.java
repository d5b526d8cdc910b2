/*
 * Callbacks an embedded web view uses to report taps, long taps, scrolls, flings, swipe starts and
 * progress values to its host.
 */
package jp.co.dalvozo.viewer2;

import android.view.MotionEvent;

public interface EmbeddedWebListener {
    public boolean onSingleTap(MotionEvent e);
    public boolean onFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    public boolean onScrollGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    public boolean onLongTap(MotionEvent e);
    public boolean onSwipeStart();
    public void onProgressChanged(int progress);
}
