package jp.co.dalvozo.library.database;

import android.provider.BaseColumns;

import java.io.Serializable;

import jp.co.dalvozo.viewer.log.EventLogger;

/**
 * One event log row. isTrial defaults to EventLogger.boolToInt(false), and both codes default to 0.
 * contentId, date, pageRange, info and lang start null, and LogDaoImpl.insert binds them with
 * bindString, so they must be set before insert.
 */
public class LogEntry implements BaseColumns, Serializable
{
	private String contentId = null;
	private int isTrial = EventLogger.boolToInt(false); 
	private String date = null; 
	private int actionCode = 0; 
	private int typeCode = 0; 
	private String pageRange = null; 
	private String info = null; 
	private String lang = null;
	
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setIsTrial(int isTrial) {
		this.isTrial = isTrial;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setActionCode(int actionCode) {
		this.actionCode = actionCode;
	}

	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}
	
	public void setPageRange(String pageRange) {
		this.pageRange = pageRange;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	
	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getContentId() {
        return contentId;
	}
	
	public int getIsTrial() {
        return isTrial;
	}
	
	public String getDate() {
        return date;
	}
	
	public int getActionCode() {
        return actionCode;
	}
	
	public int getTypeCode() {
        return typeCode;
	}
	
	public String getPageRange() {
        return pageRange;
	}
	
	public String getInfo() {
        return info;
	}

	public String getLang() {
		return lang;
	}
}
