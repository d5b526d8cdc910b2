/*
 * Serializable, mutable locator for a piece of text. It holds ids for the item, page, asset and
 * range, a spine index, page and sheet numbers, start and end offsets, and an info file path. The
 * string getters route through StringUtils.nullToEmpty, and the ints are returned as stored. The
 * setters store values unchecked, so nothing here ties the start offset to the end offset.
 */
package jp.co.dalvozo.common.model2;

import java.io.Serializable;

import jp.co.dalvozo.common.support.StringUtils;

public class TextPosition implements Serializable {

    private int endPosition;
    private String id;
    private String pageId;
    private String assetId;
    private String rangeId;
    /**
     * Page and sheet numbers stay at -1 until a setter runs, while spine and the start and end
     * offsets start at 0.
     */
    private int pageNumber = -1;
    private int sheetNumber = -1;
    private int startPosition;
    private int spine;
    private String infoFilePath;

    public String getId() {
        return StringUtils.nullToEmpty(id);
    }

    public void setId(String strId) {
        id = strId;
    }

    public void setSpine(int nSpine) {
        spine = nSpine;
    }

    public int getSpine() {
        return spine;
    }

    public void setPageId(String strPageId) {
        pageId = strPageId;
    }

    public void setPageNumber(int nPageNumber) {
        pageNumber = nPageNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setAssetId(String strObjectId) {
        assetId = strObjectId;
    }

    /**
     * The value passed here is what getSheetNumber returns and what SearchResultText.toString
     * prints as sheetNumber.
     */
    public void setSheetNumber(int nLayoutNo) {
        sheetNumber = nLayoutNo;
    }

    public String getPageId() {
        return StringUtils.nullToEmpty(pageId);
    }

    public void setRangeId(String strRangeId) {
        rangeId = strRangeId;
    }

    public void setStartPosition(int nStartPosition) {
        startPosition = nStartPosition;
    }

    public int getSheetNumber() {
        return sheetNumber;
    }

    public void setInfoFilePath(String strInfoFilePath) {
        infoFilePath = strInfoFilePath;
    }

    public void setEndPosition(int nEndPosition) {
        endPosition = nEndPosition;
    }

    public String getAssetId() {
        return StringUtils.nullToEmpty(assetId);
    }

    public String getRangeId() {
        return StringUtils.nullToEmpty(rangeId);
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public String getInfoFilePath() {
        return StringUtils.nullToEmpty(infoFilePath);
    }

    @Override
    public String toString() {
        // sheetNumber is left out of this string, though spine and pageNumber are included.
        return "{ id=" + getId() + ", spine=" + getSpine() + ", pageId=" + getPageId() + ", pageNumber=" + getPageNumber() + ", assetId=" + getAssetId() + ", rangeId=" + getRangeId() + ", startPosition=" + getStartPosition() + ", endPosition=" + getEndPosition() + ", infoFilePath=" + getInfoFilePath() + " }";
    }
}
