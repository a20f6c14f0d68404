/*
 * Holds one page of a paged QoS policy query as plain fields with getters and setters. Nothing
 * here checks that queryNum equals the size of qosInfoList or that the paging numbers agree with
 * each other.
 */
package com.norvavel.om.client.bean;

import java.util.List;

/**
 * One page of QoS policies; queryNum is the number of entries on this page.
 */
public class NorvaVelAllQosInfo {
    private int curPage;

    private int pageSize;

    private int totalNum;

    private int queryNum;

    /**
     * Null until setQosInfoList is called. The list is kept by reference, so later changes made
     * through the caller's reference also show here and in toString.
     */
    private List<NorvaVelQosInfo> qosInfoList;

    public int getCurPage() {
        return curPage;
    }

    public void setCurPage(int curPage) {
        this.curPage = curPage;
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

    public int getQueryNum() {
        return queryNum;
    }

    public void setQueryNum(int queryNum) {
        this.queryNum = queryNum;
    }

    public List<NorvaVelQosInfo> getQosInfoList() {
        return qosInfoList;
    }

    public void setQosInfoList(List<NorvaVelQosInfo> qosInfoList) {
        this.qosInfoList = qosInfoList;
    }

    @Override
    public String toString() {
        // The list is printed through its own toString, so each NorvaVelQosInfo and its parameter
        // map are written out in full.
        return "NorvaVelAllQosInfo{curPage=" + curPage + ", pageSize=" + pageSize + ", totalNum=" + totalNum
                + ", queryNum=" + queryNum + ", qosInfoList=" + qosInfoList + "}";
    }
}
