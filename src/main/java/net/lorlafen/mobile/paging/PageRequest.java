/*
 * Mutable set of paging parameters for a list request. The constructor sets every counter to 0,
 * pageNumber to 1 and pageSize to 20, while sortKey starts as null. Only some fields have
 * accessors, so the others keep their constructor values.
 */
package net.lorlafen.mobile.paging;

public final class PageRequest {
    private String sortKey;
    private Long updatedAt;
    private Integer totalCount;
    private Integer pageCount;


    private Long cursorTime;
    private  Integer filterType;


    private Integer retryCount;
    private Integer skipCount;
    private Integer resultCount;
    private Integer pageNumber;
    private Integer pageSize;
    private Integer maxCount;


    public final String getSortKey() {
        return this.sortKey;
    }

    public final Long getUpdatedAt() {
        return this.updatedAt;
    }

    public final Integer getTotalCount() {
        return this.totalCount;
    }

    /**
     * Setters take boxed values and accept null, which replaces the zero default.
     */
    public final void setFilterType(Integer num) {
        this.filterType = num;
    }

    public final void setSortKey(String str) {
        this.sortKey = str;
    }

    public final void setPageCount(Integer num) {
        this.pageCount = num;
    }

    public final void setUpdatedAt(Long l) {
        this.updatedAt = l;
    }

    public final void setTotalCount(Integer num) {
        this.totalCount = num;
    }
    public PageRequest() {
        // One boxed zero is shared by all these fields; this is harmless because Integer is
        // immutable.
        Integer zero = Integer.valueOf(0);
        this.totalCount = zero;
        this.pageCount = zero;
        this.updatedAt = 0L;
        this.cursorTime = 0L;
        this.filterType = zero;
        this.retryCount = zero;
        this.skipCount = zero;
        this.resultCount = zero;
        // Page numbers start at 1, not 0.
        this.pageNumber = 1;
        this.pageSize = 20; // DEFAULT VALUE
        this.maxCount = zero;
    }
}
