package jp.co.dalvozo.viewer2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.viewer.SampleContent;

/**
 * The shared sample content opened in the viewer activity, with its reader and pages. The pages
 * are 600 x 800; {@link #at} turns a page point into a point on the reader, where touches go in.
 */
final class Reader {
	final MrswActivityMain activity;
	final ViewGroup content;

	private Reader(MrswActivityMain activity) {
		this.activity = activity;
		content = (ViewGroup) activity.findViewById(R.id.mrsw_layout_activity_view);
	}

	static Reader open(File dir) throws Exception {
		Intent intent = SampleContent.open(dir, null);
		final Reader reader = new Reader(Robolectric.buildActivity(MrswActivityMain.class, intent).setup().get());
		SampleContent.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ReaderPageView page = reader.page(0);
				return page != null && page.isReady() && page.overlays != null;
			}
		});
		return reader;
	}

	PageViewer viewer() {
		View view = content.getChildAt(0);
		return view instanceof PageViewer ? (PageViewer) view : null;
	}

	/**
	 * The live view of the page (a sheet in spread mode), or null.
	 */
	ReaderPageView page(int index) {
		PageViewer viewer = viewer();
		return viewer != null ? find((ViewGroup) viewer.getView(), index) : null;
	}

	private static ReaderPageView find(ViewGroup group, int index) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ReaderPageView && ((ReaderPageView) child).getIndex() == index) {
				return (ReaderPageView) child;
			}
			if (child instanceof ViewGroup && !(child instanceof BasePageView)) {
				ReaderPageView found = find((ViewGroup) child, index);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Where page point (x, y) is on the reader's view, at the page's current scale and scroll.
	 */
	float[] at(BasePageView page, float x, float y) {
		float scale = page.getFineScale();
		float[] point = {x * scale - page.getScrollPositionX(), y * scale - page.getScrollPositionY()};
		View root = viewer().getView();
		for (View view = page; view != root; ) {
			point[0] += view.getLeft();
			point[1] += view.getTop();
			view = (View) view.getParent();
			point[0] -= view.getScrollX();
			point[1] -= view.getScrollY();
		}
		return point;
	}

	/**
	 * Where page point (x, y) is on the page's own view.
	 */
	static float[] inPage(BasePageView page, float x, float y) {
		float scale = page.getFineScale();
		return new float[] {x * scale - page.getScrollPositionX(), y * scale - page.getScrollPositionY()};
	}

	static void tap(View view, float[] point) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, point[0], point[1]);
		touch(view, down, down + 50, MotionEvent.ACTION_UP, point[0], point[1]);
		idle(400);
	}

	static void doubleTap(View view, float[] point) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, point[0], point[1]);
		touch(view, down, down + 50, MotionEvent.ACTION_UP, point[0], point[1]);
		touch(view, down + 150, down + 150, MotionEvent.ACTION_DOWN, point[0], point[1]);
		touch(view, down + 150, down + 200, MotionEvent.ACTION_UP, point[0], point[1]);
		idle(1000);
	}

	/**
	 * Two fingers around point move apart from 2 x from to 2 x to, each by step an event.
	 */
	static void pinch(View view, float[] point, float from, float to, float step) {
		long down = SystemClock.uptimeMillis();
		float x = point[0];
		float y = point[1];
		touch(view, down, down, MotionEvent.ACTION_DOWN, x - from, y);
		long time = down;
		for (float d = from; d <= to; d += step) {
			time += 20;
			int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			touch2(view, down, time, action, x - d, y, x + d, y);
		}
		touch2(view, down, time + 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				x - to, y, x + to, y);
		touch(view, down, time + 40, MotionEvent.ACTION_UP, x - to, y);
		idle(200);
	}

	private static void touch2(View view, long down, long time, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A slow one-finger drag by (dx, dy) in steps of 10 px that comes to rest before lifting, so
	 * it ends without a fling.
	 */
	static void drag(View view, float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		long time = down;
		touch(view, down, time, MotionEvent.ACTION_DOWN, x, y);
		int steps = (int) (Math.max(Math.abs(dx), Math.abs(dy)) / 10);
		for (int i = 1; i <= steps; i++) {
			time += 50;
			touch(view, down, time, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
		}
		time += 500;
		touch(view, down, time, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, down, time + 500, MotionEvent.ACTION_UP, x + dx, y + dy);
		idle(500);
	}

	static void touch(View view, long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Runs the main looper for the time given, in step with the wall clock that the pages'
	 * animations count their frames by.
	 */
	static void idle(long millis) {
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static int color(View view, float[] point) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel((int) point[0], (int) point[1]);
	}
}
