package jp.co.dalvozo.newsstand.service;

import c.a.e.o;
import c.ab;
import c.f;
import c.q;
import c.w;
import c.z;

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

    private w okHttpClient = new w();

    public interface ResponseCallback {
        void onFailure(final Exception e);

        void onSuccess(final InputStream stream);
    }

    private void enqueueRequest(z request, final ResponseCallback responseCallback) {
        // The callback is used exactly once per request: onFailure for I/O errors or an
        // unsuccessful response, onSuccess otherwise.
        okHttpClient.a(request).a(new f() {
            @Override
            public void a(c.e call, IOException exception) {
                responseCallback.onFailure(exception);
            }

            @Override
            public void a(c.e call, ab response) throws o, EOFException, InterruptedIOException, ProtocolException {
                if (response.c()) {
                    // The callback gets a stream over a copy of the body that is already fully in
                    // memory.
                    responseCallback.onSuccess(new ByteArrayInputStream(response.f().d().getBytes()));
                } else {
                    // The message carries response.b() so the failing status can be read from the
                    // exception.
                    responseCallback.onFailure(new IOException("response code = " + response.b()));
                }
            }
        });
    }

    public void getWithParams(String url, HashMap<String, String> params, final ResponseCallback responseCallback) {
        q.a_2 formBuilder = new q.a_2();
        // params must not be null. HashMap gives no fixed order, so entries are added in an
        // unspecified order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            formBuilder.a(entry.getKey(), entry.getValue());
        }
        z request = new z.a_2()
                .a(url)
                .a(formBuilder.a())
                .b();
        enqueueRequest(request, responseCallback);
    }

    public void get(String url, final ResponseCallback responseCallback) {
        z request = new z.a_2()
                .a(url)
                .a()
                .b();
        enqueueRequest(request, responseCallback);
    }
}
