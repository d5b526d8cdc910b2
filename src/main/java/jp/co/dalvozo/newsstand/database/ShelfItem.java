/*
 * Holds one shelf row's values in memory: book and issue ids, date strings, purchase type and a
 * favorite flag. SqliteShelfDao reads these getters to bind its insert, so what the getters return
 * is what gets stored. Serializable lets an instance be passed whole between components.
 */
package jp.co.dalvozo.newsstand.database;

import android.provider.BaseColumns;

import java.io.Serializable;

import jp.co.dalvozo.newsstand.util.StringUtils;

class ShelfItem implements BaseColumns, Serializable {
	private String bookId			= null;
	private String issueId			= null;
	private String releaseDate		= null;
	private String lastReadDate		= null;
	private String lastAccessDate	= null;
	private int purchaseType		= 0;
	private int favorite			= 0;
	private String cacheDate	    = null;

	public ShelfItem() {
	}

	/**
	 * Every String getter routes its field through StringUtils.nullToEmpty instead of returning it
	 * raw, and SqliteShelfDao binds these results with bindString.
	 */
	public String getBookId() {
		return StringUtils.nullToEmpty(bookId);
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getIssueId() {
		return StringUtils.nullToEmpty(issueId);
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	/**
	 * @return the releaseDate
	 */
	public String getReleaseDate() {
		return StringUtils.nullToEmpty(releaseDate);
	}

	/**
	 * @param releaseDate the releaseDate to set
	 */
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getLastReadDate() {
		return StringUtils.nullToEmpty(lastReadDate);
	}

	/**
	 * @param lastReadDate the lastReadDate to set
	 */
	public void setLastReadDate(String lastReadDate) {
		this.lastReadDate = lastReadDate;
	}

	public String getLastAccessDate() {
		return StringUtils.nullToEmpty(lastAccessDate);
	}

	/**
	 * @param lastAccessDate the lastAccessDate to set
	 */
	public void setLastAccessDate(String lastAccessDate) {
		this.lastAccessDate = lastAccessDate;
	}

	/**
	 * @return the purchaseType
	 */
	public int getPurchaseType() {
		return purchaseType;
	}

	/**
	 * @param purchaseType the purchaseType to set
	 */
	public void setPurchaseType(int purchaseType) {
		this.purchaseType = purchaseType;
	}

	/**
	 * Only the exact value 1 counts, so a stored 2 or -1 gives false here while getFavorite still
	 * returns it unchanged.
	 */
	public boolean isFavorite() {
		return (1 == favorite);
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	/**
	 * The raw int, not the boolean, is what SqliteShelfDao writes to _favorite.
	 */
	public int getFavorite() {
		return favorite;
	}

	/**
	 * @return the cacheDate
	 */
	public String getCacheDate() {
		return StringUtils.nullToEmpty(cacheDate);
	}

	/**
	 * @param cacheDate the cacheDate to set
	 */
	public void setCacheDate(String cacheDate) {
		this.cacheDate = cacheDate;
	}

	/**
	 * Builds a debug string from the getters, so unset fields print as nullToEmpty yields them,
	 * matching what would be stored, and favorite shows as the isFavorite boolean.
	 */
	@Override
	public String toString() {
		return "{ bookId=" + getBookId()
				+ ", issueId=" + getIssueId()
				+ ", releaseDate=" + getReleaseDate()
				+ ", lastReadDate=" + getLastReadDate()
				+ ", lastAccessDate=" + getLastAccessDate()
				+ ", purchaseType=" + getPurchaseType()
				+ ", isFavorite=" + isFavorite()
				+ ", cacheDate=" + getCacheDate()
				+ " }";
	}
}
