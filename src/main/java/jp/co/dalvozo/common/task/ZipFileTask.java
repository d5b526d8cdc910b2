/*
 * Extracts one entry from a local zip file, whose path is the path part of the given URL, into a
 * cache file under a directory, then reports the status and cache path. runLoad reads the entry
 * name and an optional target name from the execute arguments and computes cachedPath.
 * prepareAndLoad then creates the parent directory and, under the class-wide lock, copies the
 * entry through FileUtils.extractZipEntry. closeZip resets the static zipFile and zipPath under
 * the same lock.
 */
package jp.co.dalvozo.common.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

import jp.co.dalvozo.common.Callbacks.OnResourceListener;
import jp.co.dalvozo.common.support.FileUtils;

public class ZipFileTask extends AsyncTask {
	private static final String TAG = "c";
	/**
	 * Static, so extraction by every instance runs one at a time, even for different zip files.
	 */
	private static Object lock = new Object();
	private static ZipFile zipFile = null;
	private static String zipPath = null;
	private final OnResourceListener listener;
	private final String directory;
	private final String url;
	private final byte[] buffer;
	private String cachedPath;
	private String path;

	public ZipFileTask(String url, String directory, OnResourceListener listener) {
		this(url, directory, listener, new byte[8192 * 4]);
	}

	public ZipFileTask(String url, String directory, OnResourceListener listener, byte[] buffer) {
		this.cachedPath = null;
		this.directory = directory;
		this.url = url;
		this.listener = listener;
		this.buffer = buffer;

		try {
			this.path = new URL(url).getPath();
		} catch (MalformedURLException ex) {
			
		}
	}
	
	private int prepareAndLoad(String relativePath) {
		// cachedPath must already be set by runLoad; this step runs outside the lock.
		FileUtils.createParentDirectory(this.cachedPath);

		synchronized (lock) {
			if (this.path != null && !TextUtils.isEmpty(this.path)) {
				if (relativePath != null && !TextUtils.isEmpty(relativePath)) {					
					return copyFromZip(relativePath, this.cachedPath);
				}
			}

			return -20221;
		}
	}
	
	private int copyFromZip(String entryPath, String targetPath) {
		// A missing zip file gives -20221, and a failed extraction gives -20223.
		if (new File(this.path).exists()) {
			if (FileUtils.extractZipEntry(this.path, entryPath, targetPath)) {
				return 0;
			}

			return -20223;
		}

		return -20221;
	}

	public static void closeZip() {
		synchronized (lock) {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException exc) {
					
				}

				zipFile = null;
				zipPath = null;
			}
		}
	}

	private void notifyResult(Integer result) {
		if (listener != null) {
			listener.onResourceLoaded(result, this.cachedPath);
		}
	}

	protected Integer runLoad(Object... params) {
		// Calling with no arguments returns -10000, the same code as cancellation.
		int result = -10000;

		if (params.length > 0) {
			if (isCancelled()) {
				return -10000;
			}

			String relativePath = (String) params[0];

			// execute("img/a.png", "cache/a.png") writes entry img/a.png to directory/cache/a.png;
			// execute("img/a.png") writes it to directory/img/a.png.
			if (params.length > 1) {
				this.cachedPath = FileUtils.joinPath(this.directory, (String) params[1]);
			} else {
				this.cachedPath = FileUtils.joinPath(this.directory, relativePath);
			}

			if (isCancelled()) {
				return -10000;
			}

			result = prepareAndLoad(relativePath);
		}

		return result;
	}

	protected void publishResult(Integer result) {
		notifyResult(result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runLoad(params);
	}

	@Override
	protected void onCancelled() {
		// cachedPath is still null if cancellation came before runLoad computed it.
		notifyResult(-10000);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		publishResult((Integer) result);
	}

	@Override
	protected void onPreExecute() {
	}
}
