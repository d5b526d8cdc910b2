/*
 * Builds and holds the display snippet for one search hit. The constructor cuts content around the
 * hit into a prefix, a main part and a suffix, adding an ellipsis where context beyond
 * contextLength characters is cut. It stores the joined resultText together with the hit's
 * TextPosition. Getters expose the parts, and toString reads the page and sheet numbers from the
 * position.
 */
package jp.co.dalvozo.common.model2;

import jp.co.dalvozo.common.support.StringUtils;

public class SearchResultText {

    /**
     * Static, so one context width of 30 characters is shared by every instance.
     */
    private static int contextLength = 30;
    private TextPosition position;
    private String resultText;
    private String resultTextPrefix;
    private String resultTextMain;
    private String resultTextSuffix;

    // Builds the hit snippet, shortening long context on either side with an ellipsis
    public SearchResultText(String query, String content, int pos, int query_len, TextPosition tPosition) {
        // pos and query_len must be valid indices into content with pos no greater than query_len,
        // or substring throws.
        String strTextPrefix;
        StringBuilder resultTextStr = new StringBuilder();
        // The prefix is only cut when more than 30 characters precede the hit; at pos 30 or less
        // the whole start of content is kept with no ellipsis, e.g. pos 50 gives an ellipsis plus
        // content[20,50).
        if (pos > contextLength) {
            resultTextStr.append("…");
            int pos_start = pos - contextLength;
            resultTextStr.append(content.substring(pos_start, pos));
            strTextPrefix = "…" + content.substring(pos_start, pos);
        } else {
            resultTextStr.append(content.substring(0, pos));
            strTextPrefix = content.substring(0, pos);
        }
        setResultTextPrefix(strTextPrefix);
        // The main part runs from pos up to index query_len, so query_len serves as an end index
        // into content.
        setResultTextMain(content.substring(pos, query_len));
        String strTextSuffix;
        // Example: content length 100, pos 50, query_len 55, query length 5: 45 characters remain
        // after index 55, more than 5 + 30, so the suffix is content[55,85) plus an ellipsis; with
        // 35 or fewer remaining, the whole tail is kept.
        if (content.substring(query_len).length() > query.length() + contextLength) {
            resultTextStr.append(content.substring(pos, contextLength + pos));
            resultTextStr.append("…");
            strTextSuffix = content.substring(query_len, contextLength + query_len) + "…";
        } else {
            resultTextStr.append(content.substring(pos));
            strTextSuffix = content.substring(query_len);
        }
        setResultTextSuffix(strTextSuffix);
        setResultText(resultTextStr.toString());
        setPosition(tPosition);
    }

    @Deprecated
    public SearchResultText(TextPosition position, String resultText, String resultTextPrefix, String resultTextMain, String resultTextSuffix) {
    }

    public TextPosition getPosition() {
        return position;
    }

    protected void setResultText(String strResultText) {
        resultText = strResultText;
    }

    public void setPosition(TextPosition textPosition) {
        position = textPosition;
    }

    public String getResultText() {
        return StringUtils.nullToEmpty(resultText);
    }

    protected void setResultTextPrefix(String strResultTextPrefix) {
        resultTextPrefix = strResultTextPrefix;
    }

    public String getResultTextPrefix() {
        return StringUtils.nullToEmpty(resultTextPrefix);
    }

    protected void setResultTextMain(String strResultTextMain) {
        resultTextMain = strResultTextMain;
    }

    public String getResultTextMain() {
        return StringUtils.nullToEmpty(resultTextMain);
    }

    protected void setResultTextSuffix(String strResultTextSuffix) {
        resultTextSuffix = strResultTextSuffix;
    }

    public String getResultTextSuffix() {
        return StringUtils.nullToEmpty(resultTextSuffix);
    }

    /**
     * A position must be set first, since its sheet and page numbers are read without a null
     * check.
     */
    public String toString() {
        return "{ sheetNumber=" + getPosition().getSheetNumber() + ", pageNumber=" + getPosition().getPageNumber() + ", resultTextPrefix=" + getResultTextPrefix() + ", resultTextMain=" + getResultTextMain() + ", resultTextSuffix=" + getResultTextSuffix() + " }";
    }
}
