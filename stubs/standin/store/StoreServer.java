// Stand-in for the store server (the catalog file host and the CMS at https://<authority>/cms/IF/):
// one small local server for runs and tests. It answers plain HTTP and HTTPS on ONE port, as the
// app's URLs need (the catalog files are http://, the CMS calls https://, same authority): the
// first byte of a connection tells a TLS handshake from a plain request, and the connection is
// handed to an in-process HTTPS or HTTP server. StoreHandler computes every reply from the request
// and the data files.
// Settings (JVM system properties): store.port (default: the port in src/main/assets/info.dat;
// 0 picks a free port), store.data (data folder), store.keystore / store.keystorePassword (its
// certificate, for localhost). Clients trust it through their own run settings, e.g.
// -Djavax.net.ssl.trustStore=stubs/standin/store/truststore.p12 (see README).
package standin.store;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {
	private static final int TLS_HANDSHAKE = 0x16;

	private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "store-server");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final ServerSocket front;
	private final HttpServer http;
	private final HttpsServer https;

	private StoreServer(int port, File dataDir) throws IOException, GeneralSecurityException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		StoreHandler handler = new StoreHandler(dataDir);
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", handler);
			server.setExecutor(pool);
			server.start();
		}
		front = new ServerSocket(port, 50, loopback);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		});
	}

	/**
	 * Starts a server on the port (0: a free one) with the data of the store.data setting.
	 */
	public static StoreServer start(int port) throws IOException, GeneralSecurityException {
		return new StoreServer(port, new File(System.getProperty("store.data", "stubs/standin/store/data")));
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException ignored) {
		}
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		char[] password = System.getProperty("store.keystorePassword", "storepass").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream input = new FileInputStream(System.getProperty("store.keystore", "stubs/standin/store/keystore.p12"));
		try {
			keyStore.load(input, password);
		} finally {
			input.close();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void acceptLoop() {
		while (!front.isClosed()) {
			try {
				final Socket client = front.accept();
				pool.execute(new Runnable() {
					@Override
					public void run() {
						route(client);
					}
				});
			} catch (IOException ignored) {
			}
		}
	}

	private void route(final Socket client) {
		try {
			PushbackInputStream input = new PushbackInputStream(client.getInputStream(), 1);
			int first = input.read();
			if (first < 0) {
				client.close();
				return;
			}
			input.unread(first);
			HttpServer target = first == TLS_HANDSHAKE ? https : http;
			final Socket backend = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort());
			final InputStream backendInput = backend.getInputStream();
			pool.execute(new Runnable() {
				@Override
				public void run() {
					pipe(backendInput, client, backend);
					// The server side ended (it closes a connection when done): both sockets go.
					closeQuietly(client);
					closeQuietly(backend);
				}
			});
			pipe(input, backend, client);
		} catch (IOException e) {
			closeQuietly(client);
		}
	}

	/**
	 * Copies until the source ends, then ends the destination's output; an error closes both.
	 */
	private static void pipe(InputStream source, Socket destination, Socket sourceSocket) {
		byte[] buffer = new byte[8192];
		try {
			OutputStream output = destination.getOutputStream();
			int count;
			while ((count = source.read(buffer)) >= 0) {
				output.write(buffer, 0, count);
				output.flush();
			}
			destination.shutdownOutput();
		} catch (IOException e) {
			closeQuietly(destination);
			closeQuietly(sourceSocket);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * The port of the server authority in the app's info asset.
	 */
	static int assetPort() throws IOException {
		Properties info = new Properties();
		InputStreamReader reader = new InputStreamReader(new FileInputStream("src/main/assets/info.dat"), "UTF-8");
		try {
			info.load(reader);
		} finally {
			reader.close();
		}
		String authority = info.getProperty("server_authority", "");
		return Integer.parseInt(authority.substring(authority.lastIndexOf(':') + 1));
	}

	/**
	 * The start command: java -cp target/classes standin.store.StoreServer (from the project root).
	 */
	public static void main(String[] args) throws Exception {
		String port = System.getProperty("store.port");
		StoreServer server = start(port != null ? Integer.parseInt(port) : assetPort());
		System.out.println("store server: http and https on localhost:" + server.getPort());
		Thread.currentThread().join();
	}
}
