/*
 * Reads every bookmark row of a content into a ResourceInfo named after the content id, with one
 * HitEntry per row in cursor order. The hit array is sized from the cursor's row count before
 * iterating, so the index always stays inside it. The cursor is closed in a finally block even if
 * reading a column throws.
 */
package jp.co.dalvozo.library.cache;

import android.content.Context;
import android.database.Cursor;

import jp.co.dalvozo.common.model2.HitEntry;
import jp.co.dalvozo.common.model2.ResourceInfo;
import jp.co.dalvozo.common.model2.TextPosition;

public final class PageCacheLoader extends ContentCacheManager {
	
	@SuppressWarnings("unused")
	private static final String TAG = "c";
	
	private PageCacheLoader() {
	}
	
	public static ResourceInfo loadPageInfos(Context context, String contentId) {
		ResourceInfo ret = new ResourceInfo();
		ret.setName(contentId);
		Cursor cursor = null;
		try {
			cursor = CacheDatabase.getPageDao(context).queryByContent(contentId);
			ret.setHits(new HitEntry[cursor.getCount()]);
			int i = 0;
			for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
				ret.getHits()[i] = new HitEntry();
				TextPosition pos = new TextPosition();
				pos.setId(contentId);
				pos.setPageId(cursor.getString(cursor.getColumnIndex("_page_id")));
				pos.setPageNumber(cursor.getInt(cursor.getColumnIndex("_page_number")));
				ret.getHits()[i].setPosition(pos);
				// Row columns fill HitEntry slots under other names: update date to summary,
				// device type to context, label to prefix, comment to suffix, validity to kind and
				// page image to title.
				ret.getHits()[i].setSummary(cursor.getString(cursor.getColumnIndex("_update_date")));
				ret.getHits()[i].setContext(cursor.getString(cursor.getColumnIndex("_device_type")));
				ret.getHits()[i].setPrefix(cursor.getString(cursor.getColumnIndex("_label")));
				ret.getHits()[i].setSuffix(cursor.getString(cursor.getColumnIndex("_comment")));
				ret.getHits()[i].setKind(cursor.getInt(cursor.getColumnIndex("_validity")));
				ret.getHits()[i].setTitle(cursor.getString(cursor.getColumnIndex("_page_image")));
				i++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	
}
