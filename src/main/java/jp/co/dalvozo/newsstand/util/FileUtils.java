/*
 * File helpers: human-readable sizes, path joining, quiet closing, a stream-to-file copy and an
 * existence check.
 */
package jp.co.dalvozo.newsstand.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
	/**
	 * Uses the largest unit the size reaches, in powers of 1024, and truncates, e.g. 1536 gives
	 * "1KB" and 1023 gives "1023B"; a negative size gets "B".
	 */
	public static String formatFileSize(long size) {
		String suffix = "";

		long baseKB = 1024;
		long baseMB = 1024 * baseKB;
		long baseGB = 1024 * baseMB;
		long baseTB = 1024 * baseGB;

		if (size < baseKB) {
			suffix = "B";
		} else if (size < baseMB) {
			size = size / baseKB;
			suffix = "KB";
		} else if (size < baseGB) {
			size = size / baseMB;
			suffix = "MB";
		} else if (size < baseTB) {
			size = size / baseGB;
			suffix = "GB";
		} else {
			size = size / baseTB;
			suffix = "TB";
		}

		return size + suffix;
	}

	public static String joinPath(String parent, String child) {
		// A separator is added only when the parent lacks one, so "a" and "a/" with "b" both give
		// "a/b"; the child is appended unchanged.
		String dir = !parent.endsWith(File.separator) ? String.format("%s%s", parent, File.separator) : parent;
		return String.format("%s%s", dir, child);
	}

	@Deprecated
	public static void closeQuietly(Closeable closeable) {
		// Catches every Exception, so a null closeable is ignored too, as when copyWithBuffer
		// closes a bos that was never opened.
		try {
			closeable.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The single 8192-byte size sets both stream buffers and the read chunk.
	 */
	public static void copyStreamToFile(InputStream in, String outPath) {
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];

		copyWithBuffer(in, outPath, buffer, bufferSize);
	}

	/**
	 * Creates missing parent directories and overwrites the target. An IOException ends the copy
	 * without being reported, and finally closes both streams, including the caller's input
	 * stream.
	 */
	private static void copyWithBuffer(InputStream in, String outPath, byte[] buf, int buffer_size) {
		File outFile = new File(outPath);
		File parentFile = outFile.getParentFile();
		if (parentFile != null)
			parentFile.mkdirs();

		BufferedInputStream bis = new BufferedInputStream(in, buffer_size);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(outPath, false), buffer_size);

			int readSize = 0;
			while (-1 != (readSize = bis.read(buf))) {
				bos.write(buf, 0, readSize);
			}

			bos.flush();
		} catch (IOException ingored) {
		} finally {
			closeQuietly(bis);
			closeQuietly(bos);
		}
	}

	public static boolean fileExists(String path) {
		// A null or empty path gives false without touching the file system.
		if (TextUtils.isEmpty(path)) {
			return false;
		}

		File file = new File(path);
		return file.exists();
	}
}
