/*
 * A HitEntry whose position is exposed as a PageInfo, as PageListLoader sets it; the other
 * overrides only delegate to the parent.
 */
package jp.co.dalvozo.model;

import jp.co.dalvozo.common.model2.HitEntry;
import jp.co.dalvozo.common.model2.TextPosition;

public class Page extends HitEntry {
	
	@Override
	public TextPosition getPosition() {
		return getPageInfo();
	}
	
	@Override
	public String getTitle() {
		return super.getTitle();
	}
	
	@Override
	public String getSummary() {
		return super.getSummary();
	}
	
	@Override
	public String getContext() {
		return super.getContext();
	}
	
	@Override
	@Deprecated
	public String getSuffix() {
		return super.getSuffix();
	}
	
	@Override
	public boolean isPrimary() {
		return super.isPrimary();
	}
	
	public PageInfo getPageInfo() {
		// Casts the stored position, so a position that is not a PageInfo throws
		// ClassCastException here and in getPosition.
		return (PageInfo) super.getPosition();
	}
	
}
