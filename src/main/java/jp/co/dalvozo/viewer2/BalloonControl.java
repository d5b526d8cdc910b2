package jp.co.dalvozo.viewer2;

import android.graphics.Rect;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.PlaybackState;

public interface BalloonControl extends PageChangeListener {
	public boolean bindItem(int id, ElementInfo eInfo, Rect rect, final PlaybackState state);
	public void setItemTag(int id, String tag);
	public void removeItem(int id);
	public void clearItems();
	public void setItemEnabled(int id, boolean enabled);
	public boolean isItemSelected(int id);
	public boolean hitTestItem(int id, float x, float y);
	public void moveItem(int id, float x, float y);

	public boolean setItemLabel(int id, String string);

	public void showMessage(String message, float x, float y);

	public boolean containsPoint(float x, float y);

	public boolean isShowing();
	public boolean isAnimating();
	public boolean isItemVisible(int id);
	public void dismiss();
}
