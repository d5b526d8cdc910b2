/*
 * Shows a downloaded book package inside a web view, with a progress overlay shown while the
 * package is fetched and unpacked. open() records where the package is, computes the extraction
 * folder and asks the library manager to download it, passing this view as the listener. A
 * progress report of zero in onTextSelected calls loadContent, which either shows content that was
 * already extracted or starts a background thread that streams the package into an UnzipTask. When
 * unpacking reports its state change, the book id is marked ready and showContent runs on the UI
 * thread to pick one of two web view types and load the entry page.
 */
package jp.co.dalvozo.viewer2;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.common.task.UnzipTask;
import jp.co.dalvozo.common.view.ProgressOverlay;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.cache2.ContentLoader;

public class EmbeddedBookView extends ProgressOverlay implements PlaybackControl, Callbacks.OnTextSelectedListener {

    @SuppressWarnings({"unused", "ConstantConditions"})
    private static final String TAG = "p";
    /**
     * Static; each constructor assigns it from LibraryManager.getInstance(), and the load thread
     * reads the display mode from it.
     */
    private static LibraryManager libraryConfig;
    private TouchWebView touchWebView;
    private InteractiveWebView interactiveWebView;
    private UnzipTask loader;
    private String bookDir;
    private String bookId;
    private String extractDir;
    private EmbeddedWebListener embeddedListener;
    /**
     * Static, so the ready marks are shared by every instance for the life of the process and
     * keyed by book id alone; entries are only ever added.
     */
    private static HashMap<String, Boolean> readyRoots;

    static {
        // ids of books whose package has already been extracted
        readyRoots = new HashMap<>();
    }
    public EmbeddedBookView(Context context) {
        super(context);
        libraryConfig = LibraryManager.getInstance();
        touchWebView = null;
        interactiveWebView = null;
        loader = null;
        bookId = bookDir = extractDir = null;
        embeddedListener = null;
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returns without starting a second extraction while the load thread is alive or an UnzipTask
     * is held, and skips extraction entirely when this book id was already unpacked.
     */
    private void loadContent() {
        if (loadThread.isAlive()) {
            return;
        }

        if (loader != null) {
            return;
        }

        if (readyRoots.containsKey(bookId)) {
            showContent();
            return;
        }

        loadThread.start();
    }

    private void showContent() {
        hideProgress();

        String root = "";
        // When root.txt is present, its text is the page path relative to extractDir; a missing
        // file or a failed read leaves root empty, so the URL points at extractDir itself.
        File rootTxt = new File(extractDir, "root.txt");
        if (rootTxt.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(rootTxt);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer, 0, size);
                buffer = FileUtils.stripBom(buffer, size);
                root = new String(buffer, "UTF-8");
            } catch (Exception e) {
                root = "";
            } finally {
                FileUtils.closeQuietly(is);
            }
        }

        String url = FileUtils.toFileUrl(FileUtils.joinPath(extractDir, root));
        // Package type 12, read from the extracted mimetype file, selects TouchWebView, and any
        // other value selects InteractiveWebView. Each view is created once, given the listener
        // current at that moment and stretched to fill this layout, so a listener set later does
        // not reach a view that already exists.
        if (ContentLoader.detectPackageType(FileUtils.joinPath(extractDir, "mimetype")) == 12) {
            if (touchWebView == null) {
                touchWebView = new TouchWebView(getContext());
                touchWebView.setBackgroundColor(Color.TRANSPARENT);
                touchWebView.setListener(embeddedListener);
                addView(touchWebView, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            touchWebView.loadUrl(url);

        } else {
            if (interactiveWebView == null) {
                interactiveWebView = new InteractiveWebView(getContext());
                interactiveWebView.setBackgroundColor(Color.TRANSPARENT);
                interactiveWebView.setListener(embeddedListener);
                addView(interactiveWebView, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            interactiveWebView.loadUrl(url);
        }
    }

    /**
     * Runs off the UI thread. It opens the package stream from bookDir/bookId in the current
     * display mode, hides the progress when no stream comes back or anything throws, and otherwise
     * hands the stream to an UnzipTask that extracts into extractDir.
     */
    private Thread loadThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                InputStream fp;
                if ((fp = ContentLoader.openStream(FileUtils.joinPath(bookDir, bookId),
                        libraryConfig.getDisplayMode())) == null) {
                    hideProgress();
                    return;
                }

                loader = new UnzipTask(fp, extractDir, new Callbacks.OnPlaybackListener() {
                    @Override
                    public void onPlaybackProgress(int progress) {
                        loader = null;
                    }

                    @Override
                    public void onPlaybackStateChanged() {
                        // The book is marked ready before it is shown, so a later loadContent for
                        // the same id skips extraction; post moves showContent onto the UI thread
                        // because it adds and loads views.
                        readyRoots.put(bookId, true);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                showContent();
                            }
                        });
                    }
                });
                HttpUtils.executeParallel(loader, Integer.valueOf(19));

            } catch (Exception e) {
                hideProgress();
            }
        }
    });

    @Override
    public void onTextSelected(String url, int max, int progress) {
        // A progress value of zero starts loading the content; any other value is forwarded to the
        // embedded listener when one is set.
        if (progress == 0) {
            loadContent();
        } else if (embeddedListener != null) {
            embeddedListener.onProgressChanged(progress);
        }
    }

    public void open(String dir, String id) {
        showProgress(this);
        bookDir = dir;
        bookId = id;
        // Extraction goes to <files dir>/<getBookIdOrDefault()>/<book id>, so each book id gets
        // its own folder in the app's private storage.
        extractDir = FileUtils.joinPath(FileUtils.joinPath(getContext().getFilesDir().getPath(), LibraryManager.getInstance().getBookIdOrDefault()), bookId);
        libraryConfig.downloadFile(bookId, 30000, this);
    }

    @Override
    public void release() {
        libraryConfig.unregisterListener(this);
        // Only a task still referenced here can be cancelled.
        if (loader != null) {
            loader.cancel(true);
        }
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public boolean togglePlayback() {
        return false;
    }

    public void setEmbeddedWebListener(EmbeddedWebListener listener) {
        embeddedListener = listener;
    }
}
