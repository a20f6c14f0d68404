/*
 * Adds a list of bitmap volumes to the inherited paging numbers. The list is held by reference and
 * is null until set, and toString nests the parent's bare pairs inside its own braces.
 */
package com.norvavel.om.client.bean;

import java.util.List;

/**
 * One page of bitmap volumes.
 */
public class QueryNorvaVelBitmapVolumeBatchResponse extends NorvaVelQueryBatchBase {
    private List<NorvaVelBitmapVolumeInfo> bitmapInfoList;

    public List<NorvaVelBitmapVolumeInfo> getBitmapInfoList() {
        return bitmapInfoList;
    }

    public void setBitmapInfoList(List<NorvaVelBitmapVolumeInfo> bitmapInfoList) {
        this.bitmapInfoList = bitmapInfoList;
    }

    @Override
    public String toString() {
        return "QueryNorvaVelBitmapVolumeBatchResponse{" + super.toString() + ", bitmapInfoList=" + bitmapInfoList
                + "}";
    }
}
