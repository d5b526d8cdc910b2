/*
 * Callback pair a running search uses to report progress values and per-issue results.
 */
package jp.co.dalvozo.newsstand.feature.search;

import java.util.ArrayList;

public interface SearchListener {
    void onProgress(int state);

    void onIssueFound(String issueId, ArrayList<SearchResult> result);
}
