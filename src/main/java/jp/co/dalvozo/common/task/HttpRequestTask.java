/*
 * Sends one HTTP request on a background thread and passes the response body text, or null, to a
 * TextListener on the UI thread. One constructor takes a method and a parameter table; the other
 * makes a POST with a raw JSON body. sendRequest builds the URL, adds Basic auth taken from the
 * execute arguments, writes form parameters or the body for POST, and reads the body only on a 200
 * status. Any exception or any other status yields null.
 */
package jp.co.dalvozo.common.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import jp.co.dalvozo.common.listener.TextListener;

public class HttpRequestTask extends AsyncTask {
	private static final String TAG = "b";
	private String method;
	private String url;
	private Hashtable<String, String> params;
	private TextListener listener;
	private String body;

	public HttpRequestTask(String method, String url,
			Hashtable<String, String> params, TextListener listener) {
		super();
		this.method = method;
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	/**
	 * params stays null here, so sendRequest writes the JSON body instead of form parameters.
	 */
	public HttpRequestTask(String url, String body, TextListener listener) {
		super();
		this.method = "POST";
		this.url = url;
		this.body = body;
		this.listener = listener;
	}

	protected String sendRequest(Object... args) {
		String result = null;

		try {
			String cred = null;

			// For example, execute("u", "p") sends "Basic " followed by base64 of "u:p"; with
			// fewer than two arguments no Authorization header is sent.
			if (args.length >= 2) {
				cred = args[0] + ":" + args[1];
			}

			URL u;
			
			// Only GET carries params in the URL; POST writes them into the body further down.
			if (method.equals("GET") && this.params != null) {
				u = new URL(this.url + HttpUtils.toQueryString(this.params));
			}
			else {
				u = new URL(this.url);
			}

			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			if (!TextUtils.isEmpty(cred)) {
				// Unlike the download task, the credential bytes here use the platform default
				// charset.
				String base64 = Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
				connection.setRequestProperty("Authorization", "Basic " + base64);
			}

			connection.setRequestMethod(this.method);
			connection.setDoInput(true);

			if (this.method.equals("POST")) {
				connection.setDoOutput(true);

				OutputStream extras;
				BufferedWriter writer;

				// Form parameters take precedence: body is written only when no params were given.
				if (this.params != null) {
					extras = connection.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(extras, "UTF-8"));
					writer.write(HttpUtils.encodeParams(this.params));
					writer.flush();
					writer.close();
					extras.close();
				}
				else if (this.body != null) {
					connection.setRequestProperty("Content-Type", "application/json");
					
					extras = connection.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(extras, "UTF-8"));
					writer.write(this.body);
					writer.flush();
					writer.close();
					extras.close();
				}
			}

			// Reading the response code sends the request if it has not been sent yet.
			int code = connection.getResponseCode();

			// A non-200 status leaves result null, the same value as an exception, so the listener
			// cannot tell the two apart.
			if (code == HttpURLConnection.HTTP_OK) {
				result = HttpUtils.readStream(connection.getInputStream());
			}
		} catch (Exception e) {
			
		}

		return result;
	}

	protected void deliverResult(String response) {
		if (this.listener != null) {
			this.listener.onTextChanged(response);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return sendRequest(params);
	}

	@Override
	protected void onPostExecute(Object response) {
		// Runs on the UI thread after sendRequest; a failed request reaches the listener as null.
		deliverResult((String) response);
	}
}
