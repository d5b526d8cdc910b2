/*
 * Null-tolerant string helpers that treat null and zero-length text alike as empty.
 */
package jp.co.dalvozo.newsstand.util;

import android.support.annotation.NonNull;

public final class StringUtils {
	@NonNull
	public static String nullToEmpty(String str) {
		return isEmpty(str) ? "" : str;
	}

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Returns defaultStr for null or "", and str unchanged otherwise; whitespace-only text counts
	 * as not empty.
	 */
	public static String defaultIfEmpty(String str, String defaultStr) {
		return isEmpty(str) ? defaultStr : str;
	}
}
