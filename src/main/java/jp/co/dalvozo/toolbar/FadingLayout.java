/*
 * Base RelativeLayout for toolbars that fade their inflated contentView in and out and report this
 * to the hosting Activity. Subclasses set contentView and hostId, attach touchBlocker to their
 * panels, and pass animationListener to their slide animations so animating tracks them. show and
 * hide start an alpha animation, set the shown flag at once and then call the host.
 */
package jp.co.dalvozo.toolbar;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * フェードイン・フェードアウトするレイアウトを扱う抽象基底クラス。
 */
public abstract class FadingLayout extends RelativeLayout implements View.OnClickListener {
    private static final String logTag = "a";

    /**
     * 表示・非表示状態変化をホストに通知するためのインタフェース。
     */
    public interface FadingLayoutHost {
        /**
         * 表示状態になった
         */
        public void onShown(int hostId);
        /**
         * 非表示状態になった
         */
        public void onHidden();
        /**
         * 表示・非表示が切り替った
         */
        public void onToggled();
    }
    
    /**
     * 非表示になったことをコンポーネントに通知するコールバック。
     */
    protected interface Dismissable {
        /**
         * 非表示になった後に呼び出されるであろうコールバック。
         */
        public void onDismissed();
    }

    /**
     * 表示・非表示状態変化をホストに通知するためのインタフェース。
     */
    protected final FadingLayoutHost   host;
    /**
     * このレイアウトが複数あるとき、どのレイアウトであるかを示す番号。
     */
    protected int hostId;
    /**
     * レイアウトをインフレートしたコンテントView。
     */
    protected View contentView;

    /**
     * True from start until end or cancel of any animation using animationListener; subclasses
     * skip panel toggles while set.
     */
    protected boolean animating = false;
    /**
     * Set when a fade starts, not when it finishes; isShown returns it.
     */
    protected boolean shown = false;

    protected final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
        }
        @Override
        public void onAnimationRepeat(Animator animation) {}
        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
        }
        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }
    };

    // レイアウトの下にあるボタンを押さないようにするための OnTouchListener
    protected final OnTouchListener touchBlocker = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch on the view it is attached to.
            return true;
        }
    };

    public FadingLayout(Context context) {
        super(context);

        // Only an Activity context becomes the host, and it must implement FadingLayoutHost or the
        // cast throws ClassCastException; any other context leaves host null.
        host = (context instanceof Activity ? (FadingLayoutHost)context : null);
    }

    public void show() {
        if(contentView != null) {
            contentView.clearAnimation();
            contentView.animate().alpha(1.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible as the fade-in starts, so it appears from alpha 0 upward.
                    contentView.setVisibility(VISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
            });
            shown = true;
        }

        // The host is notified even when nothing has been inflated.
        if(host != null) {
            host.onShown(hostId);
        }
    }

    public void showIf(boolean visible) {
        if(visible) {
            show();
        }
    }

    public void hide() {
        if(contentView != null) {
            contentView.clearAnimation();
            contentView.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Becomes INVISIBLE only after the fade-out ends.
                    contentView.setVisibility(INVISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
            });
            shown = false;
        }

        if(host != null) {
            host.onHidden();
        }
    }

    @Override
    public boolean isShown() {
        return shown;
    }
}
