/*
 * Orders Issue objects by a sort type and a sign multiplier, sortOrder, both fixed at
 * construction; the raw Comparator casts both arguments to Issue.
 */
package jp.co.dalvozo.newsstand.base;

import java.util.Comparator;

import jp.co.dalvozo.newsstand.model.Issue;

public class SortComparator implements Comparator {

    private final int sortType;
    private final int sortOrder;

    public SortComparator(int sortType, int sortOrder) {
        this.sortType = sortType;
        this.sortOrder = sortOrder;
    }

    public int compareItems(Issue lhs, Issue rhs) {
        switch (this.sortType) {

            case 10:
                // Type 10 compares selection first, and a selected lhs yields sortOrder; when both
                // items have the same selection state, control falls through to type 11's
                // getReleased ordering.
                if (lhs.isSelected() != rhs.isSelected()) {
                    return lhs.isSelected() ? this.sortOrder : -this.sortOrder;
                }
            case 11:
                return this.sortOrder * lhs.getReleased().compareTo(rhs.getReleased());

            case 20:
                // If either index is "0", the items are ordered by getReleased in reverse and
                // sortOrder is ignored. Otherwise the indices are parsed as integers; for example
                // "3" against "5" with sortOrder -1 gives 2.
                if (lhs.getIndex().equals("0") || rhs.getIndex().equals("0")) {
                    return -1 * lhs.getReleased().compareTo(rhs.getReleased());
                }
                return this.sortOrder * (Integer.parseInt(lhs.getIndex()) - Integer.parseInt(rhs.getIndex()));

            default:
                return this.sortOrder;
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((Issue) lhs, (Issue) rhs);
    }

}
