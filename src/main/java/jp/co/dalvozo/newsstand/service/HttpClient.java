/*
 * Sends requests asynchronously through one OkHttpClient and reports on OkHttp's callback thread
 * through ResponseCallback. For a 2xx response the whole body is read into memory and handed over
 * as a ByteArrayInputStream; a network error, a body read error or any other status goes to
 * onFailure, so each request ends in one of the two methods. getWithParams sends a form-encoded
 * POST, while get sends a plain GET.
 */
package jp.co.dalvozo.newsstand.service;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP client that hands response bodies to a callback asynchronously.
 */
public class HttpClient {

    private static final String TAG = "c";

    /**
     * One client serves every request from this instance, so they share its connection pool.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Both methods run on OkHttp's background thread, not the main thread.
     */
    public interface ResponseCallback {
        void onFailure(final Exception e);

        void onSuccess(final InputStream stream);
    }

    private void enqueueRequest(Request request, final ResponseCallback responseCallback) {
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                responseCallback.onFailure(exception);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                // isSuccessful covers status codes 200 through 299.
                if (response.isSuccessful()) {
                    byte[] bytes;
                    try {
                        // Reads the entire body into memory, so large responses cost their full
                        // size.
                        bytes = response.body().bytes();
                    } catch (IOException e) {
                        responseCallback.onFailure(e);
                        return;
                    }
                    // The stream reads the in-memory copy, so the caller can consume it after the
                    // response has finished.
                    responseCallback.onSuccess(new ByteArrayInputStream(bytes));
                } else {
                    // The message carries response.code() so the failing status can be read from the
                    // exception.
                    responseCallback.onFailure(new IOException("response code = " + response.code()));
                }
            }
        });
    }

    public void getWithParams(String url, HashMap<String, String> params, final ResponseCallback responseCallback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Each map entry becomes one form field, in HashMap order; an empty map sends an empty
        // form body.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build();
        enqueueRequest(request, responseCallback);
    }

    public void get(String url, final ResponseCallback responseCallback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        enqueueRequest(request, responseCallback);
    }
}
