/*
 * Abstract RelativeLayout with only the constructor that takes a Context, so subclasses are built
 * in code.
 */
package jp.co.dalvozo.common.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base of the viewer's floating windows: a RelativeLayout, whose layout params they cast to.
 */
public abstract class BaseLayout extends RelativeLayout {

	public BaseLayout(Context context) {
		super(context);
	}
}
