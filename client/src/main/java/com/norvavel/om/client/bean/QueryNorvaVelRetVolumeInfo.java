package com.norvavel.om.client.bean;

import java.util.List;

/**
 * One page of volumes of a QoS query; queryNum is the number of entries on this page.
 */
public class QueryNorvaVelRetVolumeInfo extends NorvaVelQueryBatchBase {
    private int queryNum;

    private List<NorvaVelVolumeDetailInfo> volumeInfo;

    public int getQueryNum() {
        return queryNum;
    }

    public void setQueryNum(int queryNum) {
        this.queryNum = queryNum;
    }

    public List<NorvaVelVolumeDetailInfo> getVolumeInfo() {
        return volumeInfo;
    }

    public void setVolumeInfo(List<NorvaVelVolumeDetailInfo> volumeInfo) {
        this.volumeInfo = volumeInfo;
    }

    @Override
    public String toString() {
        return "QueryNorvaVelRetVolumeInfo{" + super.toString() + ", queryNum=" + queryNum + ", volumeInfo="
                + volumeInfo + "}";
    }
}
