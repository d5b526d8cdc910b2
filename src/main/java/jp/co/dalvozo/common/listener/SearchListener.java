/*
 * Callback that receives search results as a string-to-list pair plus SearchResultText snippets,
 * and integer status codes.
 */
package jp.co.dalvozo.common.listener;

import android.support.v4.util.Pair;

import java.util.ArrayList;

import jp.co.dalvozo.common.model2.SearchResultText;

public interface SearchListener {
    void onSearchResults(Pair<String, ArrayList<String>> map, ArrayList<SearchResultText> list);

    void onStatus(int status);
}
