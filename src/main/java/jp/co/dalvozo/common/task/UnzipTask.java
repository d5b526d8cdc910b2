/*
 * Extracts a zip stream into a directory on a background thread. The first execute argument is an
 * Integer kept as progress; when it is 19, publishResult writes it to cachecheck.dat after the
 * run. runUnzip prepares the directory and checks the marker file, then walks the entries,
 * skipping any that resolve outside the directory and any file already on disk. On success the
 * listener gets onPlaybackStateChanged, and onPostExecute then passes the status to
 * onPlaybackProgress. The stream is closed and set to null in runUnzip, so an instance can extract
 * only once.
 */
package jp.co.dalvozo.common.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.dalvozo.common.Callbacks.OnPlaybackListener;
import jp.co.dalvozo.common.support.FileUtils;

public class UnzipTask extends AsyncTask {
	private static final String TAG = "e";
	private final OnPlaybackListener listener;
	private ZipInputStream zipStream;
	private String directory;
	private int progress;

	public UnzipTask(InputStream stream, String directory,
			OnPlaybackListener listener) {
		super();
		this.progress = 0;
		this.zipStream = new ZipInputStream(stream);
		this.directory = directory;
		this.listener = listener;
	}

	/**
	 * Returns 0 if the directory exists or is created, -20221 if the path exists as a plain file,
	 * and -20223 if mkdirs fails.
	 */
	private int prepareDirectory() {
		File path = new File(this.directory);

		if (!path.exists() || path.isDirectory()) {
			if (path.exists() || path.mkdirs()) {
				return 0;
			}

		} else {
			return -20221;
		}

		return -20223;
	}

	private boolean isInsideDirectory(File file) throws IOException {
		// Canonical paths resolve ".." and symlinks; the trailing separator stops "/data/out" from
		// accepting "/data/outside/x". An entry named "../x" resolves to "/data/x" and is
		// rejected.
		String base = new File(this.directory, "").getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		return target.equals(base) || target.startsWith(prefix);
	}

	private boolean isCacheValid() {
		if (!FileUtils.exists(this.directory, "cachecheck.dat")) {
			return false;
		}

		// the marker is read, but the archive is always extracted
		FileUtils.readFileText(this.directory, "cachecheck.dat");

		return false;
	}

	protected Integer runUnzip(Object... params) {
		if (params.length > 0) {
			// A non-Integer first argument throws ClassCastException here.
			this.progress = (Integer) params[0];

			if (isCancelled()) {
				return -10000;
			}

			int result = prepareDirectory();

			if (result != 0) {
				return result;
			} else if (isCancelled()) {
				return -10000;
			} else if (isCacheValid()) {
				if (this.listener != null) {
					this.listener.onPlaybackStateChanged();
				}

				return 0;
			}

			result = 0;
			byte[] buffer = new byte[1024];

			try {
				while (true) {
					ZipEntry entry = this.zipStream.getNextEntry();

					if (entry == null) {
						break;
					}

					File file = new File(this.directory, entry.getName());

					if (!isInsideDirectory(file)) {
						// entries resolving outside the target directory are skipped
						continue;
					}

					String path = file.getPath();

					// Parent directories are created before the entry type is checked, so even
					// skipped files get them.
					FileUtils.createParentDirectory(path);

					if (entry.isDirectory()) {
						file.mkdirs();
					} else if (file.exists()) {
						// already extracted files are skipped
						continue;
					} else {
						String outputPath = file.getAbsolutePath();
						FileUtils.copyStreamToFile(this.zipStream, outputPath, buffer);
					}

					// Entries skipped above bypass closeEntry and the cancel check; the next
					// getNextEntry call moves past their data.
					this.zipStream.closeEntry();

					// Cancellation is only seen between entries, so a large entry is always
					// written in full first.
					if (isCancelled()) {
						result = -10000;
						break;
					}
				}
			} catch (FileNotFoundException e) {
				result = -20221;
			} catch (IOException e) {
				if ("No space left on device".equals(e.getMessage())) {
					result = -20222;
				} else {
					result = -20223;
				}
			} finally {
				// Closing the ZipInputStream also closes the stream given to the constructor.
				FileUtils.closeQuietly(this.zipStream);
				this.zipStream = null;
			}

			if (result != 0) {
				return result;
			} else if (this.listener != null) {
				this.listener.onPlaybackStateChanged();
			}
		}

		return 0;
	}

	protected void publishResult(Integer result) {
		super.onPostExecute(result);

		// The marker is written whenever progress is 19, whatever the result.
		if (this.progress == 19) {
			FileUtils.writeText(this.directory, "cachecheck.dat", String.valueOf(this.progress), false);
		}

		if (this.listener != null) {
			this.listener.onPlaybackProgress(result);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runUnzip(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		publishResult((Integer) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
