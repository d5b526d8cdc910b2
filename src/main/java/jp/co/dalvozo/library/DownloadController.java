/*
 * Drives one content download as a chain of handler messages. Each step requests one resource
 * through the session's IssueCache, and its listener either posts the next step's message or
 * reports an error code through notifyError. The order is the checkMimeType step, issue list,
 * metadata, file list, index, package settings, image sources, strings, viewer settings, and
 * finally opening a viewer activity; viewer mode instead ends at the index step and hands progress
 * to the download listener. The session, the cancelled flag and the counters below are shared
 * across steps. The chain reads request settings that only a LibrarySession start method creates,
 * and a cancel drops every later step.
 */
package jp.co.dalvozo.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model.CompleteSink;
import jp.co.dalvozo.common.model.IssueLink;
import jp.co.dalvozo.common.model.SimpleTextInfo;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.HandlerUtils;
import jp.co.dalvozo.common.support.NetworkUtils;
import jp.co.dalvozo.common.task.TextSearchTask;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.library.cache.PageCacheLoader;
import jp.co.dalvozo.library.database.ContentSetting;
import jp.co.dalvozo.library.cache2.ContentLoader;
import jp.co.dalvozo.library.document.IssueMetadata;
import jp.co.dalvozo.library.document.IssueSettings;
import jp.co.dalvozo.library.document.PageSettings;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.annotation.AnnotationXml;

/**
 * Subclasses drive a download through the protected beginDownload, initSession, pauseDownload and
 * abortDownload. The public methods report progress, delete cached content and set session flags.
 */
public abstract class DownloadController
{
    private static final String TAG = "e";

    /**
     * Created by initSession and null before it; most public methods guard this with
     * isInitialized.
     */
    protected LibrarySession session;
    private boolean initialized = false;
    /**
     * Set by abortDownload and cleared by beginDownload, pauseDownload and resumeDownload. While
     * it is set, MessageHandler drops every message, so pending steps never run.
     */
    private boolean cancelled = false;
    private Dialog progressDialog = null;
    private Handler handler = new MessageHandler(this);
    /**
     * issueCount is the number of image sources in the loaded issue settings, and completedCount
     * is how many were fetched or skipped; downloadAllIssueFiles moves on only when the two are
     * equal.
     */
    private int issueCount = 0;
    private int completedCount = 0;
    /**
     * Filled by loadIssueSettings and read by downloadViewerSettings, so that step has to follow
     * the settings load.
     */
    private MeCLTables tables = null;
    /**
     * The number of viewer-setting fetches expected: five setting files plus the font, lowered to
     * five when no font is named. loadedCount counts finished fetches, and hasFont records whether
     * a font was requested.
     */
    private int fontCount = 6;
    private int loadedCount = 0;
    private boolean hasFont = true;
    /**
     * Copied from the loaded issue settings' TTS flag; openViewer picks the speech viewer only
     * while this is false.
     */
    private boolean speechOffered = false;
    private int retryCount = 0;
    private int errorCount = 0;
    private LinkedHashMap<String, IssueSettings.ImageSources.ImageSource> issues;
    /**
     * cancelTask cancels this with interruption when it is set.
     */
    protected TextSearchTask downloadTask;


    /**
     * Holds its controller weakly, so queued or delayed messages don't keep a discarded controller
     * alive. Each what code maps to one step method.
     */
    private static class MessageHandler extends Handler
    {
        private WeakReference<DownloadController> owner;


        /**
         * コンストラクタ
         *
         * @param owner 所有者
         */
        MessageHandler(DownloadController owner)
        {
            super();

            this.owner = new WeakReference<DownloadController>(owner);
        }


        /**
         * ハンドルメッセージ
         *
         * @param message メッセージ
         */
        @Override
        public void handleMessage(Message message)
        {
            DownloadController owner = this.owner.get();
            if (owner == null) {
                return;
            }

            // A collected owner or a cancelled download ends the chain here: the step doesn't run,
            // so it posts no later message either.
            if (owner.cancelled) {
                return;
            }

            // Codes 10021, 10031, 10042 and 10051 carry the fetched file's path in obj. Code 10
            // opens the viewer and 11 does nothing.
            switch (message.what) {
                case 10:
                    owner.openViewer();
                    break;
                case 11:
                    owner.onIdle();
                    break;
                case 10010:
                    owner.startIssueDownload();
                    break;
                case 10020:
                    owner.downloadIssueList();
                    break;
                case 10021:
                    owner.handleIssueInfo((String)message.obj);
                    break;
                case 10030:
                    owner.downloadMetadata();
                    break;
                case 10031:
                    owner.handleDetailData((String)message.obj);
                    break;
                case 10040:
                    owner.downloadFileList();
                    break;
                case 10041:
                    owner.downloadFileListJson();
                    break;
                case 10042:
                    owner.startFileFetch((String)message.obj);
                    break;
                case 10050:
                    owner.downloadFileAsset();
                    break;
                case 10051:
                    owner.loadIssueSettings((String)message.obj);
                    break;
                case 10060:
                    owner.downloadAllIssueFiles();
                    break;
                case 10070:
                    owner.downloadStylesheet();
                    break;
                case 10080:
                    owner.downloadViewerSettings();
                    break;
            }
        }
    }


    /**
     * タスク実行開始
     *
     * @param activity アクティビティ
     * @return エラーコード
     */
    protected int beginDownload(Activity activity)
    {
        cancelled = false;
        showProgressDialog(activity);

        return 0;
    }


    /**
     * セッション初期化
     *
     * @param context コンテキスト
     * @param issueId 書籍ID
     * @return エラーコード
     */
    protected int initSession(Context context, String issueId)
    {
        if (context == null || TextUtils.isEmpty(issueId)) {
            return -20101;
        }

        session = new LibrarySession(context, issueId);

        FileUtils.createDirectory(issueId);

        initialized = true;

        return 0;
    }


    /**
     * ダウンロード進捗取得
     *
     * @param contentId 書籍ID
     * @return 進捗状況(%)
     */
    public int getDownloadProgress(String contentId)
    {
        if (!isInitialized()) {
            return -1;
        }

        if (TextUtils.isEmpty(contentId)) {
            return -1;
        }

        ContentSetting record = PageCacheLoader.getContentSettingsOf(session.getContext(), contentId);
        // A zero maximum means nothing is counted yet; returning 0 here avoids dividing by zero.
        if (record.getFileCountMax().intValue() == 0) {
            return 0;
        }

        int percentage = (record.getFileCountProgress().intValue() * 100) / record.getFileCountMax().intValue();

        return percentage;
    }


    /**
     * 書籍削除
     *
     * @param contentId 書籍ID
     * @param deletes 関連データ削除フラグ
     * @return エラーコード
     */
    public int deleteIssue(String contentId, boolean deletes)
    {
        if (!isInitialized()) {
            return -20102;
        }

        if (TextUtils.isEmpty(contentId)) {
            return -20101;
        }

        if (deletes) {
            PageCacheLoader.removeContent(session.getContext(), contentId);
            AnnotationXml.deleteAnnotations(session.getContext(), contentId);
        } else {
            PageCacheLoader.clearContent(session.getContext(), contentId);
        }

        FileUtils.deleteFile(getWorkDir(), contentId);

        return 0;
    }


    /**
     * ダウンロード進捗停止
     */
    protected void abortDownload()
    {
        cancelled = true;

        dismissProgress();

        if (session != null) {
            if (session.getProgressListener() != null) {
                session.getProgressListener().onStatusChanged(-10000);
            }

            if (session.getDownloadListener() != null) {
                session.getDownloadListener().onProgress(-10000);
            }
        }
    }


    /**
     * ダウンロード処理再実行
     *
     * @return エラーコード
     */
    protected int pauseDownload()
    {
        cancelled = false;

        HandlerUtils.sendEmptyMessage(handler, 10010);

        return 0;
    }


    /**
     * ダウンロード進捗再開
     *
     * @return エラーコード
     */
    public int resumeDownload()
    {
        cancelled = false;

        HandlerUtils.sendEmptyMessage(handler, 10010);

        return 0;
    }


    /**
     * 処理中断通知
     *
     * @param code コード
     */
    protected void notifyError(int code)
    {
        // 通信待機ダイアログ停止
        dismissProgress();

        // 進捗状況通知
        if (session.getProgressListener() != null) {
            session.getProgressListener().onStatusChanged(code);
        }

        // ダウンロード進捗通知
        if (session.getDownloadListener() != null) {
            session.getDownloadListener().onProgress(code);
        }

        // インデックス作成通知
        if (session.getViewerListener() != null) {
            session.getViewerListener().onIndexChanged(code);
        }
    }

    /**
     * 広告情報を設定する
     */
    public void notifyAdInfo(int displayTime, int width, int height, String url){
        // Wraps the values in a CompleteSink and stores it in the session's viewer state, which
        // openViewer sends to the viewer as a copy. Without a session the values are dropped.
        forwardAdInfo(new CompleteSink(displayTime, width, height, url));
    }

    /**
     * ツイート情報を設定する
     */
    public void notifyTweetInfo(String issueId, String scheme, String authority){
        // Stored in the viewer state the same way as the ad info, and sent with it when the viewer
        // opens.
        forwardTweetInfo(new IssueLink(issueId, scheme, authority));
    }

    /**
     * The text that the crop shares with its image; dropped when there is no session.
     */
    public void notifyText(String text){
        if (session != null) {
            session.setShareText(new SimpleTextInfo(text));
        }
    }

    /**
     * 全書籍削除
     *
     * @param removeXmls 関連データ削除フラグ
     * @return エラーコード
     */
    public int purgeLibrary(boolean removeXmls)
    {
        if (!isInitialized()) {
            return -20102;
        }

        if (removeXmls) {
            PageCacheLoader.clearAllTables(session.getContext());
            AnnotationXml.clearAll(session.getContext());
        } else {
            PageCacheLoader.clearCacheData(session.getContext());
        }

        FileUtils.deleteRecursively(new File(getWorkDir()));

        return 0;
    }


    /**
     * ビューア表示
     */
    private void openViewer()
    {
        // 通信待機ダイアログ停止し、ビューア表示
        dismissProgress();

        // 進捗状況通知
        if (session.getProgressListener() != null) {
            session.getProgressListener().onStatusChanged(1);
        }

        Intent intent;

        // ビューア起動
        // A read-aloud content (the catalog's Tts flag, the speech switch) whose MeCL text and
        // fonts are ready opens in the speech viewer when its own speech settings aren't enabled,
        // as the page viewer offers speech only where they are (LibraryManager.isSpeechEnabled).
        // Every other content opens in the page viewer.
        if (session.getContentInfo().isSpeechEnabled() && session.getSettings().isAuthenticated() && !speechOffered) {
            intent = new Intent(session.getContext(), SpeechActivity.class);
        } else {
            intent = new Intent(session.getContext(), MrswActivityMain.class);
        }
        // The viewer receives the issue name, the request settings and a copy of the viewer state;
        // the copy is taken before reset runs on the session's state.
        intent.putExtra("CONTENT_ID", session.getIssueName());
        intent.putExtra("DATASET_CONTENT", session.getSettings());
        intent.putExtra("DATASET_VIEWER", session.getContentInfo().copy());
        session.getActivity().startActivityForResult(intent, session.getRequestCode());

        session.getContentInfo().reset();
    }


    /**
     * 待機処理
     */
    private void onIdle()
    {
    }


    /**
     * ファイル取得要求を送信する
     *
     * @param type ファイル名
     * @param listener リスナ
     */
    private void forwardFile(String type, Callbacks.OnResourceListener listener)
    {
        if (session != null) {
            session.requestDownload(type, listener);
        }
    }


    /**
     * 広告情報を設定する
     *
     * @param adInfo 広告情報
     */
    private void forwardAdInfo(CompleteSink adInfo)
    {
        if (session != null) {
            session.setAdInfo(adInfo);
        }
    }


    /**
     * ツイート情報を設定する
     *
     * @param tweetInfo ツイート情報
     */
    private void forwardTweetInfo(IssueLink tweetInfo)
    {
        if (session != null) {
            session.setTweetInfo(tweetInfo);
        }
    }


    /**
     * キャッシュディレクトリを返す
     *
     * @return String 書籍IDディレクトリ
     */
    protected String getWorkDir()
    {
        return session.getBaseDir();
    }


    /**
     * モーダル進捗ダイアログを開く
     *
     * @param activity アクティビティ
     */
    private void showProgressDialog(Activity activity)
    {
        this.progressDialog = new Dialog(activity);

        Window w = this.progressDialog.getWindow();
        if (w != null) {
            // requestFeature has to come before setContentView; Android rejects feature requests
            // once content has been set.
            w.requestFeature(Window.FEATURE_NO_TITLE);
            w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.progressDialog.setContentView(R.layout.mrsw_dialog_common_progress);
        this.progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The first step is posted after the platform's short animation time once the
                // dialog is visible, so the chain starts only after the dialog appears.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        HandlerUtils.sendEmptyMessage(handler, 10010);
                    }
                }, session.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        });
        this.progressDialog.setCancelable(true);
        // Backing out of the dialog aborts the download.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                abortDownload();
            }
        });
        this.progressDialog.show();
    }


    /**
     * モーダル進捗ダイアログを閉じる
     */
    private void dismissProgress()
    {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }


    /**
     * 利用可能ファイル種別を確認する
     */
    private boolean selectIssueFile(ArrayList<String> files)
    {
        boolean hasNext = true;
        boolean isUncensored = false;
        StringBuilder fileName = new StringBuilder();

        fileName.append("issue");

        // 制限付き／制限なし（無修正）ファイルの選択
        if (session.isTrial()) {
            fileName.append("_").append("trial");
            if (files.contains("issue_trial_uncensored.xml")) {
                isUncensored = true;
                fileName.append("_").append("uncensored");
            } else {
                if (!files.contains("issue_trial.xml")) {
                    hasNext = false;
                }
            }
        } else {
            if (files.contains("issue_uncensored.xml")) {
                isUncensored = true;
                fileName.append("_").append("uncensored");
            } else {
                if (!files.contains("issue.xml")) {
                    hasNext = false;
                }
            }
        }

        fileName.append(".xml");
        session.setIssueName(fileName.toString());
        session.setTrial(isUncensored);

        return hasNext;
    }


    /**
     * ビューア設定データファイル種別を確認する
     */
    private boolean prepareFileList(boolean isInvalid)
    {
        String contentId = session.getBookId();

        StringBuilder forwardText = new StringBuilder();
        StringBuilder forwardXml = new StringBuilder();

        forwardText.append("filelist");
        forwardXml.append("strings");

        if (TextUtils.isEmpty(contentId)) {
            // FileListファイルの選択
            if (session.isTrial()) {
                forwardText.append("_").append("trial");
                if (session.isUncensored()) {
                    forwardText.append("_").append("uncensored");
                }
            } else {
                if (session.isUncensored()) {
                    forwardText.append("_").append("uncensored");
                }
            }

            forwardText.append(".txt");
        } else {
            forwardText.append("_").append(contentId).append(".txt");
            forwardXml.append("_").append(contentId);
        }

        forwardXml.append(".xml");

        if (isInvalid) {
            session.setFileName(forwardText.toString());
        }
        session.setStringsName(forwardXml.toString());

        return true;
    }


    /**
     * 画像ソース情報を読み込む
     */
    private void loadIssueSettings(String fileName) {
        IssueSettings settings = ContentLoader.loadPackageInfo(session.getBookId(), fileName, session.getStatus());
        if (settings == null) {
            notifyError(-20103);
            return;
        }

        // MeCLテーブルを取得
        tables = settings.getReading().getSettings().toMeclTables();
        speechOffered = settings.getTtsSettings().isEnabled();

        // 画像情報を読み込む
        issueCount = 0;
        completedCount = 0;
        issues = settings.getImages().getSources();
        issueCount = issues.size();

        // リソース情報の設定
        if (issueCount > 0) {
            HandlerUtils.sendEmptyMessage(handler, 10060);
        } else {
            HandlerUtils.sendEmptyMessage(handler, 10070);
        }
    }


    /**
     * ページ開始要求を送信する
     */
    private void startIssueDownload()
    {
        Callbacks.OnSizeChangedListener listener = new Callbacks.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height)
            {
                if (width == 0) {
                    if (session != null) {
                        session.setStatus(height);
                    }

                    HandlerUtils.sendEmptyMessage(handler, 10020);
                } else {
                    notifyError(width);
                }
            }
        };

        if (session != null) {
            session.checkMimeType(listener);
        }
    }


    /**
     * 書籍リスト取得要求を送信する
     */
    private void downloadIssueList()
    {
        // 書籍リスト取得リスナ
        Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int type, String body)
            {
                if (FileUtils.exists(body)) {
                    HandlerUtils.sendMessage(handler, 10021, body);
                } else {
                    notifyError(type);
                }
            }
        };

        forwardFile("issuelist", listener);
    }


    /**
     * メタデータ要求を送信する
     */
    private void downloadMetadata()
    {
        // メタデータ取得リスナ
        Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int type, String body)
            {
                if (FileUtils.exists(body)) {
                    HandlerUtils.sendMessage(handler, 10031, body);
                } else {
                    notifyError(type);
                }
            }
        };

        forwardFile("metadata.xml", listener);
    }


    /**
     * ページ情報を読み込む
     */
    private void handleIssueInfo(String fileName)
    {
        PageSettings xml = ContentLoader.loadManifestList(fileName, session.getStatus());

        boolean pageEmpty = true;
        String pageName = xml.getId();
        String widget = (TextUtils.isEmpty(pageName) || xml.getImages().isEmpty()) ? null : pageName;
        if (widget != null) {
            if ((session.getMode() == 1)) {
                String issueId = session.getIssueName();

                // Offline, the list is accepted without checking the cache. Online, it must
                // verify, and on success it is stored again. This is the issue's licence gate: a
                // content's list is first stored by an offline open, and no other path stores one.
                pageEmpty = (NetworkUtils.isOffline(session.getContext())) ? false : !ContentCacheManager.matchesHash(session.getContext(), issueId, "issuelist", pageName);

                if (!pageEmpty) {
                    ContentCacheManager.insertCacheFile(session.getContext(), issueId, "issuelist", pageName);
                }
            } else {
                pageEmpty = false;
            }
        }

        if (pageEmpty) {
            notifyError(-20103);
            return;
        }

        boolean hasIssue = selectIssueFile(xml.getImages());
        if (hasIssue) {
            HandlerUtils.sendEmptyMessage(handler, 10030);
        } else {
            notifyError(-10003);
        }
    }


    /**
     * 詳細情報を読み込む
     */
    private void handleDetailData(String fileName)
    {
        IssueMetadata xml = ContentLoader.loadMetadata(fileName, session.getStatus());
        if (xml == null) {
            notifyError(-20103);
            return;
        }

        String tmpName = session.resolveLanguage(xml.getLanguages());
        if (TextUtils.isEmpty(tmpName)) {
            session.setMetadata(xml.getTitle().getName(), xml.getCover().getSrc(), xml.getDescription().getDetails(), xml.getUserId(), xml.getPrimaryLanguage());
        } else {
            session.setMetadata(xml.getTitleEntry(tmpName).getName(), xml.getCover().getSrc(), xml.getDescriptionEntry(tmpName).getDetails(), xml.getUserId(), xml.getPrimaryLanguage());
        }

        // ビューア設定ファイルリストダウンロード指示
        HandlerUtils.sendEmptyMessage(handler, 10040);
    }


    /**
     * ファイルリスト要求を送信する
     */
    private void downloadFileList()
    {
        // ファイルリスト取得リスナ
        Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int type, String body)
            {
                boolean isInvalid = true;
                if (type != -20221 && FileUtils.exists(body)) {
                    session.setFileName("filelist.json");
                    isInvalid = false;
                }
                if (prepareFileList(isInvalid)) {
                    HandlerUtils.sendEmptyMessage(handler, 10041);
                }
            }
        };

        forwardFile("filelist.json", listener);
    }


    /**
     * ファイルリスト展開要求を送信する
     */
    private void downloadFileListJson()
    {
        // ファイルリスト展開取得リスナ
        Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int type, String body)
            {
                if (type != -20221 && FileUtils.exists(body)) {
                    HandlerUtils.sendMessage(handler, 10042, body);
                } else {
                    notifyError(type);
                }
            }
        };

        forwardFile(session.getFileName(), listener);
    }


    /**
     * 取得開始要求を送信する
     *
     * @param fileName ファイル名
     */
    private void startFileFetch(String fileName)
    {
        if (session.isViewerMode()) {
            session.openIndex(new Callbacks.OnPageChangeListener() {
                // Last percent from onPageScrolled, sent as the first argument of onResult when a
                // page is selected.
                private int position = 0;

                @Override
                public void onPageSelected(int page) {
                    if (session.getDownloadListener() != null) {
                        session.getDownloadListener().onResult(position, page, null);
                    }
                }

                @Override
                public void onPageScrolled(int percent) {
                    position = percent;
                }

                @Override
                public void onPageReleased(int percent) {
                    if (session.getDownloadListener() != null) {
                        session.getDownloadListener().onProgress(percent);
                    }
                }
            });
        } else if ((session.isPreviewMode() || session.isDownloadMode()) && session.parseIndex() == 0) {
            HandlerUtils.sendEmptyMessage(handler, 10050);
        } else {
            notifyError(-20103);
        }
    }


    /**
     * ビューア設定データ取得要求を送信する
     */
    private void downloadFileAsset()
    {
        Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int type, String body)
            {
                if (FileUtils.exists(body)) {
                    HandlerUtils.sendMessage(handler, 10051, body);
                } else {
                    notifyError(type);
                }
            }
        };

        forwardFile(session.getIssueId(), listener);
    }

    /**
     * 画像ソース情報をダウンロードする
     */
    private void downloadAllIssueFiles()
    {
        Callbacks.OnResourceListener issueLister;

        for (IssueSettings.ImageSources.ImageSource source : issues.values()) {
            if (session.isFileAvailable(source.getSrc())) {
                issueLister = new Callbacks.OnResourceListener() {
                    @Override
                    public void onResourceLoaded(int type, String body) {
                        if (FileUtils.exists(body)) {
                            ++completedCount;
                            if (completedCount == issueCount) {
                                HandlerUtils.sendEmptyMessage(handler, 10070);
                            }
                        } else {
                            notifyError(type);
                        }
                    }
                };

                forwardFile(source.getSrc(), issueLister);
            } else {
                ++completedCount;
                if (completedCount == issueCount) {
                    HandlerUtils.sendEmptyMessage(handler, 10070);
                }
            }
        }
    }


    /***
     * 文字列リソースを読み込む
     */
    private void downloadStylesheet()
    {
        Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
            @Override
            public void onResourceLoaded(int type, String body)
            {
                if (FileUtils.exists(body)) {
                    if (session.isDownloadMode()) {
                        HandlerUtils.sendEmptyMessage(handler, 10080);
                    } else if (session.isPreviewMode()) {
                        session.getViewerListener().onIndexChanged(type);
                    }
                } else {
                    if (type != -20221 && type != 0) {
                        notifyError(type);
                        return;
                    }
                    HandlerUtils.sendEmptyMessage(handler, 10);
                }
            }
        };

        forwardFile(session.getStringsName(), listener);
    }


    /***
     * ビューア設定ファイル群を読み込む
     */
    private void downloadViewerSettings()
    {
        if (!TextUtils.isEmpty(tables.getViewerSetting())) {
            // Reset on each run. fontCount is final before any setting file is requested, because
            // the font is either fetched first or, when unnamed, removed from the count. With no
            // font, five successes then complete with setFontsReady(false).
            fontCount = 6;
            loadedCount = 0;
            hasFont = true;

            Callbacks.OnResourceListener listener = new Callbacks.OnResourceListener() {
                @Override
                public void onResourceLoaded(int type, String body) {
                    if (FileUtils.exists(body)) {
                        ++loadedCount;
                        if (loadedCount != fontCount) {
                            return;
                        }

                        // Only the success path stores hasFont, through setFontsReady.
                        session.setFontsReady(hasFont);
                    } else {
                        String matchToken = session.resolvePath(tables.getFont());
                        if (matchToken.equals(body)) {
                            ++loadedCount;
                            if (loadedCount != fontCount) {
                                return;
                            }
                        } else {
                            notifyError(type);
                            return;
                        }
                    }

                    HandlerUtils.sendEmptyMessage(handler, 10);
                }
            };

            if (!TextUtils.isEmpty(tables.getFont())) {
                forwardFile(tables.getFont(), listener);
            } else {
                --fontCount;
                hasFont = false;
            }

            forwardFile(tables.getViewerSetting(), listener);
            forwardFile(tables.getFormSetting(), listener);
            forwardFile(tables.getCompSetting(), listener);
            forwardFile(tables.getParagStyle(), listener);
            forwardFile(tables.getCharStyle(), listener);
        } else {
            HandlerUtils.sendEmptyMessage(handler, 10);
        }
    }

    /**
     * These four setters write to the session's viewer state and do nothing before initSession.
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
        if (session != null) {
            session.setLoggingEnabled(loggingEnabled);
        }
    }

    public void setAudioControllerEnabled(boolean enabled) {
        if(session != null) {
            session.setAudioControllerEnabled(enabled);
        }
    }

    public void setSpeechEnabled(boolean speechEnabled) {
        if(session != null) {
            session.setSpeechEnabled(speechEnabled);
        }
    }

    public void setAnnotationEnabled(boolean annotationEnabled) {
        if(session != null) {
            session.setAnnotationEnabled(annotationEnabled);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Pairs a result code with bytes. It gives -20102 before initSession, -20101 for an empty
     * path, and -10000 when PageCacheLoader.exportLogCsv returns an empty string. Otherwise it
     * gives 0 and that string's bytes in the platform default charset.
     */
    public Pair<Integer, byte[]> getFileBytes(String filePath) {
        if (!isInitialized()) {
            return Pair.create(-20102, null);
        }

        if (TextUtils.isEmpty(filePath)) {
            return Pair.create(-20101, null);
        }

        String workDir = PageCacheLoader.exportLogCsv(session.getContext(), filePath);
        if (TextUtils.isEmpty(workDir)) {
            return Pair.create(-10000, null);
        }

        return Pair.create(0, workDir.getBytes());
    }

    /**
     * Ignores an empty path; otherwise clears logs for the path through PageCacheLoader. It has no
     * initialization check, so it needs a session.
     */
    public void removeIssueCache(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        PageCacheLoader.clearLogs(session.getContext(), filePath);
    }

    /**
     * Asks the session's IssueCache to suspend before aborting, so the cache is stopped as well as
     * the queued steps. Does nothing before initSession.
     */
    public void stopDownload()
    {
        if (!isInitialized()) {
            return;
        }

        // 処理の強制中断
        session.cancelDownload();

        abortDownload();
    }

    /**
     * タスク実行中止
     */
    public void cancelTask()
    {
        if (!isInitialized()) {
            return;
        }

        // ダウンロード進捗タスク解除
        if (downloadTask != null) {
            if (!downloadTask.isCancelled()) {
                downloadTask.cancel(true);
            }
        }

        abortDownload();
    }

    /**
     * キャッシュキー読み込み
     * @return キー一覧
     */
    public ArrayList<String> listIssues()
    {
        return PageCacheLoader.getLoadingContentIds(session.getContext());
    }
}
