/*
 * Generic page of results holding the items, a count and a cursor string.
 */
package net.lorlafen.mobile.paging;

import java.util.List;

public final class PageResult<T> {
    private int count;
    private List<? extends T> items;
    /**
     * Starts empty rather than null.
     */
    private String cursor = "";

    /**
     * Unchecked cast from the wildcard list type; items is null until assigned.
     */
    public final List<T> getItems() {
        return (List<T>) this.items;
    }

    public final int getCount() {
        return this.count;
    }

    public final String getCursor() {
        return this.cursor;
    }
}
