/*
 * Tests content URLs without any network access; only readable file URLs pass.
 */
package jp.co.dalvozo.newsstand.base.content;

import android.net.Uri;

import java.io.File;

/**
 * Checks on the content URLs that the catalog gives.
 */
public final class ContentUtils {
	private ContentUtils() {
	}

	/**
	 * True when the URL names a local file that can be read now, so the whole issue opens without
	 * a download; any other URL (a server's) gives false, and the caller offers the trial.
	 */
	public static boolean isReadable(String url) {
		Uri uri = Uri.parse(url);
		// getScheme is null for a URL without a scheme; equalsIgnoreCase then returns false, so
		// such a URL is rejected.
		if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
			return false;
		}
		return new File(uri.getPath()).canRead();
	}
}
