package jp.co.dalvozo.common.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import jp.co.dalvozo.common.model.content.AudioItem;

/**
 * Returns one AudioItem that wraps the query itself. No text is searched.
 */
public class SearchResultTask extends AsyncTask {
	private SearchResultTask.Callback listener;
	private String query;
	
	public interface Callback {
		void onResults(List<AudioItem> results);
	}
	
	public SearchResultTask(SearchResultTask.Callback listener, String query) {
		super();
		this.listener = listener;
		this.query = query;
	}
	
	private static List<AudioItem> buildResults(String query) {
		List<AudioItem> results = new LinkedList<AudioItem>();
		AudioItem item = new AudioItem(1, "", query);
		results.add(item);
		return results;
	}

	protected List<AudioItem> search(Void... params) {
		return buildResults(this.query);
	}
	
	protected void deliverResults(List<AudioItem> results) {
		// listener is not null-checked here, so it must be given non-null.
		listener.onResults(results);
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// The raw AsyncTask hands over an Object[], so no cast to Void[]; search reads no parameters.
		return search();
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResults((List<AudioItem>) result);
	}
}
