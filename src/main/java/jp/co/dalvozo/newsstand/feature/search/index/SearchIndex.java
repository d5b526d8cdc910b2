/*
 * Keeps one process-wide map from issue id to the pages found in that issue. contains parses each
 * search reply and stores it when it has pages, getResult reads a result back and gives an empty
 * SearchPages for a miss, and reset clears everything before a new search. All three methods are
 * synchronized on the single instance, so replies can arrive from other threads.
 */
package jp.co.dalvozo.newsstand.feature.search.index;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The replies of the store search, kept per issue until the next search resets them. A reply is
 * {"issue_id": id, "pages": [{"page_id", "page_no", "thumbnail", "image", "matches": [{"prefix",
 * "match", "suffix"}]}]}, or empty when the issue does not hold the words.
 */
public class SearchIndex {
    private static final SearchIndex instance = new SearchIndex();

    private final Map<String, SearchPages> results = new HashMap<>();

    private SearchIndex() {
    }

    public static SearchIndex getInstance() {
        return instance;
    }

    /**
     * Keeps the pages of a reply under its issue id.
     *
     * @return true when the reply names at least one page
     */
    public synchronized boolean contains(String reply) {
        // Malformed JSON, or a reply without "pages" or "issue_id", is treated like a reply with
        // no hits: nothing is stored and false is returned.
        try {
            JSONObject json = new JSONObject(reply);
            SearchPages pages = new SearchPages(json.getJSONArray("pages"));
            // A reply with no pages leaves the map unchanged.
            if (pages.getPages().isEmpty()) {
                return false;
            }
            // A later reply for the same issue id replaces the earlier pages.
            results.put(json.getString("issue_id"), pages);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized void reset() {
        results.clear();
    }

    /**
     * The pages found in the issue; none when the last search found nothing there.
     */
    public synchronized SearchPages getResult(String issueId) {
        SearchPages pages = results.get(issueId);
        // Never returns null, so callers can read getPages directly.
        return pages != null ? pages : new SearchPages();
    }
}
