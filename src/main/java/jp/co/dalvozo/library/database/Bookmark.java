/*
 * Holds one bookmarks row as a mutable bean that BookmarkDaoImpl reads when inserting or updating.
 * Setters store values as given. The String getters pass each field through
 * StringUtils.nullToEmpty, while the three Integer getters return the field untouched, so they
 * give null until set. It implements Serializable so it can be passed whole, and BaseColumns,
 * though no _id field is kept here.
 */
package jp.co.dalvozo.library.database;

import android.provider.BaseColumns;

import java.io.Serializable;

import jp.co.dalvozo.common.support.StringUtils;

public class Bookmark implements BaseColumns, Serializable
{
	private String contentId = null;
	private String pageId = null;
	/**
	 * pageNumber, type and validity stay null until set. BookmarkDaoImpl.insert unboxes all three
	 * for bindLong, and update unboxes type, so a null in any of them there throws
	 * NullPointerException.
	 */
	private Integer pageNumber = null;
	private String pageImage = null;
	private String assetId = null;
	private Integer type = null;
	private String label = null;
	private String comment = null;
	private String deviceType = null;
	private Integer validity = null;
	private String updateDate = null;
	private String registrationDate = null;
	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPageImage(String pageImage) {
		this.pageImage = pageImage;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void  setValidity(Integer validity) {
		this.validity = validity;
	}
	
	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
	
	public void setRegistrationDate(String registrationDate) {
		this.registrationDate = registrationDate;
	}
	
	public String getContentId() {
		return StringUtils.nullToEmpty(contentId);  
	}
	
	public String getPageId() {
		return StringUtils.nullToEmpty(pageId);  
	}
	
	public Integer getPageNumber() {
		return pageNumber;
	}
	
	public String getPageImage() {
		return StringUtils.nullToEmpty(pageImage);
	}
	
	public String getAssetId() {
		return StringUtils.nullToEmpty(assetId);
	}
	
	public Integer getType() {
		return type;  
	}
	
	public String getLabel() {
		return StringUtils.nullToEmpty(label);  
	}
	
	public String getComment() {
		return StringUtils.nullToEmpty(comment);  
	}

	public String getDeviceType() {
		return StringUtils.nullToEmpty(deviceType);  
	}

	public Integer getValidity() {
		return validity;
	}

	public String getUpdateDate() {
		return StringUtils.nullToEmpty(updateDate);
	}
	
	public String getRegistrationDate() {
		return StringUtils.nullToEmpty(registrationDate);
	}

	/**
	 * Builds a one-line debug form from the getters, so String fields show what nullToEmpty
	 * returns and unset Integer fields show null. assetId is left out, and type and validity
	 * appear under the labels mType and enabled.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("{")
			.append(" contentId=").append(getContentId())
			.append(", pageId=").append(getPageId())
			.append(", pageNumber=").append(getPageNumber())
			.append(", pageImage=").append(getPageImage())
			.append(", mType=").append(getType())
			.append(", label=").append(getLabel())
			.append(", comment=").append(getComment())
			.append(", deviceType=").append(getDeviceType())
			.append(", enabled=").append(getValidity())
			.append(", updateDate=").append(getUpdateDate())
			.append(", registrationDate=").append(getRegistrationDate())
			.append(" }"); 

		return sb.toString(); 
	}
}
