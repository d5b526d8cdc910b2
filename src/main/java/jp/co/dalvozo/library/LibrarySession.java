/*
 * Holds one content's request state across a download: the viewer state built from the content
 * path, a ContentRequest and IssueCache created anew by each of the three start methods, and the
 * listeners and activity of the active mode. Each start method sets a mode of 0, 1 or 2 (read by
 * isDownloadMode, isViewerMode and isPreviewMode), clears the listeners that belong to the other
 * modes, and builds the cache from the new request. Any accessor that delegates to the request
 * therefore needs a start call first. Cache operations fall back to no-ops or default results
 * while no cache exists.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.content.Context;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.listener.ProgressListener;
import jp.co.dalvozo.common.listener.StatusListener;
import jp.co.dalvozo.common.model.CompleteSink;
import jp.co.dalvozo.common.model.IssueLink;
import jp.co.dalvozo.common.model.SimpleTextInfo;
import jp.co.dalvozo.common.model.content.ContentRequest;
import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.cache2.IssueCache;

public class LibrarySession
{
    private Activity activity;
    private int requestCode;
    private ProgressListener downloadListener;
    private Callbacks.OnIndexListener viewerListener;
    private StatusListener progressListener;

    /**
     * Null until a start method runs; the getters and setters that delegate to it dereference it.
     */
    private ContentRequest requestSettings = null;
    /**
     * Viewer state created once per session from the content path. It holds the toggles and share
     * data and supplies the base dir, language and book id.
     */
    private final ViewerState contentInfo;
    /**
     * Rebuilt by createManager on each start call; every cache operation checks it for null.
     */
    private IssueCache issueCache = null;
    /**
     * -1 until a start method runs, then 0, 1 or 2. The is*Mode checks read this field, while
     * getMode reads the request.
     */
    private int mode = -1;
    private final Context context;


    LibrarySession(Context context, String contentPath)
    {
        this.context = context;

        contentInfo = new ViewerState(contentPath);
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Mode 0 keeps an activity and request code for starting the viewer, plus a status listener;
     * the download and viewer listeners are cleared.
     */
    public void startSession(Activity activity, int requestCode, String issueName, ServerConfig credentials, boolean isPreview, StatusListener progressListener)
    {
        this.mode = 0;
        this.requestSettings = new ContentRequest(issueName, credentials, isPreview);
        this.activity = activity;
        this.requestCode = requestCode;
        this.progressListener = progressListener;
        clearDownloadListener();
        clearViewerListener();

        // ダウンロードマネージャの生成
        createManager();
    }

    void setMetadata(String title, String coverPath, String description, String userId, String primaryLanguage)
    {
        requestSettings.setMetadata(title, coverPath, description, userId, primaryLanguage);
    }

    public void requestDownload(String fileName, Callbacks.OnResourceListener downloadListener)
    {
        if (issueCache != null) {
            issueCache.fetchData(fileName, downloadListener);
        }
    }

    /**
     * Mode 1 keeps only a progress listener; the activity, request code, status listener and
     * viewer listener are all reset.
     */
    public void startSessionWithProgress(String issueName, ServerConfig credentials, boolean isPreview, ProgressListener progressListener)
    {
        this.mode = 1;
        this.requestSettings = new ContentRequest(issueName, credentials, isPreview);
        this.downloadListener = progressListener;
        resetActivity();
        clearViewerListener();

        // ダウンロードマネージャの生成
        createManager();
    }

    /**
     * Mode 2 always builds a non-preview request (false) and keeps only the index listener.
     */
    public void startViewerSession(String issueName, ServerConfig credentials, Callbacks.OnIndexListener indexListener)
    {
        this.mode = 2;
        this.requestSettings = new ContentRequest(issueName, credentials, false);
        this.viewerListener = indexListener;
        resetActivity();
        clearDownloadListener();

        // ダウンロードマネージャの生成
        createManager();
    }

    public void checkMimeType(Callbacks.OnSizeChangedListener callback)
    {
        if (issueCache != null) {
            issueCache.checkMimeType(callback);
        }
    }


    /**
     * Passes the file list name, status, getBookId, and the trial and uncensored flags to the
     * cache with the page callback; parseIndex passes the same values.
     */
    void openIndex(Callbacks.OnPageChangeListener callback)
    {
        if (issueCache != null) {
            issueCache.open(getFileName(), getStatus(), getBookId(), isTrial(), isUncensored(), callback);
        }
    }

    public void setAdInfo(CompleteSink adInfo)
    {
        this.contentInfo.setAdInfo(adInfo);
    }

    public void setTweetInfo(IssueLink tweetInfo)
    {
        this.contentInfo.setTweetInfo(tweetInfo);
    }

    public void setShareText(SimpleTextInfo shareText)
    {
        this.contentInfo.setShareText(shareText);
    }

    void setTrial(boolean isTrial)
    {
        this.requestSettings.setTrial(isTrial);
    }

    void setIssueName(String issueName)
    {
        this.requestSettings.setIssueName(issueName);
    }

    void setFontsReady(boolean fontsReady)
    {
        this.requestSettings.setFontsReady(fontsReady);
    }

    boolean isDownloadMode()
    {
        return (this.mode == 0);
    }

    void setFileName(String fileName)
    {
        this.requestSettings.setFileName(fileName);
    }

    public void setLoggingEnabled(boolean loggingEnabled)
    {
        this.contentInfo.setLoggingEnabled(loggingEnabled);
    }

    boolean isViewerMode()
    {
        return (this.mode == 1);
    }

    void setStringsName(String stringsName)
    {
        this.requestSettings.setStringsName(stringsName);
    }

    public void setSpeechEnabled(boolean speechEnabled)
    {
        this.contentInfo.setSpeechEnabled(speechEnabled);
    }

    boolean isPreviewMode()
    {
        return (this.mode == 2);
    }

    public Activity getActivity()
    {
        return this.activity;
    }

    public void setStatus(int status)
    {
        this.requestSettings.setStatus(status);
    }

    /**
     * Joins path under the content path, which is the base directory plus the current issue name.
     */
    public String resolvePath(String path)
    {
        return FileUtils.joinPath(getContentPath(), path);
    }

    public String resolveLanguage(String languages)
    {
        return this.contentInfo.resolveLanguage(languages);
    }

    public void setAudioControllerEnabled(boolean enabled)
    {
        this.contentInfo.setAudioControllerEnabled(enabled);
    }

    public int getRequestCode()
    {
        return this.requestCode;
    }

    public void setAnnotationEnabled(boolean annotationEnabled)
    {
        this.contentInfo.setAnnotationEnabled(annotationEnabled);
    }

    /**
     * False without a cache, which makes downloadAllIssueFiles count every source as done without
     * fetching it.
     */
    public boolean isFileAvailable(String fileName)
    {
        if (issueCache != null) {
            return issueCache.containsFile(fileName);
        }

        return false;
    }

    StatusListener getProgressListener()
    {
        return this.progressListener;
    }

    ProgressListener getDownloadListener()
    {
        return this.downloadListener;
    }

    Callbacks.OnIndexListener getViewerListener()
    {
        return this.viewerListener;
    }

    ContentRequest getSettings()
    {
        return this.requestSettings;
    }

    public boolean isTrial()
    {
        return this.requestSettings.isTrial();
    }

    boolean isUncensored()
    {
        return this.requestSettings.isUncensored();
    }

    public String getIssueName()
    {
        return this.requestSettings.getIssueName();
    }

    public ServerConfig getCredentials()
    {
        return this.requestSettings.getCredentials();
    }

    /**
     * Returns the request's mode, not the mode field that the start methods set.
     */
    int getMode()
    {
        return this.requestSettings.getMode();
    }

    public int getStatus()
    {
        return this.requestSettings.getStatus();
    }

    public String getIssueId()
    {
        return this.requestSettings.getIssueId();
    }

    /**
     * Depends on the current issue name, so it changes after setIssueName; createManager reads it
     * when the cache is built.
     */
    private String getContentPath()
    {
        return FileUtils.joinPath(contentInfo.getBookId(), requestSettings.getIssueName());
    }

    String getFileName()
    {
        return this.requestSettings.getFileName();
    }

    public String getStringsName()
    {
        return this.requestSettings.getStringsName();
    }

    ViewerState getContentInfo()
    {
        return this.contentInfo;
    }

    public String getBaseDir()
    {
        return this.contentInfo.getBookId();
    }

    /**
     * Returns contentInfo.getLanguage(), not contentInfo.getBookId(), which getBaseDir returns.
     */
    public String getBookId()
    {
        return this.contentInfo.getLanguage();
    }

    /**
     * Returns -20223 when no cache exists; startFileFetch treats any non-zero result as a failure.
     */
    int parseIndex()
    {
        if (issueCache != null) {
            return issueCache.parseIndex(getFileName(), getStatus(), getBookId(), isTrial(), isUncensored());
        }

        return -20223;
    }

    void cancelDownload()
    {
        if (issueCache != null) {
            issueCache.suspend();
        }
    }

    private void clearDownloadListener()
    {
        downloadListener = null;
    }

    private void clearViewerListener()
    {
        viewerListener = null;
    }

    /**
     * Has to follow the request assignment, since it reads the issue name, content path,
     * credentials and trial flag from the request.
     */
    private void createManager()
    {
        issueCache = new IssueCache(context, getIssueName(), getContentPath(), getCredentials(), isTrial());
    }

    /**
     * Clears the mode 0 fields, so a non-download session keeps no activity, request code or
     * status listener.
     */
    private void resetActivity()
    {
        activity = null;
        requestCode = 0;
        progressListener = null;
    }
}
