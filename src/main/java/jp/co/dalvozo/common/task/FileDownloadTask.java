/*
 * Downloads server resources into files under a base directory on a background thread and reports
 * one status code plus a file path to the listener. downloadAll takes the execute arguments in
 * order and calls downloadToFile for each, stopping at the first non-zero result. downloadToFile
 * resolves the URI through ServerConfig, sends a GET with optional Basic auth, and streams a 200
 * response into the file. outputPath is shared between these steps and notifyResult, so the
 * listener receives the path of the last file attempted. On cancellation, onCancelled reports
 * -10000 and onPostExecute does not run.
 */
package jp.co.dalvozo.common.task;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.SSLException;

import jp.co.dalvozo.common.Callbacks.OnResourceListener;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.FileUtils;

public class FileDownloadTask extends AsyncTask {
	private static final String TAG = "a";
	private final ServerConfig server;
	private final String url;
	private final OnResourceListener listener;
	private final byte[] buffer;
	private String outputPath;
	
	public FileDownloadTask(ServerConfig config, String directory, OnResourceListener listener) {		
		// The default buffer is 32768 bytes (8192 * 4), the same size passed to copyStreamToFile
		// as the chunk length.
		this(config, directory, listener, new byte[8192 * 4]);
	}
	
	public FileDownloadTask(ServerConfig config, String directory, OnResourceListener listener, byte[] buffer) {
		this.outputPath = null;
		this.server = config;
		this.url = directory;
		this.listener = listener;
		// The same buffer is reused for every file downloaded by one run of the task.
		this.buffer = buffer;
	}

	private int downloadToFile(String resourcePath, String relativePath) {
		int result;

		// outputPath is set before the URI is resolved, so even the early -20212 return leaves the
		// listener with the intended path, and the catch blocks below can delete it.
		this.outputPath = FileUtils.joinPath(url, relativePath);

		URI uri = server.resolveUri(resourcePath);
		
		if (uri == null) {
			return -20212;
		}

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
			
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			// Credentials are sent only when an account is set; "account:password" is UTF-8
			// encoded and base64'd with NO_WRAP, because a line break inside a header value would
			// break the request.
			if (!TextUtils.isEmpty(server.getAccount())) {
				String cred = server.getAccount() + ":" + server.getPassword();
				String base64 = Base64.encodeToString(cred.getBytes("UTF-8"), Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", "Basic " + base64);	
			}
			
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			
			int code = connection.getResponseCode();

			// Any status other than 200, for example 404 or 206, returns -20221 and writes
			// nothing.
			if (code != HttpURLConnection.HTTP_OK) {
				result = -20221;
			} else {
				FileUtils.copyStreamToFile(connection.getInputStream(), this.outputPath, this.buffer, 32768);
				result = 0;
			}
		} catch (FileNotFoundException ex) {
			// getInputStream can throw this on an error status, and opening the output file can
			// throw it too; both map to the same code as a non-200 response.
			result = -20221;
		} catch (SSLException ex) {
			// remove the partially written file
			result = -20212;
			FileUtils.delete2(new File(this.outputPath));
		} catch (SocketException ex) {
			result = -20212;
			FileUtils.delete2(new File(this.outputPath));
		} catch (InterruptedIOException ex) {
			result = -20223;
			FileUtils.delete2(new File(this.outputPath));
		} catch (IOException ex) {
			// Disk-full is detected by an exact match on the exception message; any other I/O
			// error gives -20223.
			if ("No space left on device".equals(ex.getMessage())) {
				result = -20222;
			} else {
				result = -20223;
			}
		} catch (Exception ex) {
			result = -20212;
		} finally {
			// The connection is released on every path, including success and each catch branch.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return result;
	}

	private void notifyResult(Integer result) {
		if (listener != null) {
			listener.onResourceLoaded(result, this.outputPath);
		}
	}

	protected Integer downloadAll(Object... files) {
		// -10000 is returned when there are no arguments, when the task is cancelled between
		// steps, or when an argument is neither a Pair nor a String. For example, with ["a.png",
		// Pair("img/b", "cache/b.png")], a.png goes to url/a.png and then img/b goes to
		// url/cache/b.png; if the first call returns -20221, the second is never tried.
		int result = -10000;
		
		if (files.length > 0) {	
			if (isCancelled()) {
				return result;
			}
			
	    	result = 0;
	    	String path;
	    	
	    	for (Object file : files) {
	    		String relativePath;
	    		
	    		if (file instanceof Pair) {
	    			Pair<String, String> pair = (Pair<String, String>) file;
	    			path         = pair.first;
	    			relativePath = pair.second;
	    		}
	    		else if (file instanceof String) {
	    			// A plain String serves as both the server resource path and the local
	    			// relative path.
	    			relativePath = path = (String) file;
	    		}
	    		else {
	    			result = -10000;
	    			break;
	    		}

	    		if (isCancelled()) {
	    			result = -10000;
	    			break;
	    		}
				
	    		FileUtils.createParentDirectory(this.url, relativePath);
				
	    		// Cancellation is checked again after the directories are created, so a cancelled
	    		// task opens no connection.
	    		if (isCancelled()) {
	    			result = -10000;
	    			break;
	    		}
				
				result = downloadToFile(path, relativePath);
								
				// Files written before the failing one stay on disk.
				if (result != 0) {
					break;
				}
	    	}
		}

		return result;
	}

	protected void publishResult(Integer result) {
		notifyResult(result);		
	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		return downloadAll(arg0);
	}

	@Override
	protected void onCancelled() {
		// onPostExecute is skipped after cancel, so this is the listener's only report; outputPath
		// is still null if no download had started.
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
