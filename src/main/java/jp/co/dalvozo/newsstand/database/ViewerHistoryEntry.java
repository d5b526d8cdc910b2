/*
 * Holds one viewer-history row, made up of book id, issue id and viewer mode, which
 * ShelfRepository.saveViewerMode fills and passes to the history DAO. The string getters return ""
 * in place of null. BaseColumns supplies the _ID name that BookDatabase uses when it creates
 * postHistoryLocation.
 */
package jp.co.dalvozo.newsstand.database;

import android.provider.BaseColumns;

import java.io.Serializable;

import jp.co.dalvozo.newsstand.util.StringUtils;

class ViewerHistoryEntry implements BaseColumns, Serializable {

	private String bookId = null;
	private String issueId = null;
	/**
	 * Stays -1 until setViewerMode is called.
	 */
	private int viewerMode = -1;
	private String extraString1 = null;
	private int extraInteger1 = 0;

	public String getBookId() {
		return StringUtils.nullToEmpty(bookId);
	}

	public void setViewerMode(int viewerMode) {
		this.viewerMode = viewerMode;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getIssueId() {
		return StringUtils.nullToEmpty(issueId);
	}

	public void setIssueId(String id) {
		this.issueId = id;
	}

	public int getViewerMode() {
		return viewerMode;
	}

	public String getExtraString1() {
		return StringUtils.nullToEmpty(extraString1);
	}

	public int getExtraInteger1() {
		return extraInteger1;
	}

	@Override
	public String toString() {
		return "{ bookId=" + getBookId()
				+ ", issueId=" + getIssueId()
				+ ", viewerMode=" + getViewerMode()
				+ " }";
	}

}
