/*
 * Turns the "pages" array of a search reply into SearchPage objects, in reply order, each holding
 * its matches as SearchMatch objects. Every field is read with an opt method, so a missing key
 * gives an empty string or 0 instead of an exception. Only this package can build instances, and
 * SearchIndex does so both for stored replies and for the empty result.
 */
package jp.co.dalvozo.newsstand.feature.search.index;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one store issue that hold the searched words, as GetSearchIssue.php lists them.
 */
public class SearchPages {

    /**
     * One page with its images and the places where the words stand.
     */
    public static class SearchPage {
        private final String pageId;
        private final int pageNumber;
        private final String thumbnail;
        private final String imageUrl;
        private final List<SearchMatch> matches = new ArrayList<>();

        SearchPage(JSONObject page) {
            pageId = page.optString("page_id");
            // page_no becomes 0 when it is absent or not a number.
            pageNumber = page.optInt("page_no");
            thumbnail = page.optString("thumbnail");
            imageUrl = page.optString("image");
            JSONArray array = page.optJSONArray("matches");
            // A page without a "matches" array keeps an empty list; the null check ends the loop
            // before length is read.
            for (int i = 0; array != null && i < array.length(); i++) {
                matches.add(new SearchMatch(array.optJSONObject(i)));
            }
        }

        public String getPageId() {
            return pageId;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public List<SearchMatch> getMatches() {
            return matches;
        }
    }

    /**
     * One occurrence of the words, with the text just before and after it.
     */
    public static class SearchMatch {
        private final String prefix;
        private final String match;
        private final String suffix;

        SearchMatch(JSONObject match) {
            this.prefix = match.optString("prefix");
            this.match = match.optString("match");
            this.suffix = match.optString("suffix");
        }

        public String getPrefix() {
            return prefix;
        }

        public String getMatch() {
            return match;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    /**
     * Filled once by the array constructor; the no-argument constructor leaves it empty for issues
     * with no hits.
     */
    private final ArrayList<SearchPage> pages = new ArrayList<>();

    SearchPages() {
    }

    SearchPages(JSONArray array) {
        // Each array element becomes one SearchPage, and the list keeps the reply's order.
        for (int i = 0; i < array.length(); i++) {
            pages.add(new SearchPage(array.optJSONObject(i)));
        }
    }

    public ArrayList<SearchPage> getPages() {
        return pages;
    }
}
