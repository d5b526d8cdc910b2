package jp.co.dalvozo.common.support;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

/**
 * ワイルドカードによるファイル検索か、条件指定のない単純なファイルコレクションを提供する。
 */
class FileFinder {

  /** 対象とするファイルオブジェクトの集合。 */
  private TreeSet found = new TreeSet();

  /**
   * 指定されたファイルオブジェクトを対象とするかどうかを判定し、対象のオブジェクトのみを対象とするファイルオブジェクトの集合に追加する。
   * @param filterType ファイルの対象を限定する値を設定する。
   *  2 のとき通常のファイルのみ、3 のときディレクトリのみを対象とし、それ以外の値では限定しない。
   * @param namePattern ファイル名のパターンを、正規表現で指定する。
   *  ファイルが対象となるためには、そのファイル名がこの正規表現にマッチしなくてはならない。
   *  null のとき、指定なしとみなす。
   * @param fileSet 集合を格納するコレクションを指定する。
   * @param file ファイルオブジェクトを指定する。
   *  この値が <tt>filterType</tt> で指定したファイルの種類に合わせて対象となる場合に集合に追加する。
   * @param dateAge 更新日の条件を日数で指定する。
   *  正の数の場合、更新日が <tt>dateAge</tt> 日前の日付以降であるファイルを対象とする。
   *  負の数の場合、更新日が <tt>|dateAge|</tt> 日前の日付以前であるファイルを対象とする。
   *  <tt>0</tt> を指定した場合、更新日を条件とした対象ファイルの限定を行わない。
   */
  private void acceptFile(int filterType, String namePattern, TreeSet fileSet, File file, int dateAge) {

    // Any other filterType value lets every entry through.
    switch (filterType) {
    case 2:
      if (!file.isFile()) return;
      break;
    case 3:
      if (!file.isDirectory()) return;
      break;
    }

    if (namePattern != null) {
      if (!file.getName().matches(namePattern)) {
        return;
      }
    }

    // Dates are compared as yyyyMMdd strings in the default time zone, so only the calendar day
    // matters. With dateAge 3 on the 10th, a file changed at any hour on the 7th is kept.
    if (dateAge != 0) {
      Date fileDate = new Date(file.lastModified());
      String fileDateStr = new SimpleDateFormat("yyyyMMdd").format(fileDate);
      Date baseDate = new Date(System.currentTimeMillis() - ( 1000L * 3600 * 24 * Math.abs(dateAge) ) );
      String baseDateStr = new SimpleDateFormat("yyyyMMdd").format(baseDate);
      if (dateAge > 0) {
        if (fileDateStr.compareTo(baseDateStr) < 0) return;
      } else {
        if (fileDateStr.compareTo(baseDateStr) > 0) return;
      }
    }

    fileSet.add(file);
  }

  /**
   * 指定されたパスからグロブパターンによってファイル検索を行い結果を集合として返す。
   * このメソッドで探索を行う場合、通常のファイルのみが検索結果の集合に含まれる。
   * ディレクトリを対象とする場合は {@link #collectFiles} を使用する。
   *
   * @param path 検索対象のディレクトリのパスを設定する。
   * @param globPattern ワイルドカード指定のある文字列でファイル検索の条件を指定する。
   *  この条件に一致するファイルのみが対象となる。
   * @return ファイルの探索結果。例えば <tt>"*.java"</tt> を指定したとき「<tt>Test.java</tt>」がマッチングする。
   */
  public File[] findFiles(String path, String globPattern) {

    // Only '.' and '*' are translated, so other regex characters keep their meaning. "*.java"
    // becomes ".*\.java" and must match the whole name.
    String namePattern = globPattern;
    if (namePattern != null) {
      namePattern = namePattern.replace(".", "\\.");
      namePattern = namePattern.replace("*", ".*");
    }

    // Regular files only, searched recursively, with no date filter.
    return collectFiles(path, namePattern, 2, true, 0);
  }

  /**
   * ツリー以下のパターンに一致するファイルやディレクトリを再帰的に探索する。
   *
   * @param path 検索対象のディレクトリのパスを設定する。ディレクトリでない場合、例外が発生する。
   * @param namePattern ファイル名のパターンを、正規表現で指定する。
   *  ファイルが対象となるためには、そのファイル名がこの正規表現にマッチしなくてはならない。
   *  <tt>null</tt> の場合、指定なしとみなす。
   * @param filterType ファイルの対象を限定する値を設定する。
   *  2 のとき通常のファイルのみ、3 のときディレクトリのみを対象とし、それ以外の値では限定しない。
   * @param recursive false のときサブディレクトリの探索を行わず、対象ディレクトリの直下のファイルだけを対象とする。
   * @param dateAge 更新日の条件を日数で指定する。
   *  正の数の場合、更新日が <tt>dateAge</tt> 日前の日付以降であるファイルを対象とする。
   *  負の数の場合、更新日が <tt>|dateAge|</tt> 日前の日付以前であるファイルを対象とする。
   *  <tt>0</tt> を指定した場合、更新日を条件とした対象ファイルの限定を行わない。
   * @return 探索したファイルの集合を返す。
   */
  public File[] collectFiles(String path, String namePattern, int filterType, boolean recursive, int dateAge) {

    File rootDir = new File(path);
    if (!rootDir.isDirectory()) {
      throw new IllegalArgumentException("引数で指定されたパス[" + rootDir.getAbsolutePath() + "]はディレクトリではありません。");
    }

    File[] children = rootDir.listFiles();
    if (children == null) {
      children = new File[0];
    }
    // Order does not matter here, since the TreeSet sorts the File objects by path.
    for (int i = 0; i < children.length; i++) {

      File child = children[i];

      acceptFile(filterType, namePattern, found, child, dateAge);

      if (recursive && child.isDirectory()) {
        // Recursive calls add to the same found set, so their returned arrays are not needed. The
        // set is never cleared, so results build up across calls on one instance.
        collectFiles(child.getAbsolutePath(), namePattern, filterType, recursive, dateAge);
      }
    }

    File[] result = new File[found.size()];
    found.toArray(result);

    return result;
  }
}
