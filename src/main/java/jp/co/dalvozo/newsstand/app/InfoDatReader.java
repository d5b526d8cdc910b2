/*
 * Loads the app's fixed settings from a properties asset into plain fields; init just calls
 * loadFromAssets, and calling either again reloads and overwrites every field. A missing asset or
 * a read error surfaces as IOException and leaves the fields as they were.
 */
package jp.co.dalvozo.newsstand.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The app's settings, read from the asset "info.dat" (key=value lines): book id, server authority,
 * files path, content login id and basic-auth user/password, and the product package key.
 * Getters return null until init or loadFromAssets has run.
 */
public class InfoDatReader {
	private static final String ASSET_NAME = "info.dat";

	private String bookId;
	private String serverAuthority;
	private String filesPath;
	private String loginId;
	private String authUser;
	private String authPassword;
	private String packageKey;

	public void init(Context context) throws IOException {
		loadFromAssets(context);
	}

	public void loadFromAssets(Context context) throws IOException {
		Properties properties = new Properties();
		// The stream is closed in finally even when parsing fails; it is read as UTF-8 so
		// non-ASCII values survive, unlike Properties.load(InputStream), which assumes ISO-8859-1.
		InputStream input = context.getAssets().open(ASSET_NAME);
		try {
			properties.load(new InputStreamReader(input, "UTF-8"));
		} finally {
			input.close();
		}
		// Each missing key becomes an empty string rather than null, so no getter returns null
		// after a load.
		bookId = properties.getProperty("book_id", "");
		serverAuthority = properties.getProperty("server_authority", "");
		filesPath = properties.getProperty("files_path", "");
		loginId = properties.getProperty("login_id", "");
		authUser = properties.getProperty("auth_user", "");
		authPassword = properties.getProperty("auth_password", "");
		packageKey = properties.getProperty("package_key", "");

		// The run's setting "store.port" (a JVM system property, absent on a device) moves the
		// server to another port of the same host, so that several local servers can run at once.
		String port = System.getProperty("store.port");
		if (port != null && !port.isEmpty()) {
			// Only the part after the last colon is replaced: "host:8080" with port 9000 becomes
			// "host:9000", and "host" becomes "host:9000".
			int colon = serverAuthority.lastIndexOf(':');
			serverAuthority = (colon < 0 ? serverAuthority : serverAuthority.substring(0, colon)) + ":" + port;
		}
	}

	public String getBookId() {
		return bookId;
	}

	public String getServerAuthority() {
		return serverAuthority;
	}

	public String getFilesPath() {
		return filesPath;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getAuthUser() {
		return authUser;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public String getPackageKey() {
		return packageKey;
	}
}
