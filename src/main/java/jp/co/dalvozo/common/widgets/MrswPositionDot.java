/*
 * Shows a centered horizontal row of radio buttons, one per page, and checks the current one.
 * RadioGroup allows only one checked child, so checking one clears the rest. setCount rebuilds the
 * row and should come before setCurrentPosition, which clamps its argument against the stored
 * count.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.dalvozo.common.support.DeviceUtils;
import jp.co.dalvozo.library.R;

/**
 * 現在のページ位置を表示するための丸を、中央に並べて表示させる<br>
 * setCount ： ドットの数をセット<br>
 * setCurrentPosition ： 現在地ドットを設定<br>
 */
public class MrswPositionDot extends RadioGroup {
	/**
	 * Holds the number of dots last built by setCount. setCurrentPosition uses it as the bound for
	 * child indexes.
	 */
	private int count;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public MrswPositionDot(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public MrswPositionDot(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * ドットの数をセットする
	 * @param count ドットの数
	 */
	public void setCount(int count) {
		this.count = count;

		// Clears the old dots so that repeated calls replace the row instead of appending to it.
		removeAllViews();
		for(int i = 0; i < count; i++) {

			RadioButton rb = new RadioButton(getContext());
			// The dots only display the position, so they neither take focus nor react to taps.
			rb.setFocusable(false);
			rb.setClickable(false);
			// On the newer path the resource id is set directly. Otherwise the drawable is loaded
			// explicitly and its intrinsic size becomes the button's layout size.
			if(DeviceUtils.isNewApiLevel()) {
				rb.setButtonDrawable(
						R.drawable.mrsw_position_dot);
			} else {
				Drawable d = ContextCompat.getDrawable(getContext(),
						R.drawable.mrsw_position_dot);
				rb.setButtonDrawable(d);

				LinearLayout.LayoutParams layoutParams = generateDefaultLayoutParams();
				layoutParams.width = d.getIntrinsicWidth();
				layoutParams.height = d.getIntrinsicHeight();
				rb.setLayoutParams(layoutParams);
			}
			addView(rb);
		}

		/*
		 * 現在地ドットを先頭(ドットがない場合は未設定)にする
		 */
		setCurrentPosition(-1);
	}

	/**
	 * 現在地ドットを設定する
	 * @param current 現在地(0～ドットの数-1)
	 */
	public void setCurrentPosition(int current) {

		// Out-of-range values are clamped: with count 5, 7 becomes 4 and -3 becomes 0. With count
		// 0, any value ends as -1 and nothing is checked.
		if(current >= count)
			current = count - 1;
		if(current < 0) {
			if(count > 0)
				current = 0;
			else
				current = -1;
		}
		if(current >= 0 && current < count) {
			RadioButton rb = (RadioButton)getChildAt(current);
			rb.setChecked(true);
		}
	}
}
