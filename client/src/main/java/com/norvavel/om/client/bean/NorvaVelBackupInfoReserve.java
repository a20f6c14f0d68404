package com.norvavel.om.client.bean;

/**
 * BACKUP20 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order.
 */
public class NorvaVelBackupInfoReserve {
    private int bitmapSize;

    private int blockSize;

    private int volSize;

    private long createTime;

    public int getBitmapSize() {
        return bitmapSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getVolSize() {
        return volSize;
    }

    public long getCreateTime() {
        return createTime;
    }
}
