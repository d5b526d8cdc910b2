/*
 * Builds the download-font set for the current book and rebuilds the MeCL engine with a built-in
 * default font chosen by book type and language. initialize reads a UTF-16 tab-separated component
 * listing. It makes one MrswFontComponents per row whose font differs from the default, keeps each
 * in a static list and schedules its download on a Handler. Later calls (tryExecuteDownload,
 * retryExecuteDownload, isAllDownloaded, deleteAllDownloadFontData) act on that list, so
 * initialize must run first.
 */
package jp.co.dalvozo.mecl.font;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.dalvozo.common.support.FileUtils;
import jp.co.dalvozo.library.LibraryManager;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.cache2.ContentLoader;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

/**
 * フォントマネージャ
 */
public class MrswFontManager {
  private static final String TAG = "MrswFontManager";

  /**
   * Receives progress counts of 1 to 4 and a final result per font; -20999 marks a failed check.
   */
  public interface DownloadListener {
    void onProgressUpdate(MrswFontComponents fc, int downloadedCount);

    void onFinish(MrswFontComponents fc, int result);
  }

  /**
   * This list is static and shared by all callers. initialize clears it and then appends to it.
   */
  private static final ArrayList<MrswFontComponents> downloadComponents = new ArrayList<>();

  private static String getDownloadFilePath(Context context, String name) {
    return FileUtils.joinPath(getDataDirectory(context), name);
  }

  /**
   * Finalizes first, then initializes MeCL and adds only the default font, so download fonts
   * registered earlier are not re-added here.
   */
  private static void reinitializeMeCL(Context context) {
    final MrswMeCLSupporter meCL = MrswMeCLSupporter.getInstance();

    meCL.finalizeMeCL();

    String path = LibraryManager.getInstance().getBasePath();
    int type = LibraryManager.getInstance().getBookType();
    int orient = LibraryManager.getInstance().getDisplayMode();
    MrswMeCLSupporter.DefaultFontComponents defaultFontComponents = getDefaultFontComponents(type, LibraryManager.getInstance().getLanguage());
    int screenDpi = context.getResources().getDisplayMetrics().densityDpi;
    // The default font is chosen with the original type 3 just above; only MeCL's own type is
    // mapped to 1.
    if (type == 3) {
      type = 1;
    }
    MeCLTables meCLTables = LibraryManager.getInstance().getBookSession().getTables();

    meCL.initializeMeCL(path, screenDpi, type, orient, meCLTables);
    meCL.addDefaultFont(context.getResources(), defaultFontComponents);
  }

  private static String getDataDirectory(Context context) {
    return FileUtils.getExternalFilesPath(context, "mrsw_data");
  }

  /**
   * For type 3 the language picks the font. The other five languages supply no tmh/tmv resources
   * (0). A null language throws NullPointerException there, since Java cannot switch on a null
   * String.
   */
  private static MrswMeCLSupporter.DefaultFontComponents getDefaultFontComponents(int type, String lang) {
    if (type == 3) {
      switch (lang) {
        case "zh-Hans":
          return new MrswMeCLSupporter.DefaultFontComponents("UD新ゴ 簡体字 R", 1, 0, new int[]{R.raw.mrsw_mcg_hansd}, 0, 0, R.raw.mrsw_mcg_hansp);
        case "zh-Hant":
          return new MrswMeCLSupporter.DefaultFontComponents("AR UD Shuyuanhei M", 1, 0, new int[]{R.raw.mrsw_mcg_hantd}, 0, 0, R.raw.mrsw_mcg_hantp);
        case "ko":
          return new MrswMeCLSupporter.DefaultFontComponents("UD新ゴハングル L", 1, 0, new int[]{R.raw.mrsw_mcg_kod}, 0, 0, R.raw.mrsw_mcg_kop);
        case "th":
          return new MrswMeCLSupporter.DefaultFontComponents("AR Hebe Sans Th", 1, 0, new int[]{R.raw.mrsw_mcg_thd}, 0, 0, R.raw.mrsw_mcg_thp);
        case "vi":
          return new MrswMeCLSupporter.DefaultFontComponents("Clarimo UD PE Light", 1, 0, new int[]{R.raw.mrsw_mcg_vid}, 0, 0, R.raw.mrsw_mcg_vip);
        default:
          return new MrswMeCLSupporter.DefaultFontComponents("UD黎ミン L", 1, 0, new int[]{R.raw.mrsw_mcg_jad}, R.raw.mrsw_mcg_jah, R.raw.mrsw_mcg_jav, R.raw.mrsw_mcg_jap);
      }
    }
    return new MrswMeCLSupporter.DefaultFontComponents("リュウミン L", 1, 0, new int[]{R.raw.mrsw_mcm_d}, R.raw.mrsw_mcm_h, R.raw.mrsw_mcm_v, R.raw.mrsw_mcm_p);
  }

  /**
   * Must return the same names as getDefaultFontComponents, because initialize skips listing rows
   * by comparing against this value.
   */
  private static String getDefaultFontName(int type, String lang) {
    if (type == 3) {
      switch (lang) {
        case "zh-Hans":
          return "UD新ゴ 簡体字 R";
        case "zh-Hant":
          return "AR UD Shuyuanhei M";
        case "ko":
          return "UD新ゴハングル L";
        case "th":
          return "AR Hebe Sans Th";
        case "vi":
          return "Clarimo UD PE Light";
        default:
          return "UD黎ミン L";
      }
    }
    return "リュウミン L";
  }

  /**
   * 初期化する
   *
   * @param context  コンテキスト
   * @param type     書籍タイプ
   * @param language 言語
   */
  public static void initialize(
      Context context, int type, int version, String language,
      String compChunkPath, DownloadListener listener) {
    // The static list is cleared only after MeCL is rebuilt, so components from a previous call
    // are dropped before new rows are read.
    reinitializeMeCL(context);
    downloadComponents.clear();

    final String DEFAULT_FONT_NAME = getDefaultFontName(type, language);

    InputStream inputStream = null;
    BufferedReader bufferedReader = null;

    try
    {
      inputStream = ContentLoader.openStream(compChunkPath, version);
      if (inputStream != null)
      {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-16");
        bufferedReader = new BufferedReader(inputStreamReader);
        // Created without a Looper argument, so initialize must be called on a thread that has
        // one, and the downloads then start on that thread.
        Handler handler = new Handler();

        int line = 0;
        String value;
        lines:
        while ((value = bufferedReader.readLine()) != null)
        {
          final MrswFontComponents component = new MrswFontComponents(listener);
          if (line >= 2)
          {
            String[] array = value.split("\t");

            for (int a = 0; a < array.length; a++)
            {
              switch (a)
              {
                case 0:
                  String componentName = array[a];
                  // Example: with type 3 and zh-Hans, "AR UD Jingxihei DB" becomes "UD新ゴ 簡体字 R",
                  // matches the default and the whole row is skipped.
                  if (componentName.equals("AR UD Jingxihei DB"))
                    componentName = "UD新ゴ 簡体字 R";

                  if (componentName.equals("AR Newhei U"))
                    componentName = "UD新ゴ 簡体字 DB";

                  if (componentName.equals(DEFAULT_FONT_NAME))  // 既定フォントと同じであれば行ごとスキップする
                    continue lines;

                  component.setName(componentName);
                  // The directory is set before the chk name because setFileNameChk joins it at
                  // once; columns 1 to 4 come after column 0, so they see it too.
                  component.setDownloadFontPath(getDownloadFilePath(context, component.getHashName()));
                  component.setFileNameChk(component.getHashName() + ".chk");
                  break;

                case 1:
                  // dat file
                  if (!TextUtils.isEmpty(array[a]))
                    component.setFileNameDat(component.getHashName() + ".dat");
                  break;

                case 2:
                  // tmh file
                  if (!TextUtils.isEmpty(array[a]))
                    component.setFileNameTmh(component.getHashName() + ".tmh");
                  break;

                case 3:
                  // tmv file
                  if (!TextUtils.isEmpty(array[a]))
                    component.setFileNameTmv(component.getHashName() + ".tmv");
                  break;

                case 4:
                  // pit file
                  if (!TextUtils.isEmpty(array[a]))
                    component.setFileNamePit(component.getHashName() + ".pit");
                  break;

                case 5:
                  // A non-numeric value throws NumberFormatException, which the IOException
                  // handler does not catch.
                  component.setType(Integer.valueOf(array[a]));
                  break;

                case 6:
                  component.setNumber(Integer.valueOf(array[a]));
                  break;

                default:
                  break;
              }
            }
            downloadComponents.add(component);   // 配列に登録する

            // Each download starts after shortAnimDuration rather than inside the read loop.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                component.executeDownload();
              }
            }, LibraryManager.getInstance().shortAnimDuration);
          }
          line++;
        }
      }
    }
    catch (IOException ignored)
    {
    }
    finally
    {
      FileUtils.closeQuietly(inputStream);
      FileUtils.closeQuietly(bufferedReader);
    }
  }

  public static boolean isAllDownloaded() {
    // Returns true when the list is empty.
    for (MrswFontComponents components : downloadComponents) {
      if (!components.isAllDownloaded())
        return false;
    }
    return true;
  }

  public static void tryExecuteDownload() {
    for (MrswFontComponents components : downloadComponents) {
      // Components with status 1 or 2 are skipped. Others are refreshed and rerun, so their counts
      // start from zero.
      if (components.isProcessing())
        continue;

      components.refresh();
      components.executeDownload();
    }
  }

  public static void retryExecuteDownload(Context context, MrswFontComponents components) {
    // The font's directory is deleted before the budget is checked, so it is removed even when no
    // retry follows.
    deleteDownloadFontData(context, components.getHashName());

    if (components.shouldRetry()) {
      components.decreaseRetryCount();
      components.refresh();
      components.executeDownload();
    }
  }

  public static void deleteDownloadFontData(Context context, String name) {
    final String path = getDownloadFilePath(context, name);
    if (!TextUtils.isEmpty(path)) {
      FileUtils.deleteRecursively(new File(path));
    }
  }

  public static void deleteAllDownloadFontData(Context context, boolean demo) {
    final String path = getDataDirectory(context);
    if (!TextUtils.isEmpty(path)) {
      FileUtils.deleteRecursively(new File(path));
    }

    // In demo mode, counts and status are reset and MeCL is rebuilt with only the default font,
    // matching the wiped directory.
    if (demo) {
      for (MrswFontComponents components : downloadComponents) {
        components.refresh();
      }
      reinitializeMeCL(context);
    }
  }
}
