/*
 * Public entry point over DownloadController that opens, downloads, searches and reads back issues
 * through one shared instance created lazily by startIssueDownload. Most methods return -20102
 * when isInitialized fails, then -20101 when a required argument is null or empty. Otherwise they
 * hand the work to the session or a helper and return that code. Results of asynchronous work
 * reach the caller through the listener passed in, not through the return value.
 */
package jp.co.dalvozo.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.listener.SearchListener;
import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.common.task.TextSearchTask;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.DownloadController;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.cache2.BookmarkXmlWriter;
import jp.co.dalvozo.library.cache2.ContentLoader;
import jp.co.dalvozo.library.cache2.IssueCache;
import jp.co.dalvozo.library.cache.PageCacheLoader;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.StringMap;
import jp.co.dalvozo.callback.BitmapListener;
import jp.co.dalvozo.callback.ContentListener;
import jp.co.dalvozo.callback.DataListener;
import jp.co.dalvozo.callback.PageDataListener;
import jp.co.dalvozo.cache.PageListLoader;
import jp.co.dalvozo.model.Book;
import jp.co.dalvozo.model.ContentItem;
import jp.co.dalvozo.model.Label;
import jp.co.dalvozo.model.PageList;

public class BookViewer extends DownloadController {
    private static final String[] EXTENSIONS = new String[]{".mcm"};
    private static final String TAG = "a";
    private static BookViewer instance = null;

    protected BookViewer() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; every later call returns
     * the same object.
     */
    public static synchronized BookViewer startIssueDownload() {
        if(instance == null) {
            instance = new BookViewer();
        }

        return instance;
    }

    /**
     * Returns fixed text and downloads nothing.
     */
    public static String downloadIssueList() {
        return "Viewer Version 3.5.5";
    }

    /**
     * The session is filled with the caller's arguments before beginDownload runs, and
     * beginDownload's code is returned unchanged.
     */
    public int openContent(Activity context, int orientation, String workDir, ContentItem item, boolean downloadEnabled, DataListener listener) {
        if(!this.isInitialized()) {
            return -20102;
        } else if(context != null && !TextUtils.isEmpty(workDir) && item != null && !TextUtils.isEmpty(item.getUrl()) && listener != null) {
            this.session.startSession(context, orientation, workDir, item, downloadEnabled, listener);
            return this.beginDownload(context);
        } else {
            return -20101;
        }
    }

    /**
     * This and the other one-line overrides pass their arguments to DownloadController unchanged
     * and return its result.
     */
    @Override
    public int initSession(Context context, String bookId) {
        return super.initSession(context, bookId);
    }

    @Override
    public int getDownloadProgress(String productNumber) {
        return super.getDownloadProgress(productNumber);
    }

    /**
     * Works in two stages: the session first reports an index status, and only status 0 starts a
     * TextSearchTask for criteria. Returns pauseDownload's code at once, and search output arrives
     * later through listener. Synchronized on the instance, so two calls start their viewer
     * sessions one at a time.
     */
    public synchronized int downloadContent(String key, ContentItem item, String criteria, final PageDataListener listener) {
        if(!this.isInitialized()) {
            return -20102;
        } else if(!TextUtils.isEmpty(key) && item != null && !TextUtils.isEmpty(item.getUrl()) && !TextUtils.isEmpty(criteria) && listener != null) {
            Callbacks.OnIndexListener callback = new Callbacks.OnIndexListener() {
                @Override
                public void onIndexChanged(int status) {
                    // The strings file and the issue cache directory are resolved through the
                    // session when this callback fires, not when downloadContent is called.
                    if(status == 0) {
                        StringMap stringMap = ContentLoader.loadStrings(BookViewer.this.session.resolvePath(BookViewer.this.session.getStringsName()), BookViewer.this.session.getStatus());
                        String cacheDir = BookViewer.this.session.resolvePath(BookViewer.this.session.getIssueId());
                        final PageInfo pageInfo = new PageInfo(BookViewer.this.session.getBookId(), cacheDir, BookViewer.this.session.getStatus());
                        SearchListener callback = new SearchListener() {
                            @Override
                            public void onStatus(int status) {
                                // The final status is forwarded and the shared downloadTask
                                // reference is dropped, so the finished task is not held.
                                listener.onPageSelected(status);
                                BookViewer.this.downloadTask = null;
                            }

                            @Override
                            public void onSearchResults(Pair<String, ArrayList<String>> conditions, ArrayList<SearchResultText> results) {
                                ArrayList<Book> pages = new ArrayList<>();

                                // Each hit becomes a Book, and the layout images found for its
                                // page number are wrapped as Labels; a page with no entries gets
                                // no labels. All pages go out in one onPagesLoaded call tagged
                                // with key.
                                for (SearchResultText result : results) {
                                    Book page = new Book(result.getPosition(), result.getResultText(), result.getResultTextPrefix(), result.getResultTextMain(), result.getResultTextSuffix());
                                    int pageNumber = result.getPosition().getPageNumber();
                                    ArrayList<BookLayout.Page.Canvas2.Image> hyperLinks = pageInfo.getPageEntries(pageNumber, false);
                                    if(hyperLinks != null) {
                                        ArrayList<Label> labels = new ArrayList<>();

                                        for (BookLayout.Page.Canvas2.Image hyperLink : hyperLinks) {
                                            Label label = new Label(hyperLink);
                                            labels.add(label);
                                        }

                                        page.setLabels(labels);
                                    }

                                    pages.add(page);
                                }

                                listener.onPagesLoaded(key, pages);
                            }
                        };
                        // Stored in the shared downloadTask field before it runs on the parallel
                        // executor with criteria as its argument.
                        BookViewer.this.downloadTask = new TextSearchTask(key, stringMap, pageInfo, callback);
                        HttpUtils.executeParallel(BookViewer.this.downloadTask, criteria);
                    } else {
                        // A non-zero index status ends the request here and reaches the listener
                        // through the same onPageSelected path as search statuses.
                        listener.onPageSelected(status);
                    }

                }
            };
            // The callback is registered before pauseDownload, whose code is what the caller
            // receives.
            this.session.startViewerSession(key, item, callback);
            return this.pauseDownload();
        } else {
            return -20101;
        }
    }

    /**
     * Thumbnails go under workDir/productNumber; 0 only means the request was issued, and each
     * bitmap arrives later through onImageLoaded with its id.
     */
    public int loadBitmap(String productNumber, ContentItem item, String criteria, final BitmapListener listener) {
        if(!this.isInitialized()) {
            return -20102;
        } else if(!TextUtils.isEmpty(productNumber) && item != null && !TextUtils.isEmpty(item.getUrl()) && !TextUtils.isEmpty(criteria) && listener != null) {
            String dstDir = FileUtils.joinPath(this.getWorkDir(), productNumber);
            Callbacks.OnBitmapLoadedListener callback = new Callbacks.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(int id, Bitmap bitmap) {
                    listener.onImageLoaded(id, bitmap);
                }
            };
            IssueCache loader = new IssueCache(this.session.getContext(), productNumber, dstDir, item);
            loader.requestThumbnail(criteria, callback);
            return 0;
        } else {
            return -20101;
        }
    }

    /**
     * loadPageInfo is passed to the progress-reporting session as is, and resumeDownload's code is
     * returned.
     */
    public int loadContent(String productNumber, ContentItem item, boolean loadPageInfo, ContentListener listener) {
        if(!this.isInitialized()) {
            return -20102;
        } else if(!TextUtils.isEmpty(productNumber) && item != null && !TextUtils.isEmpty(item.getUrl()) && listener != null) {
            this.session.startSessionWithProgress(productNumber, item, loadPageInfo, listener);
            return this.resumeDownload();
        } else {
            return -20101;
        }
    }

    /**
     * Needs no item URL, only productNumber and a page id, and returns 0 right after insertPage.
     */
    public int addLicense(String productNumber, jp.co.dalvozo.model.PageInfo pageInfo) {
        if(!this.isInitialized()) {
            return -20102;
        } else if(!TextUtils.isEmpty(productNumber) && pageInfo != null && !TextUtils.isEmpty(pageInfo.getPageId())) {
            // Stored as the reading position, so the viewer opens the issue at this page.
            ContentCacheManager.insertPage(this.session.getContext(), productNumber, pageInfo.getPageId(), pageInfo.getPageNumber());
            return 0;
        } else {
            return -20101;
        }
    }

    @Override
    public int deleteIssue(String productNumber, boolean keepUserData) {
        return super.deleteIssue(productNumber, keepUserData);
    }

    @Override
    public void setLoggingEnabled(boolean enabled) {
        super.setLoggingEnabled(enabled);
    }

    @Override
    public Pair<Integer, byte[]> getFileBytes(String fileName) {
        return super.getFileBytes(fileName);
    }

    @Override
    public void setAudioControllerEnabled(boolean allowed) {
        super.setAudioControllerEnabled(allowed);
    }

    @Override
    public void removeIssueCache(String productNumber) {
        super.removeIssueCache(productNumber);
    }

    @Override
    public void setSpeechEnabled(boolean enabled) {
        super.setSpeechEnabled(enabled);
    }

    /**
     * Never returns null: an empty PageList comes back when the controller is not initialized or
     * productNumber is empty. Otherwise the stored pages are loaded and the saved page infos are
     * written out as bookmark XML.
     */
    public PageList handleIssueInfo(String productNumber) {
        PageList pageList = new PageList();
        if(!this.isInitialized()) {
            return pageList;
        } else if(TextUtils.isEmpty(productNumber)) {
            return pageList;
        } else {
            pageList = PageListLoader.loadPages(this.session.getContext(), productNumber);
            String bookmark = BookmarkXmlWriter.toXml(productNumber, PageCacheLoader.loadPageInfos(this.session.getContext(), productNumber));
            // Data is attached only when the XML is non-empty; getBytes uses the platform's
            // default charset.
            if(!TextUtils.isEmpty(bookmark)) {
                pageList.setData(bookmark.getBytes());
            }

            return pageList;
        }
    }

    @Override
    public void setAnnotationEnabled(boolean enabled) {
        super.setAnnotationEnabled(enabled);
    }

    @Override
    public int purgeLibrary(boolean enable) {
        return super.purgeLibrary(enable);
    }

    @Override
    public void stopDownload() {
        super.stopDownload();
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
    }

    @Override
    public ArrayList<String> listIssues() {
        return super.listIssues();
    }
}
