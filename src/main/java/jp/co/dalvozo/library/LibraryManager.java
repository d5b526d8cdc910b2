/*
 * Holds the viewer's per-content session as a static instance that create builds from a viewer
 * state and a content request, and answers feature flags, ids and paths by reading those two
 * objects on each call. Construction loads the shared ViewerPreferences and builds the PageInfo
 * book session under the base path. In read-only mode it first clears stored preferences and the
 * "Unspecified" content and annotation data. It then opens the annotation session. Most setters
 * forward to ViewerPreferences with saving switched off while read-only, so such changes live only
 * in memory. Cache calls go to an IssueCache that exists only once initCache has run.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.text.TextUtils;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.CompleteSink;
import jp.co.dalvozo.common.model.SimpleTextInfo;
import jp.co.dalvozo.common.model.content.ContentRequest;
import jp.co.dalvozo.common.model.content.MediaAsset;
import jp.co.dalvozo.common.model.content.ViewerState;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.library.cache2.IssueCache;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.IssueSettings;
import jp.co.dalvozo.library.document.StringMap;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.annotation.AnnotationSession;
import jp.co.dalvozo.annotation.AnnotationXml;
import jp.co.dalvozo.tweet.TweetApi;

/**
 * Final, and its constructor is private, so create is the only way to obtain an instance.
 */
public final class LibraryManager {
    private static final String TAG = "g";

    /**
     * Replaced on every create call and cleared nowhere in this class, so getInstance returns null
     * until the first create and the most recent instance afterwards.
     */
    private static LibraryManager instance = null;
    
    /**
     * Not synchronized, unlike create. Callers such as
     * ViewerPreferences.isCompositionEnabledForJapanese dereference the result and so depend on
     * create having already run.
     */
    public static LibraryManager getInstance() {
        return instance;
    }
    
    /**
     * Each call runs the full constructor again, including the read-only deletions and the
     * annotation session setup, before publishing the new object.
     */
    public static synchronized LibraryManager create(final Context context, final ViewerState viewerState, final ContentRequest config) {
        instance = new LibraryManager(context, viewerState, config);
        return instance;
    }

    /**
     * The platform's short, medium and long animation durations, read once from system resources
     * at construction.
     */
    public final int shortAnimDuration;
    public final int mediumAnimDuration;
    public final int longAnimDuration;
    
    private ViewerPreferences viewerPreferences = null;
    private IssueCache cacheManager = null;
    private PageInfo bookSession = null;
    /**
     * -1 marks the binding side as not yet read; getLayoutMode fills it lazily from the book
     * session.
     */
    private int cachedLayoutMode = -1;

    private ContentRequest config = null;
    private ViewerState viewerState = null;
    /**
     * Filled lazily by getBasePath and reused by resolvePath, so every resolved path shares the
     * same prefix.
     */
    private String basePath = null;
    /**
     * Exposed only through isFlagSet, which reports false while read-only whatever this holds.
     */
    private boolean overrideFlag = false;
    private boolean secondaryFlag = false;
    /**
     * Kept separately from getSearchUrl, which never reads this field.
     */
    private String customSearchUrl = null;

    /**
     * In read-only mode this resets all in-memory preferences and deletes the content and
     * annotation data stored under the "Unspecified" id. That is the same id getBookIdOrDefault
     * returns in that mode. The book session is then built, and an initial text mode other than -1
     * is applied.
     */
    private LibraryManager(final Context context, final ViewerState viewerState, final ContentRequest config) {
        shortAnimDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        longAnimDuration = context.getResources().getInteger(android.R.integer.config_longAnimTime);

        // Both fields must be assigned before anything below. isReadOnly, getLanguage,
        // getInitialTextMode and resolvePath all read them.
        this.viewerState = viewerState;
        this.config = config;

        // ビューア環境変数の読み込み
        viewerPreferences = ViewerPreferences.getInstance(context);

        // 立ち読み表示の場合
        if (isReadOnly()) {
            // 保存された設定の初期化
            viewerPreferences.resetAll();

            // コンテンツデータの削除
            ContentCacheManager.removeContentData(context,
                    "Unspecified");

            // アノテーションデータの削除
            AnnotationXml.deleteAnnotations(context,
                    "Unspecified");
        }

        // 書籍セッションの作成
        final String language = getLanguage();
        // The data folder is joined under the base path, so getBasePath runs here and caches its
        // value from the viewer state's book id and the config's book id.
        bookSession = new PageInfo(language, resolvePath(getDataFolder()), getDisplayMode());

        // 初期テキストモードが指定されている場合
        if (getInitialTextMode() != -1) {
            // テキストモードを設定
            setTextMode(getInitialTextMode());
        }

        // 日本語の場合
        if (TextUtils.isEmpty(language) || language.equals("ja")) {
            // 透明テキスト情報がある場合
            if (bookSession.hasAnyTable()) {
                // 透明テキスト有効、ルビ表示を設定
                final IssueSettings.ViewerSettings viewerSettings = new IssueSettings.ViewerSettings();
                viewerSettings.setEnabled(true);
                viewerSettings.setChangeableRubyVisibility(true);
                bookSession.setViewerSettings(viewerSettings);
            }
        }

        // 環境設定の有効化
        bookSession.setOption(true);

        // The annotation session reads and saves this content's annotations from now on.
        openAnnotationSession();
    }
    
    private String getDataFolder() {
        return config.getDataFolder();
    }

    private String getAppId() {
        return config.getAppId();
    }
    
    private String getAppSecret() {
        return config.getAppSecret();
    }

    /**
     * Read from the content request on each call; nothing here caches it.
     */
    public boolean isAuthenticated() {
        return config.isAuthenticated();
    }

    /**
     * Joins the app secret value onto the base path and asks the BitmapCache singleton for layout
     * data at that path. The result may be null.
     */
    public StringMap getBook() {
        final String secret = getAppSecret();
        final String path = resolvePath(secret);
        return BitmapCache.getInstance().loadLayoutData(path);
    }

    public boolean isBookAvailable() {
        final StringMap book = getBook();
        // A null result counts as unavailable, and so does a map with no entries.
        return book != null ? book.hasEntries() : false;
    }
    
    public boolean isLoggingEnabled() {
        return viewerState.isLoggingEnabled();
    }
    
    public boolean isAudioControllerEnabled() {
        return viewerState.isAudioControllerEnabled();
    }
    
    public boolean isAnnotationEnabled() {
        return viewerState.isAnnotationEnabled();
    }

    public boolean isCropEnabled() {
        // Reports the viewer state's share-text flag.
        return viewerState.isShareTextEnabled();
    }
    
    public boolean isSpeechEnabled() {
        // All three must hold: the viewer state allows speech, the session's options report
        // enabled, and hasAnyTable is true for the session.
        return viewerState.isSpeechEnabled()
            && getBookSession().getOptions().isEnabled()
            && getBookSession().hasAnyTable();
    }
    
    public boolean isTweetAvailable() {
        return viewerState.isTweetInfoValid();
    }

    public boolean isAdEnabled() {
        return viewerState.isAdInfoValid();
    }
    
    public boolean isTablet() {
        return viewerState.isTablet();
    }
    
    /**
     * This is not the exact negation of the constructor's Japanese check. It calls isEmpty
     * directly on the matched language, which is never null.
     */
    public boolean isNonJapanese() {
        return !viewerState.getLanguage().isEmpty()
                && !viewerState.getLanguage().equals("ja");
    }

    /**
     * Media note mode (quick view: the text regions' text in balloons) holds only where its button
     * is offered, a content in a matched language other than Japanese with the web view, and while
     * the setting is on.
     */
    public boolean isMediaNoteMode() {
        return isNonJapanese() && isWebViewEnabled() && viewerPreferences.isQuickViewEnabled();
    }

    public boolean isReadOnly() {
        // Re-read from the viewer state's busy flag on every call. Setters, isFlagSet and
        // getBookIdOrDefault therefore follow its current value rather than the value seen at
        // construction.
        return viewerState.isBusy();
    }
    
    public String getLanguage() {
        return viewerState.getLanguage();
    }
    
    public int getInitialTextMode() {
        return viewerState.getInitialTextMode();
    }
    
    public String getSearchUrl() {
        // With no search URL in the viewer state, this falls back to a built-in web search
        // template that carries a query placeholder token.
        return viewerState.getSearchUrl() != null ? viewerState.getSearchUrl() : "https://www.google.com/search?ie=UTF-8&q=@@(query)@@";
    }
    
    public String getTermsUrl() {
        return viewerState.getTermsUrl();
    }
    
    public SimpleTextInfo getShareText() {
        return viewerState.getShareText();
    }
    
    public CompleteSink getAdInfo() {
        return viewerState.getAdInfo();
    }

    public MediaAsset getBackgroundImage() {
        return viewerState.getBackgroundImage();
    }
    
    public String getUserAgent() {
        return viewerState.getUserAgent();
    }
    
    public boolean isWebViewEnabled() {
        return viewerState.isWebViewEnabled();
    }
    
    public String getBasePath() {
        // A null or empty cached value triggers the join again, so the path is fixed only once it
        // first comes out non-empty. Example: viewer-state id "lib" and book id "b1" give
        // FileUtils.joinPath("lib", "b1"), cached for all later calls.
        if (TextUtils.isEmpty(basePath)) {
            basePath = FileUtils.joinPath(viewerState.getBookId(), getBookId());
        }
        return basePath;
    }
    
    public boolean isFlagSet() {
        // False whenever read-only. Otherwise this is the last value given to setOverrideFlag,
        // false by default.
        return isReadOnly() ? false : overrideFlag;
    }

    public String getCustomSearchUrl() {
        return customSearchUrl;
    }

    public void setSpeechPlaybackRate(final float speechPlaybackRate) {
        if (viewerPreferences != null) {
            // Each ViewerPreferences forwarding call in this class passes !isReadOnly() as the
            // save flag. In read-only mode the value is applied in memory but not written to
            // SharedPreferences.
            viewerPreferences.setSpeechPlaybackRate(
                    speechPlaybackRate,
                    !isReadOnly());
        }
    }
    
    public void setFloatAlpha(final int floatAlpha) {
        if (viewerPreferences != null) {
            viewerPreferences.setFloatAlpha(
                    floatAlpha,
                    !isReadOnly());
        }
    }

    /**
     * Must run before downloadFile, unregisterListener, openIndex, cancelLoading, stopLoading and
     * enableRetry. Each of them silently does nothing while cacheManager is null.
     */
    public void initCache(final Context context) {
        // キャッシュの設定
        cacheManager = new IssueCache(context,
                getBookId(), getBasePath(), getServerConfig(), isDownloadEnabled());
    }

    public void setTweetMortweetId(final String tweetMortweetId) {
        if (viewerPreferences != null) {
            viewerPreferences.setTweetMortweetId(
                    tweetMortweetId,
                    !isReadOnly());
        }
    }
    
    /**
     * The path, size and listener are handed to IssueCache.requestFile. The same listener object
     * is what unregisterListener later removes.
     */
    public void downloadFile(final String path, final int size, final Callbacks.OnTextSelectedListener request) {
        if (cacheManager != null) {
            cacheManager.requestFile(path, size, request);
        }
    }
    
    public void unregisterListener(final Callbacks.OnTextSelectedListener request) {
        if (cacheManager != null) {
            cacheManager.removeListener(request);
        }
    }

    public void setTutorialStartUp(final boolean tutorialStartUp) {
        if (viewerPreferences != null) {
            viewerPreferences.setTutorialStartUp(
                    tutorialStartUp,
                    !isReadOnly());
        }
    }

    /**
     * Opens the cache with the app id, display mode and language plus the download and
     * local-language flags, all read from config at call time, and reports through the given
     * listener.
     */
    public void openIndex(final Callbacks.OnPageChangeListener request) {
        if (cacheManager != null) {
            cacheManager.open(
                    getAppId(),
                    getDisplayMode(),
                    getLanguage(),
                    isDownloadEnabled(),
                    isLocalLanguage(),
                    request);
        }
    }

    public int getBackgroundColor(Context context) {
        // The colour depends on the book type and is resolved by the viewer state against the
        // given context.
        return viewerState.resolveColor(context, getBookType());
    }

    public ViewerPreferences getViewerPreferences() {
        return viewerPreferences;
    }

    public void setAudioPlaybackRate(final float audioPlaybackRate) {
        if (viewerPreferences != null) {
            viewerPreferences.setAudioPlaybackRate(
                    audioPlaybackRate,
                    !isReadOnly());
        }
    }

    public void setFloatPosition(final int floatPosition) {
        if (viewerPreferences != null) {
            viewerPreferences.setFloatPosition(
                    floatPosition,
                    !isReadOnly());
        }
    }

    public void setTweetScreenName(final String tweetScreenName) {
        if (viewerPreferences != null) {
            viewerPreferences.setTweetScreenName(
                    tweetScreenName,
                    !isReadOnly());
        }
    }
    
    public void setTutorialEdit(boolean tutorialEdit) {
        if (viewerPreferences != null) {
            viewerPreferences.setTutorialEdit(
                tutorialEdit,
                !isReadOnly());
        }
    }

    public void resetComposition() {
        if (viewerPreferences != null) {
            // ViewerPreferences.resetComposition resets only direction, ruby and the two spacings.
            // Colour type and colours keep their values.
            viewerPreferences.resetComposition(
                    !isReadOnly());
        }
    }

    public void setTweetAvatarUrl(final String tweetAvatarUrl) {
        if (viewerPreferences != null) {
            viewerPreferences.setTweetAvatarUrl(
                    tweetAvatarUrl,
                    !isReadOnly());
        }
    }

    public void setTutorialTweet(final boolean tutorialTweet) {
        if (viewerPreferences != null) {
            viewerPreferences.setTutorialTweet(
                    tutorialTweet,
                    !isReadOnly());
        }
    }

    public void setCharSize(final int charSize) {
        if (viewerPreferences != null) {
            viewerPreferences.setCharSize(
                    charSize,
                    !isReadOnly());
        }
    }
    
    public void resetTweetInfo() {
        if (viewerPreferences != null) {
            // Clears the tweet id, screen name and avatar URL together.
            viewerPreferences.clearTweetInfo(
                    !isReadOnly());
        }
    }
    
    public String resolvePath(final String path) {
        // Places a relative path under getBasePath, which is computed on the first call that needs
        // it.
        return FileUtils.joinPath(getBasePath(), path);
    }

    public void setFontDownloadSettingsEnabled(final boolean fontDownloadSettingsEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setFontDownloadSettingsEnabled(
                    fontDownloadSettingsEnabled,
                    !isReadOnly());
        }
    }

    public void setCompositionDirection(final int compositionDirection) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionDirection(
                    compositionDirection,
                    !isReadOnly());
        }
    }

    /**
     * cancelLoading calls cancel, while stopLoading below calls suspend on the same cache.
     */
    public void cancelLoading() {
        if (cacheManager != null) {
            cacheManager.cancel();
        }
    }

    public void setCustomSearchUrl(final String searchUrl) {
        customSearchUrl = searchUrl;
    }

    public void setCompositionSettingsEnabled(final boolean compositionSettingsEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionSettingsEnabled(
                    compositionSettingsEnabled,
                    !isReadOnly());
        }
    }

    public void setCompositionLineSpacing(final int compositionLineSpacing) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionLineSpacing(
                    compositionLineSpacing, !isReadOnly());
        }
    }

    public void stopLoading() {
        if (cacheManager != null) {
            cacheManager.suspend();
        }
    }

    public void setCompositionRuby(final boolean compositionRuby) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionRuby(
                    compositionRuby,
                    !isReadOnly());
        }
    }

    public void setCompositionCharSpacing(final int compositionCharSpacing) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionCharSpacing(
                    compositionCharSpacing,
                    !isReadOnly());
        }
    }

    public void enableRetry() {
        if (cacheManager != null) {
            cacheManager.enableRetry();
        }
    }

    public void setTurningPageOnTapEnabled(final boolean turningPageOnTapEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setTurningPageOnTapEnabled(turningPageOnTapEnabled, !isReadOnly());
        }
    }

    public void setCompositionColorType(final int colorType) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionColorType(colorType, !isReadOnly());
        }
    }

    public void openAnnotationSession() {
        // With annotations disabled, no cache path is set and AnnotationSession keeps whatever
        // path it had.
        if (isAnnotationEnabled()) {
            // Read-only sessions use the "Unspecified" id, whose annotation data the constructor
            // deleted.
            AnnotationSession.setCachePath(getBookIdOrDefault());
        }
    }

    public void setDisplayTapArea(final boolean displayTapArea) {
        if (viewerPreferences != null) {
            viewerPreferences.setDisplayTapArea(
                    displayTapArea,
                    !isReadOnly());
        }
    }

    public void setCompositionCharColor(final int compositionCharColor) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionCharColor(
                    compositionCharColor,
                    !isReadOnly());
        }
    }

    public void configureTweet() {
        // Configured only when the viewer state reports valid tweet info; otherwise TweetApi is
        // not called.
        if (isTweetAvailable()) {
            TweetApi.configure(viewerState.getTweetInfo());
        }
    }

    public void setVerticalScrollEnabled(final boolean verticalScrollEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setVerticalScrollEnabled(
                    verticalScrollEnabled,
                    !isReadOnly());
        }
    }

    public void setCompositionBackColor(final int compositionBackColor) {
        if (viewerPreferences != null) {
            viewerPreferences.setCompositionBackColor(
                    compositionBackColor,
                    !isReadOnly());
        }
    }

    /**
     * Built once in the constructor and never replaced, so callers may hold on to it.
     */
    public PageInfo getBookSession() {
        return bookSession;
    }

    public void setSpeechHighlightEnabled(final boolean speechHighlightEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setSpeechHighlightEnabled(
                    speechHighlightEnabled,
                    !isReadOnly());
        }
    }

    public void setTextMode(final int textMode) {
        if (viewerPreferences != null) {
            viewerPreferences.setTextMode(
                    textMode,
                    !isReadOnly());
        }
    }

    public int getLayoutMode() {
        // -1 is the unset marker. If getBindingSide itself returns -1, the session is asked again
        // on the next call.
        if (cachedLayoutMode == -1) {
            cachedLayoutMode = bookSession.getBindingSide();
        }
        return cachedLayoutMode;
    }

    public void setAudioIsLooping(final boolean audioIsLooping) {
        if (viewerPreferences != null) {
            viewerPreferences.setAudioIsLooping(
                    audioIsLooping,
                    !isReadOnly());
        }
    }

    public void setSpeechSpeaker(final int speechSpeaker) {
        if (viewerPreferences != null) {
            viewerPreferences.setSpeechSpeaker(
                    speechSpeaker,
                    !isReadOnly());
        }
    }

    public boolean isVertical() {
        // Layout modes 2 and 3 count as vertical. Every other value, including -1, does not.
        switch (getLayoutMode()) {
        case 2:
        case 3:
            return true;
        default:
            return false;
        }
    }

    public void setTweetEnabled(final boolean tweetEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setTweetEnabled(
                    tweetEnabled,
                    !isReadOnly());
        }
    }
    
    public String getBookId() {
        return config.getBookId();
    }
    
    public void setQuickViewEnabled(final boolean quickViewEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setQuickViewEnabled(
                    quickViewEnabled,
                    !isReadOnly());
        }
    }
    
    public String getBookIdOrDefault() {
        // Read-only mode always answers the fixed "Unspecified" id, the same id whose data the
        // constructor deletes.
        return isReadOnly() ? "Unspecified" : config.getBookId();
    }
    
    public void setSpeechViewerAutoPlayEnabled(final boolean speechViewerAutoPlayEnabled) {
        if (viewerPreferences != null) {
            viewerPreferences.setSpeechViewerAutoPlayEnabled(
                    speechViewerAutoPlayEnabled,
                    !isReadOnly());
        }
    }
    
    /**
     * Also handed to IssueCache by initCache.
     */
    public ServerConfig getServerConfig() {
        return config.getServerConfig();
    }
    
    public void setOverrideFlag(boolean flag) {
        overrideFlag = flag;
    }

    /**
     * Read both by initCache and by openIndex, each time from config.
     */
    public boolean isDownloadEnabled() {
        return config.isDownloadEnabled();
    }

    public void setSecondaryFlag(boolean secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }
    
    public boolean isLocalLanguage() {
        return config.isLocalLanguage();
    }

    public int getBookType() {
        return config.getBookType();
    }

    public boolean isPaged() {
        // Only paging mode 1 counts as paged.
        return config.getPagingMode() == 1;
    }

    public int getDisplayMode() {
        return config.getDisplayMode();
    }
    
    public boolean isLandscape() {
        // Display mode 0 is treated as landscape. The mode is read from config on every call, not
        // cached.
        return config.getDisplayMode() == 0;
    }

    public String getTitle() {
        return config.getTitle();
    }
    
    public String getCoverPath() {
        return config.getCoverPath();
    }
    
    public String getDescription() {
        return config.getDescription();
    }
    
    public String getUserId() {
        return config.getUserId();
    }

    public String getPrimaryLanguage() {
        return config.getPrimaryLanguage();
    }
    
}
