/*
 * Receives left taps, right taps and two-finger releases from TapGuideView.
 */
package jp.co.dalvozo.tapguide;

public interface TapGuideListener {
    void onLeftTap();

    void onRightTap();

    void onTwoFingerRelease();
}
