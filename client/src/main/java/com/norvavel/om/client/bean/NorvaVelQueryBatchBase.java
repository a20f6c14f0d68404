/*
 * Holds the three paging numbers that each batch response subclass inherits. Its toString returns
 * only the bare pairs with no braces, and the subclasses wrap that text in their own braces.
 */
package com.norvavel.om.client.bean;

/**
 * Paging fields shared by the batch query results.
 */
public class NorvaVelQueryBatchBase {
    /**
     * The field is called pageNum here, while NorvaVelAllQosInfo, which does not extend this
     * class, calls its page field curPage.
     */
    private int pageNum;

    private int pageSize;

    private int totalNum;

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    @Override
    public String toString() {
        return "pageNum=" + pageNum + ", pageSize=" + pageSize + ", totalNum=" + totalNum;
    }
}
