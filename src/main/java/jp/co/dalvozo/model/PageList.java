/*
 * A ResourceInfo holding an array of Pages and returning it as its hits; the array stays null
 * until setPages is called.
 */
package jp.co.dalvozo.model;

import jp.co.dalvozo.common.model2.HitEntry;
import jp.co.dalvozo.common.model2.ResourceInfo;

public class PageList extends ResourceInfo {
	
	private Page[] pages;
	
	@Deprecated
	public void setPages(Page[] pages) {
		this.pages = pages;
	}
	
	@Override
	public HitEntry[] getHits() {
		return getPages();
	}

	public Page[] getPages() {
		return this.pages;
	}
	
}
