/*
 * Paging state for pageSelect: the caller sets pageIndex and pageSize, DbTable writes back the
 * total row count. Defaults give the first page of ten rows.
 */
package com.dradavo.data.general;

/**
 * 分页信息，pageIndex 从 1 开始
 */
public class PageInfo {
    private int pageIndex = 1;
    private int pageSize = 10;
    private int rowCount;

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
