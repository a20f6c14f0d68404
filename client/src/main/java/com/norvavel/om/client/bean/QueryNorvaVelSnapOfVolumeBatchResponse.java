/*
 * Adds a list of one volume's snapshots to the inherited paging numbers. The list is stored by
 * reference and stays null until set, and toString splices the parent's pairs into its own braces.
 */
package com.norvavel.om.client.bean;

import java.util.List;

/**
 * One page of snapshots of a volume.
 */
public class QueryNorvaVelSnapOfVolumeBatchResponse extends NorvaVelQueryBatchBase {
    private List<NorvaVelSnapInfo> snapInfoList;

    public List<NorvaVelSnapInfo> getSnapInfoList() {
        return snapInfoList;
    }

    public void setSnapInfoList(List<NorvaVelSnapInfo> snapInfoList) {
        this.snapInfoList = snapInfoList;
    }

    @Override
    public String toString() {
        return "QueryNorvaVelSnapOfVolumeBatchResponse{" + super.toString() + ", snapInfoList=" + snapInfoList
                + "}";
    }
}
