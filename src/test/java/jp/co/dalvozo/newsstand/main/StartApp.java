/*
 * Starts the app through AppStart.run and renders its decor view into an ARGB bitmap sized to the
 * window. It saves that bitmap as a PNG under target and prints the text of every visible TextView
 * in the view tree. The finally block always stops the app once it has started, even when drawing
 * or writing fails. The fixed 360x640dp xhdpi qualifiers and NATIVE graphics mode decide the
 * bitmap's size and how it renders.
 */
package jp.co.dalvozo.newsstand.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app through its start-up checks, writes the window to
 * target/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		AppStart app = AppStart.run();
		try {
			View window = app.activity.getWindow().getDecorView();
			// Bitmap.createBitmap throws on a zero width or height, so this needs AppStart.run to
			// leave the decor view measured and laid out.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			// mkdirs creates target when it is missing; its result is ignored because it also
			// returns false when the directory already exists.
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// The texts are printed only after the PNG has been written and closed.
			System.out.println("Window written to " + png.getPath());
			System.out.println("Texts shown:");
			printTexts(window);
		} finally {
			app.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not shown, or has no visible area on screen, is skipped together with its
		// whole subtree, so hidden or clipped texts are never printed.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// TextViews with empty text are skipped; a TextView that is also a ViewGroup still has its
		// children walked below.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
