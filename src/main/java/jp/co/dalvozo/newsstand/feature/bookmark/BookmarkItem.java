/*
 * Holds one row of the bookmark grid: either a section header that carries only a name, or a page
 * bookmark that carries an issue id, a page id and an image location. The fields are protected so
 * the adapter and the fragment in this package read them directly.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

public class BookmarkItem {
	protected String	issueId;
	protected String	sectionName;
	protected String	pageId;
	protected String	pageImagePath;
	protected String	pageImageName;

	protected boolean	isSection;

	protected boolean isTextEntry;
	protected String title;
	protected String subtitle;
	protected String detail;

	public BookmarkItem(String sectionName)
	{
		this.isSection = true;
		this.isTextEntry = false;
		this.sectionName = sectionName;
	}

	public BookmarkItem(String issueId, String pageId, String pageImagePath, String pageImageName)
	{
		this.isSection = false;
		this.isTextEntry = false;
		this.issueId = issueId;
		this.pageId = pageId;
		this.pageImagePath = pageImagePath;
		this.pageImageName = pageImageName;
	}

	@Override
	public String toString()
	{
		String ret = "{ issueId=" + issueId + ", sectionName=" + sectionName + ", pageId=" + pageId + ", pageImagePath=" + pageImagePath + ", isSection=" + isSection + " }";
		return ret;
	}
}
