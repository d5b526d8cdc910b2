/*
 * Immutable playlist entry; of its type, title and path, only the path has a getter.
 */
package jp.co.dalvozo.common.model.content;

/**
 * One entry of the audio playlist.
 */
public class AudioItem {
	private final int type;
	private final String title;
	private final String path;

	public AudioItem(int type, String title, String path) {
		this.type = type;
		this.title = title;
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
