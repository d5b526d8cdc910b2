/*
 * Writes a content folder to disk and opens it through LibraryManager.create, so tests get a
 * library over known files. The constructor writes issue.xml and the article into root/bookId
 * before the library is created, so both exist when create reads the folder. write() can add more
 * files to the same folder afterwards, such as a font list. The default book id is "book".
 */
package jp.co.dalvozo.mecl;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.dalvozo.common.model.content.ContentRequest;
import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.library.LibraryManager;

/**
 * A content opened the way the viewer opens one: a folder with an issue manifest (TTS settings and
 * the engine's tables) and an article of plain text, then LibraryManager.create.
 */
public class TestContent {
	/**
	 * The article is always stored under this name.
	 */
	public static final String ARTICLE = "article.txt";

	public final File folder;
	public final LibraryManager library;

	public TestContent(Context context, File root, String article) throws IOException {
		this(context, root, article, "book");
	}

	public TestContent(Context context, File root, String article, String bookId) throws IOException {
		folder = new File(root, bookId);
		write("issue.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<morissue xmlns=\"urn:test\" version=\"1.0\">\n"
				+ "<tts enabled=\"true\" pitch=\"1.0\" volume=\"1.0\" commaPause=\"10\" endPause=\"10\""
				+ " changeableSpeaker=\"false\" defaultSpeaker=\"0\"/>\n"
				+ "<assets><tables view=\"view.dat\" form=\"form.dat\" composition=\"comp.dat\""
				+ " paragraphStyle=\"parag.dat\" characterStyle=\"char.dat\" fonts=\"fonts.txt\"/></assets>\n"
				+ "</morissue>\n", "UTF-8");
		// The article is stored as UTF-16LE with a leading byte order mark.
		write(ARTICLE, "\uFEFF" + article, "UTF-16LE");

		// The viewer state's path is the root, which is the parent of the content folder.
		ViewerState viewerState = new ViewerState(root.getPath());
		viewerState.setAnnotationEnabled(true);
		// The request carries the book id, and setIssueName points it at the manifest written
		// above.
		ContentRequest request = new ContentRequest(bookId, new ServerConfig("http://localhost/", 80, "", ""), false);
		request.setIssueName("issue.xml");
		library = LibraryManager.create(context, viewerState, request);
	}

	/**
	 * Writes the text in the given charset to a file under the content folder, creating missing
	 * parent folders, and returns that file; an existing file is overwritten.
	 */
	public File write(String name, String text, String charset) throws IOException {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(charset));
		} finally {
			// Closing in finally releases the stream even when the write throws.
			out.close();
		}
		return file;
	}
}
