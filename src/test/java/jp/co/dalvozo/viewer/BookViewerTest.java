package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void openContentEndsInTheViewerShowingItsFirstPage() throws Exception {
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
}
