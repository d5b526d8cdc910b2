/*
 * Test helper shared by the dialog tests. open writes a one-sheet issue XML into a new temporary
 * folder and creates a LibraryManager for it, and host starts a plain activity. show and idle run
 * the main looper, so dialogs that were shown have their views.
 */
package jp.co.dalvozo.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import jp.co.dalvozo.common.model.content.ContentRequest;
import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.library.LibraryManager;

/** Opens a content in the viewer's LibraryManager and hosts the viewer's dialogs in an activity. */
public final class Viewer {
	private Viewer() {
	}

	/** A one-sheet content; issueSettings is put into the issue XML before its sheets. */
	public static LibraryManager open(String issueSettings) throws Exception {
		// A new temporary folder per call keeps tests from seeing each other's content.
		File dir = Files.createTempDirectory("viewer").toFile();
		File book = new File(dir, "book1");
		book.mkdirs();
		Files.write(new File(book, "issue.xml").toPath(), ("<morissue version=\"1\">" + issueSettings
				+ "<sheets spine=\"right\"><sheet id=\"s1\"><pages width=\"100\" height=\"100\"><page id=\"p1\" src=\"p1.jpg\"/></pages></sheet></sheets>"
				+ "</morissue>").getBytes("UTF-8"));
		// The book code, book1, matches the subfolder that holds issue.xml, while ViewerState is
		// given the parent folder.
		ContentRequest request = new ContentRequest("book1", new ServerConfig("http://localhost/", 80, "", ""), false);
		request.setIssueName("issue.xml");
		return LibraryManager.create(RuntimeEnvironment.getApplication(), new ViewerState(dir.getPath()), request);
	}

	public static AppCompatActivity host() {
		// setup drives the activity through create, start and resume, so fragments can be added to
		// it right away.
		return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	public static <T extends DialogFragment> T show(AppCompatActivity activity, T dialog) {
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		// Idling runs the queued show, so getView and getDialog are available when show returns.
		idle();
		return dialog;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
