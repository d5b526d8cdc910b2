/*
 * Serializable snapshot of one layout image, whose constructor copies the id, thumbnail path, page
 * number and sheet number from a BookLayout.Page.Canvas2.Image and then exposes them read-only.
 */
package jp.co.dalvozo.common.model2;

import java.io.Serializable;

import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.library.document.BookLayout;

public class ImageEntry implements Serializable {

    private String id;
    private String imagePath;
    private int pageNumber = -1;
    private int sheetNumber = -1;

    /**
     * The image's thumbnail becomes imagePath, and the -1 field defaults are replaced by whatever
     * page and sheet numbers the image reports.
     */
    public ImageEntry(BookLayout.Page.Canvas2.Image image) {
        this.id = image.getId();
        this.imagePath = image.getThumbnail();
        this.pageNumber = image.getPageNumber();
        this.sheetNumber = image.getSheetNumber();
    }

    public String getId() {
        return StringUtils.nullToEmpty(id);
    }

    public String getImagePath() {
        return StringUtils.nullToEmpty(imagePath);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getSheetNumber() {
        return sheetNumber;
    }

    @Override
    public String toString() {
        return "{ id=" + getId() + ", imagePath=" + getImagePath() + ", pageNumber=" + getPageNumber() + ", sheetNumber=" + getSheetNumber() + " }";
    }
}
