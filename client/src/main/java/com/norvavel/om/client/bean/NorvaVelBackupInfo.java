/*
 * Carries the sizes and creation time that createBitmapVolume reports as plain fields. They have
 * the same names, types and order as the raw NorvaVelBackupInfoReserve record, but unlike that
 * record they have setters.
 */
package com.norvavel.om.client.bean;

/**
 * Result of createBitmapVolume (BACKUP20).
 */
public class NorvaVelBackupInfo {
    private int bitmapSize;

    private int blockSize;

    private int volSize;

    /**
     * createTime is a long while the other three fields are int, matching the raw record's types.
     * This class does not fix a unit for any of them.
     */
    private long createTime;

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

    public int getVolSize() {
        return volSize;
    }

    public void setVolSize(int volSize) {
        this.volSize = volSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "NorvaVelBackupInfo{bitmapSize=" + bitmapSize + ", blockSize=" + blockSize
                + ", volSize=" + volSize + ", createTime=" + createTime + "}";
    }
}
