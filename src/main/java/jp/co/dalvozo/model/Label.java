/*
 * A serializable ImageEntry built from a book-layout page image; each override only delegates to
 * the parent, so every value is whatever ImageEntry holds for that image.
 */
package jp.co.dalvozo.model;

import java.io.Serializable;

import jp.co.dalvozo.common.model2.ImageEntry;
import jp.co.dalvozo.library.document.BookLayout;

public class Label extends ImageEntry implements Serializable {
	
	public Label(BookLayout.Page.Canvas2.Image image) {
		super(image);
	}
	
	@Override
	public String getId() {
		return super.getId();
	}
	
	@Override
	public String getImagePath() {
		return super.getImagePath();
	}
	
	@Override
	public int getPageNumber() {
		return super.getPageNumber();
	}
	
	@Override
	public int getSheetNumber() {
		return super.getSheetNumber();
	}
	
}
