/*
 * Sits between the app's shelf screens and the BookViewer engine, turning each request into an
 * engine call and an int result code. initialize must run first: it records the account type and
 * cache path, and prepareLibrary then creates the viewer once and opens its session. Every type
 * switch acts only for MCMagazine; other types yield -10004 or an empty or false value. Methods
 * that call prepareLibrary return -20102 (or -1 for progress) when it fails, while several methods
 * switching on contentType use the viewer directly. Asynchronous engine work such as image loads,
 * content loads, searches and status changes is relayed by wrapping the caller's listener in the
 * engine's callback type.
 */
package jp.co.dalvozo.newsstand.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.listener.ProgressListener;
import jp.co.dalvozo.common.listener.StatusListener;
import jp.co.dalvozo.common.model2.HitEntry;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppFilePaths;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.app.AppTypes;
import jp.co.dalvozo.newsstand.model.Issue;
import jp.co.dalvozo.newsstand.util.BitmapUtils;
import jp.co.dalvozo.newsstand.util.IsoDateUtils;
import jp.co.dalvozo.newsstand.database.ShelfRepository;
import jp.co.dalvozo.newsstand.feature.bookmark.BookmarkItem;
import jp.co.dalvozo.newsstand.feature.search.SearchListener;
import jp.co.dalvozo.newsstand.feature.search.SearchResult;
import jp.co.dalvozo.newsstand.feature.share.ShareHelper;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;
import jp.co.dalvozo.newsstand.main.config.Catalog;
import jp.co.dalvozo.viewer.BookViewer;
import jp.co.dalvozo.callback.BitmapListener;
import jp.co.dalvozo.callback.ContentListener;
import jp.co.dalvozo.callback.DataListener;
import jp.co.dalvozo.callback.PageDataListener;
import jp.co.dalvozo.model.Book;
import jp.co.dalvozo.model.ContentItem;
import jp.co.dalvozo.model.PageInfo;
import jp.co.dalvozo.model.PageList;
import jp.ractive.newsstandhachimaruhero.R;

import org.json.JSONObject;

/**
 * Controller for the reading/viewer engine.
 * Handles opening, downloading, syncing, search, bookmarks,
 * images, text content, and logging for magazine issues.
 */
public class ContentViewerController {

    /**
     * Created once by prepareLibrary; pause, resume, cancelDownloads, stopSearch and isViewerOpen
     * check it for null, the other methods use it directly.
     */
    private BookViewer viewer = null;
    /**
     * Set from the cache path only for the MCMagazine account type and handed to the viewer's
     * initSession.
     */
    private String serverKey = null;
    /**
     * Stays Unknown until initialize, so the methods that switch on it fall to their default
     * branch before then.
     */
    private AppTypes.MagazineType contentType = AppTypes.MagazineType.Unknown;
    private int viewerState = -1;

    public int initialize() {
        contentType = BookLibrary.getInstance().getAccountType();
        switch (contentType) {
            case MCMagazine:
                serverKey = AppFilePaths.getCachePath();
                break;
        }
        // A type other than MCMagazine leaves serverKey at whatever an earlier call set, which is
        // null on the first call, giving -20106.
        if (TextUtils.isEmpty(serverKey)) {
            return -20106;
        }
        return prepareLibrary(contentType);
    }

    /**
     * Returns 0 when the viewer already exists or the type is not MCMagazine; otherwise it creates
     * the viewer and returns initSession's code.
     */
    private int prepareLibrary(AppTypes.MagazineType type) {
        int result = 0;
        switch (type) {
            case MCMagazine:
                if (viewer == null) {
                    // The viewer is assigned before initSession, so after a failed session later
                    // calls see a non-null viewer and return 0 without calling initSession again.
                    viewer = BookViewer.startIssueDownload();
                    result = viewer.initSession(AppContext.getInstance().getContext(), serverKey);
                }
                break;
        }
        return result;
    }

    /**
     * Synchronized on this, like downloadContentOfType and loadImageWithRetry, so these engine
     * calls don't interleave.
     */
    public synchronized int syncLibrary(Context context, boolean z) {
        if (prepareLibrary(contentType) != 0) {
            return -20102;
        }
        switch (contentType) {
            case MCMagazine:
                // Returns the engine's own code for purgeLibrary with the caller's flag.
                return viewer.purgeLibrary(z);
            default:
                return -10004;
        }
    }

    /**
     * Looks up the item's type in BookLibrary and forwards with the flag false.
     */
    public int startDownload(String redirectUrl) {
        return downloadContentOfType(redirectUrl,
                BookLibrary.getInstance().getItemType(redirectUrl),
                false);
    }

    public int downloadAll() {
        return downloadAllContents(false);
    }

    private int downloadAllContents(boolean updateRecent) {
        // Does nothing unless the auto-delete-cache preference is on, and returns 0 either way,
        // ignoring each item's code.
        if (AppPreferences.getInstance().isAutoDeleteCache()) {
            int holdCount = AppPreferences.getInstance().getCacheHoldCount();
            int hitCount = 0;
            for (String contentId : ShelfRepository.getRecentlyAccessedIssueIds()) {
                // The first holdCount issues with progress above 0 are counted and left alone;
                // each issue after that is passed on. Example with holdCount 2 and progress A=50,
                // B=0, C=100, D=30: A counts 1, B is skipped, C counts 2, D is passed to
                // downloadById.
                if (hitCount >= holdCount) {
                    downloadById(contentId, updateRecent);
                } else if (getDownloadProgress(contentId) > 0) {
                    hitCount++;
                }
            }
        }
        return 0;
    }

    private int downloadById(String redirectUrl, boolean z) {
        return downloadContentOfType(redirectUrl,
                BookLibrary.getInstance().getItemType(redirectUrl),
                z);
    }

    /**
     * The type comes from the caller rather than contentType, so prepareLibrary is checked against
     * it before the engine call.
     */
    private synchronized int downloadContentOfType(String redirectUrl, AppTypes.MagazineType type, boolean isSubscribed) {
        if (prepareLibrary(type) != 0) {
            return -20102;
        }
        switch (type) {
            case MCMagazine:
                return viewer.deleteIssue(redirectUrl, isSubscribed);
            default:
                return -10004;
        }
    }

    public boolean isDownloaded(String redirectUrl) {
        // Only 100 counts as downloaded; the -1 failure code never matches.
        return getDownloadProgress(redirectUrl) == 100;
    }

    /**
     * Returns -1 when prepareLibrary fails or the type is not MCMagazine, otherwise the engine's
     * progress for the id.
     */
    public int getDownloadProgress(String redirectUrl) {
        AppTypes.MagazineType type = BookLibrary.getInstance().getItemType(redirectUrl);
        if (prepareLibrary(type) != 0) {
            return -1;
        }
        int result = -1;
        switch (type) {
            case MCMagazine:
                result = viewer.getDownloadProgress(redirectUrl);
                break;
        }
        return result;
    }

    /**
     * i is the width the bitmap is scaled to and i2 the attempt number, starting at 0 from
     * showImage.
     */
    private synchronized void loadImageWithRetry(final String str, final String str2, final String str3, final ImageView imageView, final int i, final int i2) {
        switch (contentType) {
            case MCMagazine:
                // str3 becomes the request through buildRequest, carrying the port and, when
                // logged in, the session credentials.
                viewer.loadBitmap(str, buildRequest(str3), str2, new BitmapListener() {
                    @Override
                    public void onImageLoaded(int code, Bitmap bitmap) {
                        if (bitmap != null) {
                            try {
                                // The bitmap is scaled to width i before it is set on the view,
                                // then the engine's bitmap is recycled.
                                imageView.setImageBitmap(BitmapUtils.scaleToWidth(bitmap, i));
                                bitmap.recycle();
                            } catch (OutOfMemoryError e) {
                                // The image view keeps its current content.
                            }
                        } else if (i2 + 1 <= 2) {
                            loadImageWithRetry(str, str2, str3, imageView, i, i2 + 1);
                        }
                    }
                });
                break;
        }
    }

    public void showImage(String str, String str2, String str3, ImageView imageView, int i) {
        loadImageWithRetry(str, str2, str3, imageView, i, 0);
    }

    /**
     * Returns the file decoded as UTF-8 when the engine reports code 0, and null on any other code
     * or for non-MCMagazine accounts.
     */
    public String loadTextContent(String redirectUrl) {
        switch (contentType) {
            case MCMagazine:
                Pair<Integer, byte[]> result = viewer.getFileBytes(redirectUrl);
                if (((Integer) result.first).intValue() == 0) {
                    try {
                        // The charset-name String constructor declares
                        // UnsupportedEncodingException, an IOException, hence the catch.
                        return new String((byte[]) result.second, "UTF-8");
                    } catch (IOException e) {
                    }
                }
                break;
        }
        return null;
    }

    private void setTweetInfo(AppTypes.MagazineType type, String issueId) {
        // Tweet info is sent only for restricted libraries and magazine types, with scheme and
        // authority taken from string resources.
        if (BookLibrary.getInstance().isRestricted()) {
            String scheme = AppContext.getInstance().getContext().getString(R.string.tweet_api_scheme);
            String authority = AppContext.getInstance().getContext().getString(R.string.tweet_api_authority);
            if (type.isMagazine()) {
                viewer.notifyTweetInfo(issueId, scheme, authority);
            }
        }
    }

    private void setLogging(AppTypes.MagazineType type, boolean enabled) {
        if (type.isMagazine()) {
            viewer.setLoggingEnabled(enabled);
        }
    }

    /**
     * The enabled_logging boolean resource decides logging here; openFromJson instead turns it
     * off.
     */
    private void setLoggingFromPrefs(AppTypes.MagazineType type) {
        setLogging(type, AppContext.getInstance().getContext().getResources().getBoolean(R.bool.enabled_logging));
    }

    /**
     * The audio switch and the catalog's Draw (annotations) and Tts (speech) flags are set on the
     * viewer before openContent. A zero result also
     * switches the launch mode to ViewerStart.
     */
    private int openViewer(Activity activity, int requestCode, String contentUrl,
                           AppTypes.MagazineType type, String filePath, boolean z, final StatusListener listener) {
        int resultCode;
        switch (type) {
            case MCMagazine:
                viewer.setAudioControllerEnabled(activity.getApplicationContext().getResources().getBoolean(R.bool.enabled_audio_controller));
                viewer.setAnnotationEnabled(BookLibrary.getInstance().isTrial());
                viewer.setSpeechEnabled(BookLibrary.getInstance().isFlagged());
                viewer.notifyText(ShareHelper.withStoreLink(activity.getString(R.string.app_name)));
                // filePath goes to the engine wrapped by buildRequest, and every engine status
                // code is forwarded to the caller's StatusListener.
                resultCode = viewer.openContent(activity, requestCode, contentUrl, buildRequest(filePath), z, new DataListener() {
                    @Override
                    public void onStatusChanged(int code) {
                        listener.onStatusChanged(code);
                    }
                });
                break;
            default:
                // Any other type gives -10004, and the launch mode is left unchanged.
                resultCode = -10004;
                break;
        }
        if (resultCode == 0) {
            AppApplication.setStartMode(AppApplication.LaunchMode.ViewerStart);
        }
        return resultCode;
    }

    /**
     * Reads only the first element's spine, so an empty list throws IndexOutOfBoundsException for
     * MCMagazine accounts.
     */
    public int getSearchResultCode(ArrayList list) {
        switch (contentType) {
            case MCMagazine:
                return ((SearchResult) list.get(0)).getSpine();
            default:
                return -1;
        }
    }

    public int getReturnCode(Bundle bundle) {
        // Returns 0 when the bundle has no return-code extra.
        return bundle.getInt("jp.co.dalvozo.library.intent.extra.RETURN_CODE", 0);
    }

    private static int getPortFromUrl(String url) {
        if (url.startsWith("https://")) {
            return 443;
        }
        if (url.startsWith("http://")) {
            return 80;
        }
        return -1;
    }

    private static ContentItem buildRequest(String url) {
        ContentItem item = new ContentItem();
        item.setUrl(url);
        item.setPort(getPortFromUrl(url));
        // Credentials are added only when the session has a non-empty login id; otherwise the
        // request carries just the URL and port.
        if (!TextUtils.isEmpty(AppApplication.getSession().getLoginId())) {
            item.setAccount(AppApplication.getSession().getAuthUser());
            item.setPassword(AppApplication.getSession().getAuthPassword());
        }
        return item;
    }

    /**
     * Needs both "ContentType" and "URL" keys; a missing key, a parse error or any other exception
     * gives -20999.
     */
    public int openFromJson(Activity activity, int requestCode, String jsonStr, boolean z, final StatusListener listener) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("ContentType") && json.has("URL")) {
                AppTypes.MagazineType type = AppTypes.MagazineType.fromCode(json.optString("ContentType"));
                String url = json.getString("URL");
                if (prepareLibrary(type) != 0) {
                    return -20102;
                }
                // The fixed id "preflight" is used for both calls, and this call's result is not
                // checked before the viewer opens.
                downloadContentOfType("preflight", type, true);
                setLogging(type, false);
                return openViewer(activity, requestCode, "preflight", type, url, z, listener);
            }
            return -20999;
        } catch (Exception e) {
            return -20999;
        }
    }

    public int getPreloadResult(String redirectUrl) {
        return 0;
    }

    public int openContent(Activity activity, int requestCode, Issue issue, boolean useCache, final StatusListener listener) {
        String id = issue.getId();
        AppTypes.MagazineType type = issue.getPurchaseType();
        int result = prepareLibrary(type);
        if (result != 0) {
            return -20102;
        }
        // With useCache false the preload result is checked first, and any nonzero code is
        // returned before the viewer opens.
        if (!useCache) {
            result = getPreloadResult(id);
            if (result != 0) {
                return result;
            }
        }
        setLoggingFromPrefs(type);
        setTweetInfo(type, id);
        String archivedUrl;
        boolean openWithCache;
        // useCache with a div-type issue opens the archived URL without cache; otherwise the
        // extracted URL opens with useCache as given, so useCache false always means extracted URL
        // and no cache.
        if (useCache && issue.isDivType()) {
            archivedUrl = issue.getArchivedUrl();
            openWithCache = false;
        } else {
            archivedUrl = issue.getExtractedUrl();
            openWithCache = useCache;
        }
        Catalog.AdSettings plan = BookLibrary.getInstance().getPlan();
        // The ad shows only when useCache is true, both plan strings are non-empty,
        // plan.getEnableDate() is in the past and plan.getDisableDate() is in the future. The ?:
        // applies to the whole && chain.
        boolean adShown =
                plan != null && (
                !TextUtils.isEmpty(plan.getEnableDate()) &&
                        !TextUtils.isEmpty(plan.getDisableDate()) &&
                        IsoDateUtils.isPast(plan.getEnableDate()) && IsoDateUtils.isFuture(plan.getDisableDate()) ? useCache : false);
        if (adShown) {
            // Ad details reach the viewer only when the plan has an ad tag for this device and the
            // type is a magazine.
            Catalog.AdSettings.AdTag adTag = plan.getAdTagForDevice();
            if (adTag != null && type.isMagazine()) {
                viewer.notifyAdInfo(plan.getDisplayTime(), adTag.getWidth(), adTag.getHeight(), adTag.getAdUrl());
            }
        }
        // openViewer switches on the account contentType, while prepareLibrary above was checked
        // against the issue's own type.
        return openViewer(activity, requestCode, id, contentType, archivedUrl, openWithCache, listener);
    }

    public int openContentWithCallback(Issue issue, boolean updateRecent, ProgressListener listener) {
        // Always loads from the issue's extracted URL.
        return openContentByUrl(issue.getId(), issue.getExtractedUrl(), updateRecent, listener);
    }

    private int openContentByUrl(String redirectUrl, String contentUrl, boolean z, ProgressListener listener) {
        return openContentOfType(redirectUrl,
                BookLibrary.getInstance().getItemType(redirectUrl),
                contentUrl, z, listener);
    }

    /**
     * Returns 0 as soon as the load is started; progress and the final code, progress and message
     * arrive through the listener.
     */
    private int openContentOfType(String redirectUrl, AppTypes.MagazineType type,
                                  String contentUrl, boolean z, final ProgressListener listener) {
        int result = prepareLibrary(type);
        if (result != 0) {
            return -20102;
        }
        switch (type) {
            case MCMagazine:
                viewer.loadContent(redirectUrl, buildRequest(contentUrl), z, new ContentListener() {
                    @Override
                    public void onProgress(int code) {
                        listener.onProgress(code);
                    }

                    @Override
                    public void onResult(int code, int progress, String message) {
                        listener.onResult(code, progress, message);
                    }
                });
                return 0;
            default:
                return -10004;
        }
    }

    /**
     * There is no prepareLibrary step, so the viewer must already exist; a non-MCMagazine item
     * gets -10004 both through the listener and as the return value.
     */
    public int searchInContent(String redirectUrl, String contentUrl, String query, final SearchListener listener) {
        AppTypes.MagazineType type = BookLibrary.getInstance().getItemType(redirectUrl);
        switch (type) {
            case MCMagazine:
                viewer.downloadContent(redirectUrl, buildRequest(contentUrl), query, new PageDataListener() {
                    @Override
                    public void onPageSelected(int pageIndex) {
                        listener.onProgress(pageIndex);
                    }

                    @Override
                    public void onPagesLoaded(String issueId, ArrayList<Book> books) {
                        // Each engine Book becomes one SearchResult tagged with the issue id
                        // before the whole list goes to the listener.
                        ArrayList<SearchResult> results = new ArrayList<>();
                        for (Book book : books) {
                            results.add(new SearchResult(issueId, book));
                        }
                        listener.onIssueFound(issueId, results);
                    }
                });
                return 0;
            default:
                listener.onProgress(-10004);
                return -10004;
        }
    }

    public void setCurrentPosition(String mgsId, String position) {
        // Only MCMagazine items are handled; for other types the position is dropped without any
        // result.
        AppTypes.MagazineType type = BookLibrary.getInstance().getItemType(mgsId);
        switch (type) {
            case MCMagazine:
                PageInfo pageInfo = new PageInfo(position);
                viewer.addLicense(mgsId, pageInfo);
        }
    }

    public List<BookmarkItem> getBookmarks(String mgsId, String position) {
        List<BookmarkItem> bookmarks = new ArrayList<>();
        switch (contentType) {
            case MCMagazine:
                // Only entries flagged primary become bookmarks; null pages or a non-MCMagazine
                // account give an empty list.
                PageList pageList = viewer.handleIssueInfo(position);
                if (pageList.getPages() != null) {
                    for (int i = 0; i < pageList.getPages().length; i++) {
                        HitEntry hitEntry = pageList.getPages()[i];
                        if (hitEntry.isPrimary()) {
                            bookmarks.add(new BookmarkItem(hitEntry.getPosition().getId(), hitEntry.getPosition().getPageId(), hitEntry.getTitle(), mgsId));
                        }
                    }
                }
        }
        return bookmarks;
    }

    public int deleteContent(String mgsId) {
        switch (contentType) {
            case MCMagazine:
                // Returns 0 whatever the engine does with the removal.
                viewer.removeIssueCache(mgsId);
                return 0;
            default:
                return -10004;
        }
    }

    public ArrayList<String> getDownloadedList() {
        switch (contentType) {
            case MCMagazine:
                // Other account types get a new empty list rather than null, so callers such as
                // getPendingDeletes can iterate it directly.
                return viewer.listIssues();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Downloaded content that no shelf entry holds, such as an issue read as a trial; the start-up
     * clean-up deletes every id returned.
     */
    public List<String> getPendingDeletes() {
        List<String> ids = new ArrayList<>();
        for (String id : getDownloadedList()) {
            // An id is kept only when no shelf entry holds it.
            if (!ShelfRepository.hasShelfEntry(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public String getLibraryVersion() {
        switch (contentType) {
            case MCMagazine:
                // Comes from a static BookViewer call, so it does not need the viewer instance;
                // other types get an empty string.
                return BookViewer.downloadIssueList();
            default:
                return "";
        }
    }

    public boolean isViewerOpen() {
        switch (contentType) {
            case MCMagazine:
                // False before the viewer exists and for any non-MCMagazine account.
                if (viewer != null) {
                    return viewer.isInitialized();
                }
                break;
        }
        return false;
    }

    /**
     * Stops the running content download (the progress dialog's suspend button and Back).
     */
    public void cancelDownloads() {
        if (viewer != null) {
            viewer.stopDownload();
        }
    }

    /**
     * Cancels the running in-content search started by searchInContent.
     */
    public void stopSearch() {
        if (viewer != null) {
            viewer.cancelTask();
        }
    }

    /**
     * Whether a search of an issue gave any hit; the shelf search keeps it as the issue's
     * has-strings flag.
     */
    public boolean findMatches(ArrayList<SearchResult> results) {
        return results != null && !results.isEmpty();
    }

    /**
     * Does nothing before the viewer exists. The same holds for resume(). Pause stops the content
     * download's progress and resume starts it again.
     */
    public void pause() {
        if (viewer != null) {
            // The same engine call as cancelDownloads.
            viewer.stopDownload();
        }
    }

    public void resume() {
        if (viewer != null) {
            viewer.resumeDownload();
        }
    }
}
