/*
 * Receives editor events: editing started, a selected note position, and a newly created note's
 * playback state.
 */
package jp.co.dalvozo.viewer2;

import jp.co.dalvozo.common.model.content.PlaybackState;

public interface EditorCallback
{
	public void onEditingStarted();
	public void onNoteSelected(int position);
	public void onNoteCreated(PlaybackState cursor);
}
