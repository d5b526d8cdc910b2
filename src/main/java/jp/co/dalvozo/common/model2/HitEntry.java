/*
 * Mutable holder for one search hit: a kind code, a TextPosition, and title, summary, context,
 * prefix and suffix strings. The string getters pass their field through StringUtils.nullToEmpty
 * before returning it, while the position is returned as stored.
 */
package jp.co.dalvozo.common.model2;

import jp.co.dalvozo.common.support.StringUtils;

public class HitEntry {

    /**
     * Compared against 1 by isPrimary.
     */
    private int kind;
    private TextPosition position;
    private String title;
    private String summary;
    private String context;
    private String prefix;
    private String suffix;

    public void setKind(int nKind) {
        kind = nKind;
    }

    public void setTitle(String strTitle) {
        title = strTitle;
    }

    public void setPosition(TextPosition textPosition) {
        position = textPosition;
    }

    public TextPosition getPosition() {
        return position;
    }

    public String getTitle() {
        return StringUtils.nullToEmpty(title);
    }

    public void setSummary(String strSummary) {
        summary = strSummary;
    }

    public String getSummary() {
        return StringUtils.nullToEmpty(summary);
    }

    public void setContext(String strContext) {
        context = strContext;
    }

    public String getContext() {
        return StringUtils.nullToEmpty(context);
    }

    public void setPrefix(String strPrefix) {
        prefix = strPrefix;
    }

    public String getSuffix() {
        return StringUtils.nullToEmpty(suffix);
    }

    public void setSuffix(String strSuffix) {
        suffix = strSuffix;
    }

    /**
     * Only kind 1 counts as primary, so the default kind of 0 and any other value report false.
     */
    public boolean isPrimary() {
        return kind == 1;
    }
}
