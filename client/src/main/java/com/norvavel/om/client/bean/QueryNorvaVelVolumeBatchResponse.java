/*
 * Adds a list of volumes to the inherited paging numbers. The list is held by reference and is
 * null until set, and toString wraps the parent's bare pairs in its own braces.
 */
package com.norvavel.om.client.bean;

import java.util.List;

/**
 * One page of volumes.
 */
public class QueryNorvaVelVolumeBatchResponse extends NorvaVelQueryBatchBase {
    private List<NorvaVelVolumeInfo> volumeInfoList;

    public List<NorvaVelVolumeInfo> getVolumeInfoList() {
        return volumeInfoList;
    }

    public void setVolumeInfoList(List<NorvaVelVolumeInfo> volumeInfoList) {
        this.volumeInfoList = volumeInfoList;
    }

    @Override
    public String toString() {
        return "QueryNorvaVelVolumeBatchResponse{" + super.toString() + ", volumeInfoList=" + volumeInfoList + "}";
    }
}
