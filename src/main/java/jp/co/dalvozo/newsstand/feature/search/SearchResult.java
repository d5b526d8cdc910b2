/*
 * Builds a search result for one issue from a Book. It keeps the issue id, the info's page id and
 * spine, one SearchHit per label, and three result text parts stored as category id, publish date
 * and shelf name. The SearchHit getters turn a null title or snippet into an empty string.
 */
package jp.co.dalvozo.newsstand.feature.search;

import java.util.ArrayList;

import jp.co.dalvozo.model.Book;
import jp.co.dalvozo.model.Label;
import jp.co.dalvozo.newsstand.util.StringUtils;

public class SearchResult {

    protected ArrayList<SearchHit> pages;
    protected String issueId;
    protected String issueTitle;
    private int spine;
    protected String title;
    protected String subtitle;
    protected String coverUrl;
    protected int pageCount;
    protected boolean free = false;

    protected String categoryId;
    protected String publishDate;
    protected String shelfName;

    public SearchResult(String issueId, Book book) {
        this.issueId = issueId;
        this.issueTitle = book.getInfo().getPageId();
        spine = book.getInfo().getSpine();

        pages = new ArrayList<>();
        for (Label label : book.getLabels()) {
            // Each hit takes the label id as its title and the label's image path as its snippet,
            // in label order.
            pages.add(new SearchHit(label.getId(), label.getImagePath(), label.getPageNumber()));
        }

        categoryId = book.getResultTextPrefix();
        publishDate = book.getResultTextMain();
        shelfName = book.getResultTextSuffix();
    }

    public int getSpine() {
        return spine;
    }

    public static class SearchHit {
        private String title;
        private String snippet;
        /**
         * The -1 is only the initial value; the sole constructor always overwrites it.
         */
        private int pageNumber = -1;

        public SearchHit(String title, String snippet, int pageNumber) {
            this.title = title;
            this.snippet = snippet;

            this.pageNumber = pageNumber;
        }

        public String getTitle() {
            return StringUtils.nullToEmpty(title);
        }

        public String getSnippet() {
            return StringUtils.nullToEmpty(snippet);
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
