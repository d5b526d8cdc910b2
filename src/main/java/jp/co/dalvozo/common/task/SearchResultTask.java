package jp.co.dalvozo.common.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import jp.co.dalvozo.common.model.content.SearchItem;

/**
 * Returns one SearchItem that wraps the query itself. No text is searched.
 */
public class SearchResultTask extends AsyncTask {
	private SearchResultTask.Callback listener;
	private String query;
	
	public interface Callback {
		void onResults(List<SearchItem> results);
	}
	
	public SearchResultTask(SearchResultTask.Callback listener, String query) {
		super();
		this.query = null;
		this.listener = listener;
		this.query = query;
	}
	
	private static List<SearchItem> buildResults(String query) {
		List<SearchItem> results = new LinkedList<SearchItem>();
		SearchItem item = new SearchItem(1, "", query);
		results.add(item);
		return results;
	}

	protected List<SearchItem> search(Void... params) {
		return buildResults(this.query);
	}
	
	protected void deliverResults(List<SearchItem> results) {
		// listener is not null-checked here, so it must be given non-null.
		listener.onResults(results);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return search((Void[]) args);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResults((List<SearchItem>) result);
	}
}
