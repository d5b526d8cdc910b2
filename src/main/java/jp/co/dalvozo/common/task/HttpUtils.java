/*
 * Static helpers for the task classes: reading a response stream into one string, building
 * URL-encoded key=value strings from a Hashtable, and running an AsyncTask on the shared thread
 * pool.
 */
package jp.co.dalvozo.common.task;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpUtils {
	private static final String TAG = "f";

	private HttpUtils() {
		super();
	}

	public static String readStream(InputStream stream) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

		// readLine strips line terminators and the lines are joined with no separator, so "a\nb"
		// becomes "ab".
		for (String from = reader.readLine(); from != null; from = reader.readLine()) {
			sb.append(from);
		}

		reader.close();
		return sb.toString();
	}

	public static String toQueryString(Hashtable<String, String> params) {
		// The "?" is added even for an empty table, which yields the base URL followed by "?".
		return "?" + encodeParams(params);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void executeParallel(AsyncTask task, Object... params) {
		// Uses the shared thread pool, so tasks started this way run in parallel rather than one
		// after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static String encodeParams(Hashtable<String, String> params) {
		if (params.size() == 0) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		String key;

		try {
			// The update clause appends the encoded value after the body writes the separator, the
			// key and "=". Only values are encoded and order follows Hashtable enumeration; for
			// example {"q": "a b"} gives "q=a+b".
			for (Enumeration<String> keys = params.keys(); keys.hasMoreElements(); result.append(URLEncoder.encode(params.get(key), "UTF-8"))) {
				key = (String) keys.nextElement();

				if (result.length() != 0) {
					result.append("&");
				}

				result.append(key);
				result.append("=");
			}
		} catch (UnsupportedEncodingException e) {
			
		}

		return result.toString();
	}
}
