/*
 * Holds one content_settings row as a mutable bean that ContentSettingDaoImpl.insert binds column
 * by column. contentId is set only through the constructor. contentFormatType starts at 0, every
 * other field starts null, and the getters return fields as stored.
 */
package jp.co.dalvozo.library.database;

import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.Serializable;

public class ContentSetting implements BaseColumns, Serializable
{
	private String contentId = null;
	/**
	 * url and issueHash go to bindString, and the Long and Integer fields are unboxed for
	 * bindLong, so all of them must be set before insert.
	 */
	private String url = null;
	private Long fileSize = null;
	private Integer fileCountMax = null;
	private Integer fileCountProgress = null;
	private String issueHash = null;
	private Integer loadingType = null;
	/**
	 * Defaults to 0, so an object never given a format still binds a value and is keyed under
	 * format 0 when insert replaces rows.
	 */
	private Integer contentFormatType = 0;

	public ContentSetting(String contentId)
	{
		this.contentId = contentId;
	}

	/**
	 * Returns String.hashCode for a non-empty string and 0 for null or empty, e.g. "a" gives 97.
	 */
	public static int stringHashOrZero(String str)
	{
		return !TextUtils.isEmpty(str) ? str.hashCode() : 0;
	}

	public void setFileCountMax(Integer fileCountMax) {
		this.fileCountMax = fileCountMax;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFileCountProgress(Integer fileCountProgress) {
		this.fileCountProgress = fileCountProgress;
	}

	public void setIssueHash(String issueHash) {
		this.issueHash = issueHash;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setLoadingType(Integer loadingType) {
		this.loadingType = loadingType;
	}

	public void setContentFormatType(Integer contentFormatType) {
		this.contentFormatType = contentFormatType;
	}
	
	public Integer getFileCountMax() {
		return fileCountMax;
	}

	public String getUrl() {
		return url;
	}

	public String getContentId() {
		return contentId;
	}
	
	public Integer getFileCountProgress() {
		return fileCountProgress;
	}

	public String getIssueHash() {
		return issueHash;
	}

	public Long getFileSize() {
        return fileSize;
	}

	public Integer getLoadingType() {
        return loadingType;
	}

	public Integer getContentFormatType() {
        return contentFormatType;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("{")
			.append(" contentId=").append(getContentId())
			.append(", url=").append(getUrl())
			.append(", fileSize=").append(getFileSize())
			.append(", fileCountMax=").append(getFileCountMax())
			.append(", fileCountProgress=").append(getFileCountProgress())
			.append(", issueHash=").append(getIssueHash())
			.append(", loadingType=").append(getLoadingType())
			.append(", contentFormatType=").append(getContentFormatType())
			.append(" }"); 

		return sb.toString(); 
	}
}
