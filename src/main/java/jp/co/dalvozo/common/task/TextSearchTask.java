/*
 * Searches the text entries of a StringMap case-insensitively for the string passed to execute,
 * and streams the matches to the SearchListener grouped by PageInfo page index. For each
 * occurrence it builds a TextPosition from PageInfo lookups and a SearchResultText holding the
 * match offsets. Matches accumulate until the group changes; then the previous group's name, its
 * distinct page names and its results are delivered, and whatever remains after the loop is
 * flushed the same way. A final status of 0, or -10000 on cancellation, goes to onStatus.
 */
package jp.co.dalvozo.common.task;

import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.listener.SearchListener;
import jp.co.dalvozo.common.model2.SearchResultText;
import jp.co.dalvozo.common.model2.TextPosition;
import jp.co.dalvozo.common.support.StringUtils;
import jp.co.dalvozo.library.cache2.PageInfo;
import jp.co.dalvozo.library.document.BookLayout;
import jp.co.dalvozo.library.document.StringMap;

public class TextSearchTask extends AsyncTask {
	private static final String TAG = "g";
	private final SearchListener callback;
	private final String query;
	private final StringMap dictionary;
	private final PageInfo index;
	
	public TextSearchTask(String query, StringMap dictionary, PageInfo index, SearchListener callback) {
		this.query = query;
		this.dictionary = dictionary;
		this.index = index;
		this.callback = callback;
	}

	private void notifyResult(Integer result) {
		if (this.callback != null) {
			this.callback.onStatus(result);
		}
	}

	protected Integer runSearch(Object... params) {
		// params[0] is the text matched; the query field is only used as the TextPosition id. With
		// no arguments the method returns 0 and makes no callbacks.
		if (params.length > 0) {
			String q = (String) params[0];
			List<String> pageNames = new ArrayList<String>();
			final ArrayList<SearchResultText> results = new ArrayList<SearchResultText>();
			int lastGroup = -1;

			for (StringMap.StringEntry strentry : dictionary.getEntries().values()) {
				if (isCancelled()) {
					return -10000;
				}

				// Newlines are removed first, so the offsets refer to the newline-free text, which
				// is also the text stored in each SearchResultText.
				String text = StringUtils.removeNewlines(strentry.getText());

				if (!TextUtils.isEmpty(text)) {
					int end = text.length();
					int start = 0;

					// start advances by one past each hit, so overlapping matches count: "aaa"
					// with query "aa" matches at 0 and 1. An empty query matches at every offset.
					while (start < end) {
						if (isCancelled()) {
							return -10000;
						}

						int index = text.toLowerCase().indexOf(q.toLowerCase(), start);

						if (index >= 0) {
							int index2 = index + q.length();
							String pageName = strentry.getPage();
							String regionName = strentry.getRegion();
							int group = this.index.getPageIndexOf(pageName);
							BookLayout.Page.Canvas2.Image entry = this.index.getEntryByName(pageName);

							// Matches on pages PageInfo cannot resolve are skipped.
							if (entry == null) {
								start = index + 1;
								continue;
							}

							// a new group begins: hand over the results collected for the previous one
							if (lastGroup != -1 && lastGroup != group) {
								// onSearchResults runs on the background thread, and the same
								// results list is cleared right after, so the listener must copy
								// what it keeps.
								String groupName = this.index.getPageName(lastGroup);
								Pair pair = new Pair<String, List<String>>(groupName, new ArrayList<String>(pageNames));
								this.callback.onSearchResults(pair, results);
								results.clear();
								pageNames.clear();
							}

							// Page names are kept once per group, in first-seen order.
							if (!pageNames.contains(pageName)) {
								pageNames.add(pageName);
							}

							TextPosition tp = new TextPosition();
							tp.setId(query);
							tp.setSpine(this.index.getBindingSide());
							tp.setPageId(pageName);
							tp.setAssetId(this.index.findNameByName(pageName, regionName));
							tp.setRangeId(this.index.findValueForName(pageName, regionName));
							tp.setSheetNumber(entry.getSheetNumber());
							tp.setPageNumber(entry.getPageNumber());
							tp.setStartPosition(index);
							tp.setEndPosition(index2);

							results.add(new SearchResultText(q, text, index, index2, tp));
							start = index + 1;
							lastGroup = group;
						} else {							
							start = end;
						}
					}
				}
			}

			if (!results.isEmpty()) {
				// lastGroup is set here, because results are only added after it is assigned.
				String groupName = this.index.getPageName(lastGroup);
				Pair pair = new Pair<String, List<String>>(groupName, new ArrayList<String>(pageNames));
				this.callback.onSearchResults(pair, results);
				results.clear();
				pageNames.clear();
			}
		}

		return 0;
	}

	protected void publishResult(Integer result) {
		notifyResult(result);
	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		return runSearch(arg0);
	}

	@Override
	protected void onCancelled() {
		// A cancelled runSearch returns -10000, but onPostExecute does not run after cancel, so
		// the status is reported here.
		notifyResult(-10000);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		publishResult((Integer) result);
	}
}
