/*
 * Checks how the font manager treats a font that the content's font list names and whose files are
 * already in external storage. loadFontList writes the list, then writes the font's .chk, .dat,
 * .tmh, .tmv and .pit files into a folder named by the md5 of the font name. It then starts
 * MrswFontManager.initialize and collects "name result" strings from onFinish. With "GLYPHS" as
 * the check text the reported result is 0; with any other text it is -20999.
 */
package jp.co.dalvozo.mecl.font;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.mecl.TestContent;

// libmecl binds to one sandbox a JVM: its tests share the viewer tests' NATIVE graphics sandbox.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MrswFontManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readsTheFontListAndRegistersEachDownloadedFont() throws Exception {
		// One font is listed and already downloaded, so exactly one finish callback is expected.
		assertEquals(Arrays.asList("Test Gothic 0"), loadFontList("Test Gothic", "GLYPHS"));
	}

	@Test
	public void aFontWhoseDataFailsItsCheckIsNotRegistered() throws Exception {
		// Only the check text differs from the test above, and that alone changes the reported
		// result.
		assertEquals(Arrays.asList("Test Mincho -20999"), loadFontList("Test Mincho", "other"));
	}

	/**
	 * Lists one font whose five files are already downloaded, the .chk naming the .dat file with
	 * the given check text, and answers the results that reach the listener.
	 */
	private List<String> loadFontList(String name, String check) throws Exception {
		TestContent content = new TestContent(context, folder.getRoot(), "text");
		// The list is UTF-16LE with a byte order mark, like the article: two leading lines, then
		// one tab-separated row for the font.
		content.write("fonts.txt", "\uFEFFfonts\ncolumns\n" + name + "\tdat\ttmh\ttmv\tpit\t1\t7\n", "UTF-16LE");
		// The md5 of the font name serves both as the folder name and as the base name of each
		// file.
		String hash = StringUtils.md5(name);
		File dir = new File(FileUtils.getExternalFilesPath(context, "mrsw_data"), hash);
		dir.mkdirs();
		// The .chk file is a tab-separated table: a header line, then the .dat file's name and the
		// check text under test.
		FileUtils.writeText(new File(dir, hash + ".chk").getPath(), "extension\tcheck\n" + hash + ".dat\t" + check + "\n", false);
		for (String extension : new String[]{".dat", ".tmh", ".tmv", ".pit"}) {
			// Every data file holds the same text, so the tests differ only in what the .chk names
			// as the check.
			FileUtils.writeText(new File(dir, hash + extension).getPath(), "glyphs", false);
		}

		final List<String> results = new ArrayList<String>();
		// resolvePath locates the font list within the content that was just written.
		MrswFontManager.initialize(context, 0, 0, "ja", content.library.resolvePath("fonts.txt"), new MrswFontManager.DownloadListener() {
			@Override
			public void onProgressUpdate(MrswFontComponents fc, int downloadedCount) {
			}

			@Override
			public void onFinish(MrswFontComponents fc, int result) {
				results.add(fc.getName() + " " + result);
			}
		});
		// One second of main-looper time lets the manager's posted results reach the listener
		// before the list is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return results;
	}
}
