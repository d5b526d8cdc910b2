/*
 * Mutable record that the download chain fills step by step. The constructor fixes the id, the
 * credentials and the trial flag, and the setters record the metadata, file names and load flags
 * as each step ends. Each stored value is read back through two getters. The id, credentials,
 * state, code and type live in AbstractAsset; only state has a setter here, so code and type keep
 * whatever the base class holds.
 */
package jp.co.dalvozo.common.model.content;

import jp.co.dalvozo.common.model2.ServerConfig;
import jp.co.dalvozo.common.support.StringUtils;

/**
 * One issue's request to the download chain and, once that chain has filled it, the viewer's
 * configuration (it travels to the viewer as the extra DATASET_CONTENT). Each value has a request
 * name, used by LibrarySession and DownloadController, and a config name, used by LibraryManager:
 * the content id is the book id, the credentials the server config, the package state the display
 * mode, the URL type the paging mode, the file list name the app id, the strings name the app
 * secret and the issue XML name the data folder.
 */
public class ContentRequest extends AbstractAsset {
	/**
	 * Final: isTrial and isDownloadEnabled read it, and setTrial does not change it.
	 */
	private final boolean trial;
	/**
	 * The fields set after construction start as false or null, so a getter read before its step
	 * has run sees that default.
	 */
	private boolean uncensored = false;
	private boolean fontsReady = false;
	private String issueFile = null;
	private String fileName = null;
	private String stringsName = null;
	private String title = null;
	private String coverPath = null;
	private String description = null;
	private String userId = null;
	private String primaryLanguage = null;

	public ContentRequest(String contentId, ServerConfig credentials, boolean trial) {
		super(contentId, credentials);
		this.trial = trial;
	}

	/**
	 * The five values that the issue metadata gives: title, cover image, description, user id and
	 * primary language.
	 */
	public void setMetadata(String title, String coverPath, String description, String userId, String primaryLanguage) {
		this.title = title;
		this.coverPath = coverPath;
		this.description = description;
		this.userId = userId;
		this.primaryLanguage = primaryLanguage;
	}

	/**
	 * Called with whether an uncensored issue XML was chosen.
	 */
	public void setTrial(boolean uncensored) {
		// Writes uncensored, which isUncensored and isLocalLanguage both return.
		this.uncensored = uncensored;
	}

	/**
	 * Called with whether the font and the viewer settings files were all loaded.
	 */
	public void setFontsReady(boolean fontsReady) {
		this.fontsReady = fontsReady;
	}

	/**
	 * Called with the name of the chosen issue XML.
	 */
	public void setIssueName(String issueFile) {
		// Kept in issueFile, which getIssueId and getDataFolder read back.
		this.issueFile = issueFile;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setStringsName(String stringsName) {
		this.stringsName = stringsName;
	}

	/**
	 * Called with the package state that the cache manager reports.
	 */
	public void setStatus(int status) {
		// Stored as the base class's state, so it is also the value getDisplayMode returns.
		setState(status);
	}

	public boolean isTrial() {
		return trial;
	}

	public boolean isUncensored() {
		return uncensored;
	}

	public String getIssueName() {
		// Returns the content id given to the constructor, the same value as getBookId.
		return getId();
	}

	public ServerConfig getCredentials() {
		return toInfo();
	}

	public int getMode() {
		return getCode();
	}

	public int getStatus() {
		return getState();
	}

	public String getIssueId() {
		return issueFile;
	}

	public String getFileName() {
		return fileName;
	}

	public String getStringsName() {
		return stringsName;
	}

	public String getBookId() {
		return getId();
	}

	public ServerConfig getServerConfig() {
		return toInfo();
	}

	public int getDisplayMode() {
		return getState();
	}

	public int getBookType() {
		return getType();
	}

	public int getPagingMode() {
		return getCode();
	}

	public String getAppId() {
		// fileName and stringsName are not passed through nullToEmpty, so this getter and
		// getAppSecret return null until their setters run, unlike the metadata getters below.
		return fileName;
	}

	public String getAppSecret() {
		return stringsName;
	}

	public String getDataFolder() {
		return issueFile;
	}

	public boolean isDownloadEnabled() {
		return trial;
	}

	public boolean isLocalLanguage() {
		return uncensored;
	}

	public boolean isAuthenticated() {
		return fontsReady;
	}

	public String getTitle() {
		// Each metadata getter passes its field through StringUtils.nullToEmpty, including before
		// setMetadata has run.
		return StringUtils.nullToEmpty(title);
	}

	public String getCoverPath() {
		return StringUtils.nullToEmpty(coverPath);
	}

	public String getDescription() {
		return StringUtils.nullToEmpty(description);
	}

	public String getUserId() {
		return StringUtils.nullToEmpty(userId);
	}

	public String getPrimaryLanguage() {
		return StringUtils.nullToEmpty(primaryLanguage);
	}
}
