/*
 * Declares the operations a balloon overlay controller offers and the events reader pages send to
 * it. The first group works on items addressed by caller-chosen int ids: binding them to an
 * element, screen rectangle and playback state, tagging, labelling, enabling, moving, hit-testing
 * and removing them. The rest covers messages, visibility and animation queries, dismissal, and
 * tap, fling, scroll, long-press, note, point-selection and error callbacks that carry a page
 * index or coordinates. Through PageChangeListener, an implementation also receives page changes.
 */
package jp.co.dalvozo.viewer2;

import android.graphics.Rect;

import jp.co.dalvozo.common.model.content.ElementInfo;
import jp.co.dalvozo.common.model.content.PlaybackState;

public interface BalloonControl extends PageChangeListener {
	/**
	 * The id passed here is the key that every later item call uses, so removeItem or clearItems
	 * must drop it before it is reused.
	 */
	public boolean bindItem(int id, ElementInfo eInfo, Rect rect, final PlaybackState state);
	public void setItemTag(int id, String tag);
	public void removeItem(int id);
	public void clearItems();
	public void setItemEnabled(int id, boolean enabled);
	public boolean isItemSelected(int id);
	/**
	 * hitTestItem checks one id, while containsPoint asks about the whole control.
	 */
	public boolean hitTestItem(int id, float x, float y);
	public void moveItem(int id, float x, float y);

	public boolean setItemLabel(int id, String string);

	public void showMessage(String message, float x, float y);

	public boolean containsPoint(float x, float y);

	public boolean isShowing();
	public boolean isAnimating();
	public boolean isItemVisible(int id);
	public void dismiss();

	// Called by the reader pages (ReaderPageView, PageView) on their host.
	public boolean onAssetTap(int pageIndex, ElementInfo eInfo, Rect screenRect, PlaybackState state);
	public boolean onLinkTap(int pageIndex, String linkId);
	public boolean onTapAt(int pageIndex, int x, int y);
	public boolean onTap();
	public boolean onFlingNext(int pageIndex);
	public boolean onFlingPrev(int pageIndex);
	public void onScrollItem(int pageIndex, float distanceX, float distanceY);
	public void onTouchEnd();
	public void onLongPress(float x, float y);
	public void onTweetPointSelected(String imageId, float ratioX, float ratioY);
	public void onNoteTextChanged(int noteId, String text);
	public void onLoadError(int error);
	public void onMediaError(int error);
}
