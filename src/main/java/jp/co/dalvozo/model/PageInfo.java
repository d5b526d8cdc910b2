/*
 * A serializable TextPosition that identifies a page by its page id.
 */
package jp.co.dalvozo.model;

import java.io.Serializable;

import jp.co.dalvozo.common.model2.TextPosition;

public class PageInfo extends TextPosition implements Serializable {
	
	@Deprecated
	public PageInfo() {
	}
	
	public PageInfo(String pageId) {
		setPageId(pageId);
	}
	
	/**
	 * Copies every listed field from another position but takes the page id from the argument, so
	 * the copy can name a different page than its source.
	 */
	public PageInfo(String pageId, TextPosition position) {
		setPageId(pageId);
		setId(position.getId());
		setSpine(position.getSpine());
		setAssetId(position.getAssetId());
		setRangeId(position.getRangeId());
		setStartPosition(position.getStartPosition());
		setEndPosition(position.getEndPosition());
		setInfoFilePath(position.getInfoFilePath());
		setSheetNumber(position.getSheetNumber());
		setPageNumber(position.getPageNumber());
	}
	
}
