/*
 * Static file helpers built on java.io: writing text as UTF-8, reading it with the default
 * charset, copying streams, extracting one ZIP entry, deleting trees, measuring sizes and handling
 * path strings. Writes go through createParentDirectory and createDirectory before a file is
 * opened and report results as int codes, with 0 meaning success. closeQuietly is the shared
 * cleanup step, so close errors are swallowed everywhere. joinPath feeds writeText and
 * getFilesPath, and findFiles delegates to FileFinder.
 */
package jp.co.dalvozo.common.support;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils
{
	/**
	 * Returns 0 on success, the createDirectory code when the parent folder cannot be made, -20222
	 * when the IOException message is exactly "No space left on device", and -20223 for any other
	 * IOException; append false truncates an existing file.
	 */
	public static int writeText(String path, String text, boolean append)
	{
		int ret = createParentDirectory(path);
		if (ret != 0)
		{
			return ret;
		}

		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8"));
			writer.append(text);
			writer.flush();
		}
		catch (IOException e)
		{
			if (e.getMessage().equals("No space left on device"))
			{
				ret = -20222;
			}
			else
			{
				ret = -20223;
			}
		}
		finally
		{
			// The buffered text is flushed inside the try block, so write errors reach the catch
			// above; closing here only releases the stream.
			closeQuietly(writer);
		}

		return ret;
	}

	public static int writeText(String dir, String file, String text, boolean append)
	{
		return writeText(joinPath(dir, file), text, append);
	}

	public static String getFilesPath(Context context, String file)
	{
		return joinPath(context.getFilesDir().getPath(), file);
	}

	public static String getExternalFilesPath(Context context, String app)
    {
		//-- Do not use the cache directory
		context.getExternalCacheDir();

		File dir = context.getExternalFilesDir(app);

        if (dir != null)
        {
        	return dir.getAbsolutePath();
        }
        else
        {
        	return null;
        }
    }

	/**
	 * Swallows every Exception from close, including the NullPointerException a null target
	 * raises, so callers may pass streams that were never opened.
	 */
	public static void closeQuietly(Closeable target)
	{
		try
		{
			target.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Copies until read returns -1, and a read of 0 bytes writes nothing and loops again; neither
	 * stream is closed, so the caller keeps ownership of both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int readCount = 0;

		while ((readCount = in.read(buffer, 0, buffer.length)) >= 0)
		{
			out.write(buffer, 0, readCount);
		}
	}

	/**
	 * Creates or truncates outputFile, copies in chunks the size of buffer, and closes only the
	 * output; the input stays open for the caller.
	 */
	public static void copyStreamToFile(InputStream inputStream, String outputFile, byte[] buffer) throws IOException
	{
		FileOutputStream outputStream = new FileOutputStream(outputFile);

		try
		{
			while (true)
			{
				int count = inputStream.read(buffer);
				if (count == -1)
				{
					break;
				}

				outputStream.write(buffer, 0, count);
			}
		}
		finally
		{
			closeQuietly(outputStream);
		}
	}

	/**
	 * Unlike the three-argument version, this creates missing parent folders, buffers both streams
	 * with bufferSize bytes and closes the input as well as the output.
	 */
	public static void copyStreamToFile(InputStream in, String path, byte[] buffer, int bufferSize) throws IOException
	{
		int n;

		File directory = new File(path).getParentFile();
		if (directory != null)
			directory.mkdirs();

		BufferedInputStream inputStream = new BufferedInputStream(in, bufferSize);
		BufferedOutputStream outputStream = null;

		try
		{
			boolean appendWrite = false;

			outputStream = new BufferedOutputStream(new FileOutputStream(path, appendWrite), bufferSize);
			while (-1 != (n = inputStream.read(buffer)))
			{
				outputStream.write(buffer, 0, n);
			}

			// Flushing inside try lets a failed final write surface as IOException, since
			// closeQuietly later hides close errors.
			outputStream.flush();
		}
		finally
		{
			closeQuietly(inputStream);
			closeQuietly(outputStream);
		}
	}

	public static boolean exists(File file)
	{
		if (file.exists())
		{
			return true;
		}

		return false;
	}

	public static boolean exists(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			return false;
		}

		return exists(new File(path));
	}

	public static boolean exists(String dir, String file)
	{
		if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(file))
		{
			return false;
		}

		return exists(new File(dir, file));
	}

	/**
	 * Scans entries in order and writes the first whose name equals entryName, ignoring case, to
	 * outputPath, then returns true; no match or an IOException, which is printed rather than
	 * thrown, gives false.
	 */
	public static boolean extractZipEntry(String file, String entryName, String outputPath)
	{
		boolean ret = false;

		FileInputStream inputStream = null;
		ZipInputStream zipStream = null;

		try
		{
			inputStream = new FileInputStream(file);
			zipStream = new ZipInputStream(new BufferedInputStream(inputStream));

			byte[] buffer = new byte[32768];
			ZipEntry zipEntry = null;
			while ((zipEntry = zipStream.getNextEntry()) != null)
			{
				if (!entryName.equalsIgnoreCase(zipEntry.getName()))
				{
					continue;
				}

				if (zipEntry.isDirectory())
				{
					new File(outputPath).mkdirs();
				}

				FileOutputStream outputStream = new FileOutputStream(outputPath);

				int num = 0;
				while ((num = zipStream.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, num);
				}

				closeQuietly(outputStream);

				zipStream.closeEntry();
				ret = true;

				break;
			}

			closeQuietly(zipStream);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				closeQuietly(inputStream);
			}
			if (zipStream != null)
			{
				closeQuietly(zipStream);
			}
		}

		return ret;
	}

	/**
	 * When the first three bytes are the UTF-8 byte order mark, returns a new array of length
	 * minus 3 bytes copied from index 3, so length 7 gives 4 bytes; otherwise the same array comes
	 * back untouched.
	 */
	public static byte[] stripBom(byte[] buffer, int length)
	{
		if (buffer.length >= 3)
		{
			final int byteBOMUTF8_0 = 0xEF;
			final int byteBOMUTF8_1 = 0xBB;
			final int byteBOMUTF8_2 = 0xBF;

			if (buffer[0] == (byte) byteBOMUTF8_0 && buffer[1] == (byte) byteBOMUTF8_1 && buffer[2] == (byte) byteBOMUTF8_2)
			{
				int size = length - 3;
				byte[] stripped = new byte[size];
				System.arraycopy(buffer, 3, stripped, 0, size);
				buffer = stripped;
			}
		}

		return buffer;
	}

	public static boolean delete2(File file)
	{
		return file.delete();
	}

	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories; a missing file is a no-op, and failures are not reported.
	 */
	public static void deleteRecursively(File file)
	{
		if (!file.exists())
			return;

		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					deleteRecursively(files[i]);
				}

				files[i].delete();
			}
		}

		file.delete();
	}

	public static void deleteFile(String dir, String file)
	{
		deleteRecursively(new File(dir, file));
	}

	public static int createParentDirectory(String path)
	{
		return createDirectory(new File(path).getParent());
	}

	public static int createParentDirectory(String dir, String file)
	{
		return createDirectory(new File(dir, file).getParent());
	}

	public static int createDirectory(String path)
	{
		return createDirectory(new File(path));
	}

	public static int createDirectory(File dir)
	{
		// Returns 0 when the folder already exists or mkdirs creates it, otherwise -20223, the
		// same code writeText uses for a generic write failure.
		if (!dir.exists() && !dir.mkdirs())
		{
			return -20223;
		}

		return 0;
	}

	/**
	 * Adds a separator only when dir lacks one, so ("/data", "a.txt") and ("/data/", "a.txt") both
	 * give "/data/a.txt".
	 */
	public static String joinPath(String dir, String file)
	{
		String path = dir;
		if (!path.endsWith(File.separator))
		{
			path = String.format("%s%s", path, File.separator);
		}

		return String.format("%s%s", path, file);
	}

	public static String toFileUrl(String path)
	{
		if (!TextUtils.isEmpty(path))
		{
			return String.format("%s%s", "file://", path);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Searches dir and every subdirectory for regular files whose names end with ext; FileFinder
	 * turns "*.txt" into the regex ".*\.txt".
	 */
	public static File[] findFiles(String dir, String ext)
	{
		return new FileFinder().findFiles(dir, "*" + ext);
	}

	public static int getUrlType(String url)
	{
		if (URLUtil.isNetworkUrl(url))
		{
			return 1;
		}
		else if (URLUtil.isFileUrl(url))
		{
			return 2;
		}

		return 0;
	}

	/**
	 * Gives the byte count as a decimal string, summing directory contents recursively, or "0"
	 * when the file does not exist.
	 */
	public static String getFileSizeString(File file)
	{
		if (exists(file))
		{
			return Long.toString(computeSize(file));
		}
		else
		{
			return "0";
		}
	}

	public static String getFileSizeString(String path)
	{
		return getFileSizeString(new File(path));
	}

	private static long computeSize(File file)
	{
		long size = 0;
		if (file.isFile())
		{
			size += file.length();
		}
		else
		{
			File[] files = file.listFiles();

			for (File f : files)
			{
				if (f.isFile())
				{
					size += f.length();
				}
				else
				{
					size += computeSize(f);
				}
			}
		}

		return size;
	}

	public static String readFileText(String dir, String file)
	{
		return readFileText(new File(dir, file));
	}

	/**
	 * Joins lines with "\n" and adds no trailing newline, so "a\r\nb\n" reads as "a\nb"; any
	 * exception ends reading and returns the text collected so far, which is empty if the file
	 * cannot be opened.
	 */
	private static String readFileText(File file)
	{
		StringBuilder builder = new StringBuilder();
		FileReader fileReader = null;
		BufferedReader reader = null;
		try
		{
			fileReader = new FileReader(file);
			reader = new BufferedReader(fileReader);

			String line = "";
			if ((line = reader.readLine()) != null)
			{
				while (true)
				{
					builder.append(line);
					line = reader.readLine();

					if (line == null)
					{
						break;
					}

					builder.append("\n");
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeQuietly(reader);
			closeQuietly(fileReader);
		}

		return builder.toString();
	}

	/**
	 * Cuts at the last separator: "/a/b/c.txt" gives "/a/b", "/c.txt" gives an empty string, and a
	 * name without a separator or an empty path gives null.
	 */
	public static String getParentPath(String path)
	{
		if (!TextUtils.isEmpty(path))
		{
			int index = path.lastIndexOf(File.separator);
			if (index != -1)
				return path.substring(0, index);
		}

		return null;
	}

	/**
	 * Encodes with the platform default charset, drops a leading UTF-8 byte order mark and decodes
	 * the rest; null or empty input returns null.
	 */
	public static String stripBom(String str)
	{
		if (!TextUtils.isEmpty(str))
		{
			byte[] buffer = str.getBytes();
			if (buffer.length >= 3)
			{
				final int byteBOMUTF8_0 = 0xEF;
				final int byteBOMUTF8_1 = 0xBB;
				final int byteBOMUTF8_2 = 0xBF;

				if (buffer[0] == (byte) byteBOMUTF8_0 && buffer[1] == (byte) byteBOMUTF8_1 && buffer[2] == (byte) byteBOMUTF8_2)
					return new String(buffer, 3, buffer.length - 3);
			}

			return str;
		}

		return null;
	}
}
