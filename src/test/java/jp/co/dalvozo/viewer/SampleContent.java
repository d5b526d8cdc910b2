package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import jp.co.dalvozo.callback.DataListener;
import jp.co.dalvozo.common.model.content.ContentRequest;
import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.cache.CacheDatabase;
import jp.co.dalvozo.model.ContentItem;
import jp.co.dalvozo.model.PageInfo;

/**
 * The hand-made plain package (type 0) under test resources viewer/sample: three single-page sheets
 * with page images and thumbnails, web, mail and page links on page 1, a movie on page 2, an audio
 * asset on page 3 and the strings of pages 1 and 2. It is served as a file:// zip, the way the app
 * fetches archived issues.
 */
public final class SampleContent {
	/**
	 * Also the name of the folder that library creates under the book id.
	 */
	public static final String CONTENT_ID = "sample";

	/**
	 * Each name must exist under the sample resource folder; a missing one gives a null stream and
	 * the copy loop throws.
	 */
	private static final String[] FILES = {"mimetype", "issuelist", "metadata.xml", "filelist.txt",
			"issue.xml", "strings.xml", "p1.png", "p2.png", "p3.png", "t1.png", "t2.png", "t3.png", "page3.wav", "clip.mp4"};

	private SampleContent() {
	}

	public static File zip(File dir) throws IOException {
		File zip = new File(dir, "sample.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			byte[] buffer = new byte[8192];
			for (String name : FILES) {
				out.putNextEntry(new ZipEntry(name));
				// A relative resource name resolves against this class's package, so this reads
				// jp/co/dalvozo/viewer/sample/ followed by the name.
				InputStream in = SampleContent.class.getResourceAsStream("sample/" + name);
				try {
					// read returns -1 at the end of the stream, which ends the loop; one buffer
					// serves every entry.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		return zip;
	}

	/**
	 * The package as the viewer finds it after the download: issue.xml and strings.xml in the
	 * content's folder, with LibraryManager created for it.
	 */
	public static LibraryManager library(Context context, File dir, ViewerState state) throws IOException {
		// The book id is used as a directory path, so the content folder is the book id's folder
		// plus sample.
		File content = new File(state.getBookId(), CONTENT_ID);
		content.mkdirs();
		for (String name : new String[] {"issue.xml", "strings.xml"}) {
			InputStream in = SampleContent.class.getResourceAsStream("sample/" + name);
			FileOutputStream out = new FileOutputStream(new File(content, name));
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		}
		// Closed so that LibraryManager.create opens the database of the current test's app data.
		CacheDatabase.close();
		ContentRequest request = new ContentRequest(CONTENT_ID, new ServerConfig("file://" + new File(dir, "sample.zip").getPath(), -1, "", ""), false);
		request.setIssueName("issue.xml");
		request.setStringsName("strings.xml");
		return LibraryManager.create(context, state, request);
	}

	/**
	 * Opens the package through BookViewer from a host activity, runs the download chain and
	 * returns the intent it starts the viewer with.
	 */
	public static Intent open(File dir, int[] status) throws Exception {
		return open(dir, status, null);
	}

	/**
	 * As open, with annotations on (the app's "flagged" setting) and, when pageId is given, the
	 * reading position set to that page first.
	 */
	public static Intent open(File dir, int[] status, String pageId) throws Exception {
		// Rewritten on every call, so each test has its own copy in its own folder.
		File zip = zip(dir);
		// The database connection is static; each test has its own app data.
		CacheDatabase.close();
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BookViewer viewer = BookViewer.startIssueDownload();
		// 0 from initSession means the session started; the work goes under dir/work.
		assertEquals(0, viewer.initSession(host.getApplicationContext(), new File(dir, "work").getPath()));
		viewer.setAnnotationEnabled(true);
		if (pageId != null) {
			// Set before openContent so the viewer opens at that page.
			assertEquals(0, viewer.addLicense(CONTENT_ID, new PageInfo(pageId)));
		}

		ContentItem item = new ContentItem();
		item.setUrl("file://" + zip.getPath());
		// A caller's array receives every status; without one, a private array still lets the wait
		// below see failures.
		final int[] reported = status != null ? status : new int[1];
		int result = viewer.openContent(host, 7, CONTENT_ID, item, false, new DataListener() {
			@Override
			public void onStatusChanged(int code) {
				reported[0] = code;
			}
		});
		// 0 only means the open was accepted; the rest of the chain runs later and reports through
		// the listener.
		assertEquals(0, result);

		final ShadowActivity shadow = shadowOf(host);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Stops on success (an activity started for result) or on any negative status;
				// peek leaves the intent in place for getNext below.
				return shadow.peekNextStartedActivityForResult() != null || reported[0] < 0;
			}
		});
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (started == null) {
			fail("the download chain ended with " + reported[0]);
		}
		// The request code given to openContent comes back with the started intent.
		assertEquals(7, started.requestCode);
		return started.intent;
	}

	/**
	 * The page drawn in the middle of the view, told by its colour (1 red, 2 green, 3 blue), or 0.
	 */
	public static int pageShown(View view) {
		// The view must be laid out, since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int color = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
		int[] channels = {Color.red(color), Color.green(color), Color.blue(color)};
		for (int i = 0; i < 3; i++) {
			// A channel wins when it is above 150 and the other two are below 100: rgb(200, 60,
			// 60) gives 1, rgb(60, 160, 60) gives 2, and a grey or mixed pixel gives 0.
			if (channels[i] > 150 && channels[(i + 1) % 3] < 100 && channels[(i + 2) % 3] < 100) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Runs the main looper, where background loads post their results, until the condition holds.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms looper time, each with 10 ms of real sleep: 10 s of looper time and
		// at least 5 s of wall clock before the test fails.
		for (int i = 0; i < 500; i++) {
			// idleFor moves the paused looper's clock forward and runs the tasks that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			// The real sleep gives background threads time to finish their work and post.
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
