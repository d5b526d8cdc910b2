/*
 * Builds each local path by joining the app's files directory, the session's book id and a fixed
 * file name, and each remote path by joining a UrlFactory base with the same name, so a downloaded
 * file keeps its server name on the device. Paths are worked out on every call, so they follow the
 * current session's book id.
 */
package jp.co.dalvozo.newsstand.app;

import jp.co.dalvozo.newsstand.network.UrlFactory;
import jp.co.dalvozo.newsstand.util.FileUtils;

/**
 * Local paths (under filesDir/<bookId>) of the files the app downloads, and the server URLs they
 * come from. The remote catalog files sit under UrlFactory kind 1, the map under kind 2 and the
 * beacons under kind 3.
 */
public class AppFilePaths {
	private static final String ISSUE_LIST = "IssueList.xml";
	private static final String BACK_ISSUE_LIST = "BackIssueList.xml";
	private static final String RECOMMEND = "Recommend.xml";
	private static final String BEACONS = "beacon.json";
	private static final String MAP = "map.json";
	private static final String MAP_KML = "map.kml";
	private static final String EULA = "eula.html";
	private static final String CACHE = "contents";

	/**
	 * filesDir/<bookId>/<name>.
	 */
	public static String getFilesPath(String name) {
		// Needs AppContext and the session to be set up; the result is filesDir, then the book id,
		// then the name, joined by FileUtils.joinPath.
		String root = FileUtils.joinPath(AppContext.getInstance().getContext().getFilesDir().getAbsolutePath(),
				AppApplication.getSession().getBookId());
		return FileUtils.joinPath(root, name);
	}

	public static String getIssueListPath() {
		return getFilesPath(ISSUE_LIST);
	}

	public static String getRemoteIssueListPath() {
		// The three catalog lists share UrlFactory.buildUrl(1) as their base; only the file name
		// differs.
		return FileUtils.joinPath(UrlFactory.buildUrl(1), ISSUE_LIST);
	}

	public static String getBackIssueListPath() {
		return getFilesPath(BACK_ISSUE_LIST);
	}

	public static String getRemoteBackIssueListPath() {
		return FileUtils.joinPath(UrlFactory.buildUrl(1), BACK_ISSUE_LIST);
	}

	public static String getRecommendPath() {
		return getFilesPath(RECOMMEND);
	}

	public static String getRemoteRecommendPath() {
		return FileUtils.joinPath(UrlFactory.buildUrl(1), RECOMMEND);
	}

	public static String getBeaconsPath() {
		return getFilesPath(BEACONS);
	}

	public static String getRemoteBeaconsPath() {
		return FileUtils.joinPath(UrlFactory.buildUrl(3), BEACONS);
	}

	public static String getMapPath() {
		return getFilesPath(MAP);
	}

	public static String getRemoteMapPath() {
		return FileUtils.joinPath(UrlFactory.buildUrl(2), MAP);
	}

	public static String getMapKmlPath() {
		return getFilesPath(MAP_KML);
	}

	public static String getEulaPath() {
		return getFilesPath(EULA);
	}

	/**
	 * The content viewer's download root.
	 */
	public static String getCachePath() {
		return getFilesPath(CACHE);
	}
}
