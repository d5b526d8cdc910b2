/*
 * Reads the cached page rows of one content item from the cache database and turns them into a
 * PageList named after the content ID. loadPages runs one query through the page DAO and sizes the
 * Page array to the row count. It then walks the cursor once, filling one Page per row, and closes
 * the cursor however the method exits.
 */
package jp.co.dalvozo.cache;

import android.content.Context;
import android.database.Cursor;

import jp.co.dalvozo.library.cache.CacheDatabase;
import jp.co.dalvozo.library.cache.ContentCacheManager;
import jp.co.dalvozo.model.Page;
import jp.co.dalvozo.model.PageInfo;
import jp.co.dalvozo.model.PageList;

/**
 * @~english The PageListLoader class is the class to load the PageList table from the cache database. 
 * @~japanese PageListLoaderクラスはキャッシュデータベースからPageListテーブルをロードするクラスです。
 */
public final class PageListLoader extends ContentCacheManager {
	
	private final static String TAG = "a";
	
	/**
	 * Private, so the class is used only through its static method.
	 */
	private PageListLoader() {
		
	}
	
	/**
	 * @~english Load the page list cache data of the contents ID. 
	 * @return The loaded page list cache data.
	 * 
	 * @~japanese コンテンツIDのページリストキャッシュデータをロードします。
	 * @return  ロードしたページリストキャッシュデータです。
	 */
	public static PageList loadPages(Context context, String contentId) {
		PageList resultList = new PageList();
		resultList.setName(contentId);
		
		Cursor mCursor = null;
		try {
			mCursor = CacheDatabase.getPageDao(context).queryByContent(contentId);
			
			// The array is sized before the loop, so a content item with no cached rows yields an
			// empty array rather than null.
			resultList.setPages(new Page[mCursor.getCount()]);
			
			boolean hasNext = mCursor.moveToFirst();
			int i = 0;
			for(; hasNext; hasNext = mCursor.moveToNext()) {
				resultList.getPages()[i] = new Page();
				
				// The page id comes from each row, but the position id is always the requested
				// content ID, and the page number column becomes the sheet number.
				PageInfo pageInfo = new PageInfo(mCursor.getString(mCursor.getColumnIndex("_page_id")));
				pageInfo.setId(contentId);
				pageInfo.setSheetNumber(mCursor.getInt(mCursor.getColumnIndex("_page_number")));
				
				resultList.getPages()[i].setPosition(pageInfo);
				// The remaining columns map onto Page fields by position, not by meaning: update
				// date becomes summary, device type context, label prefix, comment suffix,
				// validity kind and page image title.
				resultList.getPages()[i].setSummary(mCursor.getString(mCursor.getColumnIndex("_update_date")));
				resultList.getPages()[i].setContext(mCursor.getString(mCursor.getColumnIndex("_device_type")));
				resultList.getPages()[i].setPrefix(mCursor.getString(mCursor.getColumnIndex("_label")));
				resultList.getPages()[i].setSuffix(mCursor.getString(mCursor.getColumnIndex("_comment")));
				resultList.getPages()[i].setKind(mCursor.getInt(mCursor.getColumnIndex("_validity")));
				resultList.getPages()[i].setTitle(mCursor.getString(mCursor.getColumnIndex("_page_image")));
				i++;
			}
		} finally {
			if(mCursor != null) mCursor.close();
		}
		
		return resultList;
	}
	
}
