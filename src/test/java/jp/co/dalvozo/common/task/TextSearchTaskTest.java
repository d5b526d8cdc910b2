/*
 * Runs a TextSearchTask over a small content written to disk and checks what it reports through
 * its listener. The issue XML has sheet s1 with page p1 and sheet s2 with pages p2 and p3, and the
 * strings XML gives text only to p1 and p3. The test pumps the main looper until the listener
 * moves the status off 1, then checks how the results are grouped by sheet and where the single
 * hit lies.
 */
package jp.co.dalvozo.common.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.listener.SearchListener;
import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.model2.TextPosition;
import jp.co.dalvozo.library.cache2.ContentLoader;
import jp.co.dalvozo.library.cache2.PageInfo;

/**
 * Robolectric runs with the plain Application class, so no app-specific start-up code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextSearchTaskTest {

	/**
	 * Writes the text as UTF-8 into dir and returns the file's path, which is what the loaders
	 * below are given.
	 */
	private static String write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void findsWordsInTheContentTextCaseInsensitively() throws Exception {
		File dir = Files.createTempDirectory("content").toFile();
		String issue = write(dir, "issue.xml", "<morissue version=\"1\"><sheets spine=\"right\">"
				+ "<sheet id=\"s1\"><pages width=\"100\" height=\"100\"><page id=\"p1\" src=\"p1.jpg\"/></pages></sheet>"
				+ "<sheet id=\"s2\"><pages width=\"100\" height=\"100\"><page id=\"p2\" src=\"p2.jpg\"/><page id=\"p3\" src=\"p3.jpg\"/></pages></sheet>"
				+ "</sheets></morissue>");
		String strings = write(dir, "strings.xml", "<strings version=\"1\">"
				+ "<string page=\"p1\" region=\"r1\">nothing here</string>"
				+ "<string page=\"p3\" region=\"r2\">The Quick fox</string></strings>");

		final List<Pair<String, ArrayList<String>>> groups = new ArrayList<>();
		final List<SearchResultText> hits = new ArrayList<>();
		// A one-element array, so the anonymous listener can change it; 1 is the value the wait
		// loop treats as still running.
		final int[] status = {1};
		new TextSearchTask("quick", ContentLoader.loadStrings(strings, 0), new PageInfo(null, issue, 0), new SearchListener() {
			@Override
			public void onSearchResults(Pair<String, ArrayList<String>> map, ArrayList<SearchResultText> list) {
				groups.add(map);
				hits.addAll(list);
			}

			@Override
			public void onStatus(int s) {
				status[0] = s;
			}
		}).execute("QUICK");
		// Waits at most 500 rounds of 10 ms, about five seconds, running the work the search
		// posted to the main looper in each round.
		for (int i = 0; i < 500 && status[0] == 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(0, status[0]);
		assertEquals(1, groups.size());
		// Only s2 has a page whose text matches, so s1 produces no group; the pair holds the sheet
		// id and its matching page ids.
		assertEquals("s2", groups.get(0).first);
		assertEquals("[p3]", groups.get(0).second.toString());
		assertEquals(1, hits.size());
		TextPosition position = hits.get(0).getPosition();
		assertEquals("p3", position.getPageId());
		assertEquals(1, position.getSheetNumber());
		assertEquals(2, position.getPageNumber());
		// In "The Quick fox" the word comes after T, h, e and a space, so it starts at index 4.
		assertEquals(4, position.getStartPosition());
		assertTrue(hits.get(0).getResultTextMain().equalsIgnoreCase("quick"));
	}
}
