/*
 * Presents a copy of a list as consecutive pages of pageSize items and computes each page on
 * demand from the copied items instead of storing pages. size() is the rounded-up page count, and
 * get(index) copies the matching range into a new list. Later changes to the source list or to
 * returned pages therefore do not affect this view.
 */
package com.brarilia.mavapi.paging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link List} based on the initial set of items split into pages.
 * <p>
 * The items list is cut into pages with {@link #partition(List, int)} method and returned as a List view.
 *
 * @param <T> the type of elements in the list
 **/
public final class PagedList<T> extends AbstractList<List<T>> {
    public final List<T> items;
    public final int pageSize;

    public PagedList(List<T> items, int pageSize) {
        this.items = new ArrayList<>(items);
        this.pageSize = pageSize;
    }

    /**
     * Partition the items list into pages of size non-greater than pageSize.
     *
     * @param items    the initial list from which to create pages
     * @param pageSize the maximum size of a page
     * @param <T>      the type of elements in the list
     * @return the PagedList instance
     */
    public static <T> PagedList<T> partition(List<T> items, int pageSize) {
        return new PagedList<>(items, pageSize);
    }

    /**
     * @return the items in the page with the specified index.
     */
    @Override
    public List<T> get(int index) {
        // For 7 items and pageSize 3, size() is ceil(7/3) = 3, and get(2) spans from 6 to min(9,
        // 7) = 7, a last page of one item. get(3) gives from 9 and to 7, so from >= to and the
        // call throws.
        int from = index * pageSize;
        int to = Math.min(from + pageSize, items.size());
        if (from >= to) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of the list range <0," + (size() - 1) + ">");
        }
        return new ArrayList<>(items.subList(from, to));
    }

    /**
     * @return the page count into which the input list was split.
     */
    @Override
    public int size() {
        return (int) Math.ceil((double) items.size() / (double) pageSize);
    }
}
