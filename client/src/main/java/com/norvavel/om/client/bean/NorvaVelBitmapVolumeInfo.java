/*
 * Holds one bitmap volume as decoded fields. The three names are strings where
 * NorvaVelBitmapVolumeInfoReserve keeps fixed-size byte arrays, and the numeric fields have the
 * same names, types and order as there. Every field is a plain getter/setter pair with no
 * validation, and toString prints all nine.
 */
package com.norvavel.om.client.bean;

/**
 * A bitmap volume (BMP324): the difference between snapName1 and snapName2.
 */
public class NorvaVelBitmapVolumeInfo {
    private String volName;

    /**
     * snapName1 and snapName2 match the raw record's snapName1 and snapName2 arrays one to one.
     * Nothing here checks that they differ or are non-null.
     */
    private String snapName1;

    private String snapName2;

    private int volSize;

    private int bitmapSize;

    private int blockSize;

    /**
     * status is an int code that has no meaning defined here; toString prints the number as it is.
     */
    private int status;

    private long createTime;

    /**
     * poolId comes last here, as in the raw record, whose trailing reserved bytes have no field in
     * either class.
     */
    private int poolId;

    public String getVolName() {
        return volName;
    }

    public void setVolName(String volName) {
        this.volName = volName;
    }

    public String getSnapName1() {
        return snapName1;
    }

    public void setSnapName1(String snapName1) {
        this.snapName1 = snapName1;
    }

    public String getSnapName2() {
        return snapName2;
    }

    public void setSnapName2(String snapName2) {
        this.snapName2 = snapName2;
    }

    public int getVolSize() {
        return volSize;
    }

    public void setVolSize(int volSize) {
        this.volSize = volSize;
    }

    public int getBitmapSize() {
        return bitmapSize;
    }

    public void setBitmapSize(int bitmapSize) {
        this.bitmapSize = bitmapSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    @Override
    public String toString() {
        return "NorvaVelBitmapVolumeInfo{volName=" + volName + ", snapName1=" + snapName1
                + ", snapName2=" + snapName2 + ", volSize=" + volSize + ", bitmapSize=" + bitmapSize
                + ", blockSize=" + blockSize + ", status=" + status + ", createTime=" + createTime
                + ", poolId=" + poolId + "}";
    }
}
