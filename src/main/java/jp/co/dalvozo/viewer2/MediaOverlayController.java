/*
 * Manages a single MoviePlayerView overlay that fills the given container. show() dismisses any
 * previous overlay, creates and opens a new one, and fades it in from 75% scale; playback starts
 * when the fade-in ends. hide() fades the overlay out, then dismisses it through the handler.
 * Animation callbacks compare the overlay field with the instance they were created for, so late
 * callbacks from a replaced overlay do nothing. OverlayListener is notified on show, on each
 * dismiss, at the start of a fullscreen fade-in and on note selection.
 */
package jp.co.dalvozo.viewer2;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.PlaybackState;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;

public class MediaOverlayController {
	private static final String TAG = "z";
	private final Context context;
	private final ViewGroup container;
	private final OverlayListener listener;
	/**
	 * Created on the constructing thread; dismissals after fade-out are posted to it.
	 */
	private final Handler handler = new Handler();
	private MoviePlayerView overlay = null;

	public static interface OverlayListener {
		void onDismiss();
		void onPageSelected(int dy);
		void onTap();
	}

	public MediaOverlayController(Context context, ViewGroup container, OverlayListener l) {
		this.context = context;
		this.container = container;
		this.listener = l;
	}

	/**
	 * Removes, releases and forgets the overlay. onTap is called even when there is no overlay.
	 */
	private void dismiss() {
		if (overlay != null) {
			container.removeView(overlay);
			overlay.release();
			overlay = null;
		}
		listener.onTap();
	}

	public void hide() {
		if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
			// The captured target keeps a later show() from being dismissed by this fade-out.
			final MoviePlayerView target = overlay;
			overlay.animate()
				.alpha(0.0f)
				.scaleX(0.75f)
				.scaleY(0.75f)
				.setDuration(context.getResources().getInteger(
						R.integer.mrsw_mediaplayer_duration_animation))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (overlay == target) {
									dismiss();
								}
							}
						});
					}
					@Override public void onAnimationStart(Animator animation) {}
					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}
				});
		}
	}

	/**
	 * Calls onDismiss and dismisses any old overlay before creating the new one, so only one
	 * overlay exists at a time.
	 */
	public void show(int pageIndex, ElementInfo elementInfo, final PlaybackState data) {
		listener.onDismiss();
		dismiss();
		overlay = new MoviePlayerView(context);
		overlay.setBackgroundColor(Color.BLACK);
		container.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
		final LibraryManager lm = LibraryManager.getInstance();
		overlay.open(lm.getBookSession().getDefaultValue(elementInfo.getAssetId()),
			elementInfo.getSourceType(), new EditorCallback() {
				@Override public void onNoteCreated(PlaybackState state) {
				}
				@Override public void onNoteSelected(int dy) {
					listener.onPageSelected(dy);
				}
				@Override public void onEditingStarted() {
					// Starting an edit fades the overlay out.
					hide();
				}
			});
		final MoviePlayerView shown = overlay;
		overlay.setAlpha(0.0f);
		overlay.setScaleX(0.75f);
		overlay.setScaleY(0.75f);
		overlay.animate()
			.alpha(1.0f)
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setDuration(context.getResources().getInteger(
					R.integer.mrsw_mediaplayer_duration_animation))
			.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					if (data != null && data.isFullscreen()) {
						listener.onTap();
					}
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					// Plays only if no newer show() or dismiss has replaced this overlay.
					if (overlay == shown) {
						shown.play(data);
					}
				}
				@Override public void onAnimationRepeat(Animator animation) {}
				@Override public void onAnimationCancel(Animator animation) {}
			});
	}

	public boolean isShowing() {
		return (overlay != null);
	}

	/**
	 * Stops playback but leaves the overlay attached, so isShowing still returns true afterwards.
	 */
	public void release() {
		if (overlay != null) {
			overlay.stop();
		}
	}
}
