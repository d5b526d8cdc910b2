/*
 * Manages one downloadable font made of five files (chk, dat, tmh, tmv, pit) stored under a
 * per-font directory. executeDownload either starts a parallel download for each missing file or
 * reports an existing or absent file at once, all through one shared callback. That callback
 * counts completions. At five, it checks the files against the .chk listing, registers the font
 * with MeCL on success and tells the listener. The download directory must be set before the
 * file-name setters, because each setter joins it into a path at once.
 */
package jp.co.dalvozo.mecl.font;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalvozo.common.Callbacks;
import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.common.task.FileDownloadTask;
import jp.co.dalvozo.common.task.HttpUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.cache2.BitmapCache;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

/**
 * フォントコンポーネント
 */
public class MrswFontComponents {
  private static final String TAG = "MrswFontComponents";

  /**
   * Holds the name, type, number and the joined component paths that go to MeCL after
   * verification; its path getters also drive executeDownload and verifyDownloadedFiles.
   */
  private final MrswMeCLSupporter.DownloadFontComponents downloadFontComponents;
  private final MrswFontManager.DownloadListener listener;

  /**
   * MD5 of the font name, set by setName; the manager uses it both as the directory name and as
   * the base of every component file name.
   */
  private String hashName;
  private String chkFileName;
  private String datFileName;
  private String tmhFileName;
  private String tmvFileName;
  private String pitFileName;
  private String downloadFontPath;

  /**
   * Set to 0 by refresh and to 1 when any download task starts; isProcessing counts 1 and 2 as
   * busy.
   */
  private int status;
  private int downloadedCount;
  /**
   * Starts at 1 and is left untouched by refresh, so the retry budget lasts across refreshes.
   */
  private int retryCount;

  public MrswFontComponents(MrswFontManager.DownloadListener listener) {
    refresh();
    resetRetryCount();
    downloadFontComponents = new MrswMeCLSupporter.DownloadFontComponents();
    this.listener = listener;
  }

  public void setName(String name) {
    downloadFontComponents.setName(name);
    hashName = StringUtils.md5(name);
  }

  public String getName() {
    return downloadFontComponents.getName();
  }

  public String getHashName() {
    return hashName;
  }

  public void setType(int type) {
    downloadFontComponents.setType(type);
  }

  public void setNumber(int number) {
    downloadFontComponents.setNumber(number);
  }

  public void setFileNameChk(String fileNameChk) {
    this.chkFileName = fileNameChk;
    // The path is built from the current downloadFontPath, so a later setDownloadFontPath does not
    // change paths already set.
    downloadFontComponents.setPathChk(FileUtils.joinPath(downloadFontPath, fileNameChk));
  }

  public void setFileNameDat(String fileNameDat) {
    this.datFileName = fileNameDat;
    downloadFontComponents.setPathDat(FileUtils.joinPath(downloadFontPath, fileNameDat));
  }

  public void setFileNameTmh(String fileNameTmh) {
    this.tmhFileName = fileNameTmh;
    downloadFontComponents.setPathTmh(FileUtils.joinPath(downloadFontPath, fileNameTmh));
  }

  public void setFileNameTmv(String fileNameTmv) {
    this.tmvFileName = fileNameTmv;
    downloadFontComponents.setPathTmv(FileUtils.joinPath(downloadFontPath, fileNameTmv));
  }

  public void setFileNamePit(String fileNamePit) {
    this.pitFileName = fileNamePit;
    downloadFontComponents.setPathPit(FileUtils.joinPath(downloadFontPath, fileNamePit));
  }

  public void setDownloadFontPath(String downloadFontPath) {
    this.downloadFontPath = downloadFontPath;
  }

  public String getDownloadFontPath() {
    return downloadFontPath;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void refresh() {
    // Zeroing the count lets a rerun of executeDownload reach five again instead of overshooting
    // from the previous run.
    resetDownloadedCount();
    setStatus(0);
  }

  private void resetRetryCount() {
    retryCount = 1;
  }

  public boolean shouldRetry() {
    // With a start of 1 this allows two retries: 1 passes and drops to 0, 0 passes and drops to
    // -1, then -1 fails.
    return retryCount >= 0;
  }

  public void decreaseRetryCount() {
    retryCount--;
  }

  private void resetDownloadedCount() {
    downloadedCount = 0;
  }

  public int getDownloadedCount() {
    return downloadedCount;
  }

  private void incrementDownloadedCount() {
    downloadedCount++;
  }

  public boolean isAllDownloaded() {
    // Five is one callback per component file, since executeDownload reports each of the five
    // exactly once, either directly or via a download task.
    return downloadedCount >= 5;
  }

  /**
   * Reads the .chk file as UTF-8 tab-separated rows. The file suffix in column 0 picks which
   * component path to check. The text of that file is compared case-insensitively with column 1.
   * Any mismatch returns false.
   */
  private boolean verifyDownloadedFiles() {
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;

    try
    {
      inputStream = BitmapCache.getInstance().openStream(downloadFontComponents.getPathChk());
      // A .chk stream that cannot be opened yields true, so verification then passes without
      // checking anything.
      if (inputStream != null)
      {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        bufferedReader = new BufferedReader(inputStreamReader);

        int line = 0;
        String value;
        while ((value = bufferedReader.readLine()) != null)
        {
          // Row 0 is a header and is skipped.
          if (line >= 1)
          {
            String[] array = value.split("\t");
            String upCodeText = null;
            String checkText = null;
            String targetPath = null;

            for (int column = 0; column < array.length; column++)
            {
              switch (column)
              {
                case 0:
                  upCodeText = array[column];
                  break;

                case 1:
                  checkText = array[column];
                  break;

                default:
                  break;
              }
            }

            if (upCodeText != null && checkText != null)
            {
              // A suffix other than the four listed leaves targetPath null, and the row is
              // ignored.
              if (upCodeText.endsWith(".dat"))
                targetPath = downloadFontComponents.getPathDat();
              else if (upCodeText.endsWith(".tmh"))
                targetPath = downloadFontComponents.getPathTmh();

              if (upCodeText.endsWith(".tmv"))
                targetPath = downloadFontComponents.getPathTmv();

              if (upCodeText.endsWith(".pit"))
                targetPath = downloadFontComponents.getPathPit();

              if (!TextUtils.isEmpty(targetPath))
              {
                String temp = FileUtils.readFileText(null, targetPath);
                // A component file that is missing or reads as empty is not compared, so it cannot
                // fail verification.
                if (!TextUtils.isEmpty(temp) && !temp.equalsIgnoreCase(checkText))
                  return false;
              }
            }
          }
          line++;
        }
      }
      return true;
    }
    catch (IOException ignored)
    {
    }
    finally
    {
      FileUtils.closeQuietly(inputStream);
      FileUtils.closeQuietly(bufferedReader);
    }

    // Reached only when an IOException interrupts reading; that counts as a failed verification.
    return false;
  }

  public boolean isProcessing() {
    return status == 1 || status == 2;
  }

  /**
   * Runs the five files in a fixed order. Each file already on disk triggers the callback
   * synchronously, so when all five are local, onFinish fires before this method returns.
   */
  public void executeDownload() {
    final boolean onlineMode = LibraryManager.getInstance().getViewerPreferences().isFontDownloadSettingsEnabled();

    ServerConfig serverConfig = new ServerConfig(MrswFontConstants.DOWNLOAD_SERVER, -1, "", "");

    Callbacks.OnResourceListener onResourceListener = new Callbacks.OnResourceListener() {
      @Override
      public void onResourceLoaded(int result, String resourcePath) {
        // A report counts only if the file now exists or the component is marked absent with
        // -10000. A download that leaves no file adds nothing, so the count stalls and no onFinish
        // is sent.
        if (FileUtils.exists(resourcePath) || result == -10000) {
          incrementDownloadedCount();
          if (isAllDownloaded()) {
            // The result passed on success is that of the fifth report; a failed check reports
            // -20999 instead.
            if (verifyDownloadedFiles()) {
              MrswMeCLSupporter.getInstance().addDownloadFont(getDownloadFontComponents());
              listener.onFinish(MrswFontComponents.this, result);
            } else {
              listener.onFinish(MrswFontComponents.this, -20999);
            }
          } else {
            // Fires for counts one to four.
            listener.onProgressUpdate(MrswFontComponents.this, getDownloadedCount());
          }
        }
      }
    };

    String downloadFilePath = downloadFontComponents.getPathChk();
    // The .chk path has no emptiness check, unlike the other four, so a chk name is always
    // expected.
    if (onlineMode && !FileUtils.exists(downloadFilePath)) {
      setStatus(1);
      FileDownloadTask task = new FileDownloadTask(serverConfig, downloadFontPath, onResourceListener);
      HttpUtils.executeParallel(task, chkFileName);
    } else {
      onResourceListener.onResourceLoaded(0, downloadFilePath);
    }

    downloadFilePath = downloadFontComponents.getPathDat();
    // An empty path means the component was not listed for this font; -10000 still counts it as
    // done.
    if (TextUtils.isEmpty(downloadFilePath)) {
      onResourceListener.onResourceLoaded(-10000, downloadFilePath);
    } else if (onlineMode && !FileUtils.exists(downloadFilePath)) {
      setStatus(1);
      FileDownloadTask task = new FileDownloadTask(serverConfig, downloadFontPath, onResourceListener);
      HttpUtils.executeParallel(task, datFileName);
    } else {
      // Offline with the file missing, this reports a path that does not exist, so it is not
      // counted.
      onResourceListener.onResourceLoaded(0, downloadFilePath);
    }

    downloadFilePath = downloadFontComponents.getPathTmh();
    if (TextUtils.isEmpty(downloadFilePath)) {
      onResourceListener.onResourceLoaded(-10000, downloadFilePath);
    } else if (onlineMode && !FileUtils.exists(downloadFilePath)) {
      setStatus(1);
      FileDownloadTask task = new FileDownloadTask(serverConfig, downloadFontPath, onResourceListener);
      HttpUtils.executeParallel(task, tmhFileName);
    } else {
      onResourceListener.onResourceLoaded(0, downloadFilePath);
    }

    downloadFilePath = downloadFontComponents.getPathTmv();
    if (TextUtils.isEmpty(downloadFilePath)) {
      onResourceListener.onResourceLoaded(-10000, downloadFilePath);
    } else if (onlineMode && !FileUtils.exists(downloadFilePath)) {
      setStatus(1);
      FileDownloadTask task = new FileDownloadTask(serverConfig, downloadFontPath, onResourceListener);
      HttpUtils.executeParallel(task, tmvFileName);
    } else {
      onResourceListener.onResourceLoaded(0, downloadFilePath);
    }

    downloadFilePath = downloadFontComponents.getPathPit();
    if (TextUtils.isEmpty(downloadFilePath)) {
      onResourceListener.onResourceLoaded(-10000, downloadFilePath);
    } else if (onlineMode && !FileUtils.exists(downloadFilePath)) {
      setStatus(1);
      FileDownloadTask task = new FileDownloadTask(serverConfig, downloadFontPath, onResourceListener);
      HttpUtils.executeParallel(task, pitFileName);
    } else {
      onResourceListener.onResourceLoaded(0, downloadFilePath);
    }
  }

  public MrswMeCLSupporter.DownloadFontComponents getDownloadFontComponents() {
    return downloadFontComponents;
  }
}
