package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;

import jp.co.dalvozo.callback.DataListener;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache.CacheDatabase;
import jp.co.dalvozo.model.ContentItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void openContentEndsInTheViewerShowingItsFirstPage() throws Exception {
		// A null status array makes SampleContent.open use its own, and the test fails there if
		// the chain ends without starting an activity.
		Intent intent = SampleContent.open(folder.getRoot(), null);
		assertEquals(MrswActivityMain.class.getName(), intent.getComponent().getClassName());
		assertEquals(SampleContent.CONTENT_ID, intent.getStringExtra("CONTENT_ID"));

		MrswActivityMain viewer = Robolectric.buildActivity(MrswActivityMain.class, intent).setup().get();
		// The title comes from the package's metadata.
		assertEquals("Sample Issue", ((Toolbar) viewer.findViewById(R.id.mrsw_menu_top_toolbar)).getTitle());
		final View pages = viewer.findViewById(R.id.mrsw_layout_activity_view);
		// Page 1 is solid red; the middle of the reader shows it once its image is loaded.
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SampleContent.pageShown(pages) == 1;
			}
		});
	}

	/**
	 * Online, an issue list whose first line matches no stored hash is refused; offline it is taken
	 * and stored, and from then on it passes online too.
	 */
	@Test
	public void theIssueListHashGateHoldsForContentsFromAServer() throws Exception {
		File zip = SampleContent.zip(folder.getRoot());
		// Closed for the same reason as in SampleContent.open, before anything touches the
		// database.
		CacheDatabase.close();
		// Port 0 takes any free port and backlog 0 the system default; the bound port is read back
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final ZipFile files = new ZipFile(zip);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The request path without its leading slash names a zip entry, so a GET of
				// /issuelist returns the entry issuelist; an unknown name gets a 404 with no body
				// (length -1).
				ZipEntry entry = files.getEntry(exchange.getRequestURI().getPath().substring(1));
				if (entry == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					// The declared length is the entry's uncompressed size, which is what the copy
					// loop writes.
					exchange.sendResponseHeaders(200, entry.getSize());
					InputStream in = files.getInputStream(entry);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						exchange.getResponseBody().write(buffer, 0, n);
					}
					in.close();
				}
				exchange.close();
			}
		});
		server.start();
		try {
			ContentItem item = new ContentItem();
			item.setUrl("http://localhost/");
			item.setPort(server.getAddress().getPort());

			// The first online open is refused and reported as this negative status.
			assertEquals(-20103, open(item));
			ConnectivityManager connectivity = (ConnectivityManager)
					RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Kept so the device can be put back online after the offline call.
			NetworkInfo online = connectivity.getActiveNetworkInfo();
			ShadowConnectivityManager network = shadowOf(connectivity);
			network.setActiveNetworkInfo(null);
			assertEquals(1, open(item));
			network.setActiveNetworkInfo(online);
			// The list stored by the offline call now matches, so the online open that was refused
			// at first now succeeds.
			assertEquals(1, open(item));
		} finally {
			// The server stops before the zip closes, so no handler reads from a closed file.
			server.stop(0);
			files.close();
		}
	}

	/**
	 * The status BookViewer reports for an open: 1 when the viewer starts, else the error.
	 */
	private int open(ContentItem item) throws Exception {
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BookViewer viewer = BookViewer.startIssueDownload();
		// Each call gets a fresh work folder, so what lets the later calls pass does not live in
		// this folder.
		viewer.initSession(host.getApplicationContext(), folder.newFolder().getPath());
		// Zero means nothing reported yet; the wait ends once the listener has set any non-zero
		// status, and await fails the test if none comes.
		final int[] status = new int[1];
		viewer.openContent(host, 7, SampleContent.CONTENT_ID, item, false, new DataListener() {
			@Override
			public void onStatusChanged(int code) {
				status[0] = code;
			}
		});
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return status[0] != 0;
			}
		});
		return status[0];
	}
}
