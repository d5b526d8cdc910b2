/*
 * Builds alpha fade animations whose listeners set a view's visibility when the fade starts and
 * ends; createFadeAnimation only sets the alpha range, duration and listener, so the caller must
 * still start the returned animation on the view.
 */
package jp.co.dalvozo.common.support;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class AnimationHelper
{
	public static AlphaAnimation createFadeAnimation(final View v, float f, float g, long d, Animation.AnimationListener l)
	{
		AlphaAnimation a = new AlphaAnimation(f, g);
		a.setDuration(d);
		a.setAnimationListener(l);
		return a;
	}

	public static AlphaAnimation fadeOut(final View v, long d)
	{
		// The view is made VISIBLE at the start so the fade can be seen, then INVISIBLE at the
		// end, which hides it but keeps its layout space.
		return createFadeAnimation(v, 1.0f, 0.0f, d, new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation a)
			{
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation a)
			{
				// nothing
			}

			@Override
			public void onAnimationEnd(Animation a)
			{
				v.setVisibility(View.INVISIBLE);
			}
		});
	}

	public static AlphaAnimation fadeIn(final View v, long d)
	{
		return createFadeAnimation(v, 0.0f, 1.0f, d, new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation a)
			{
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation a)
			{
				// nothing
			}

			@Override
			public void onAnimationEnd(Animation a)
			{
				v.setVisibility(View.VISIBLE);
			}
		});
	}
}
