package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;

/**
 * BMP324 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order.
 */
public class NorvaVelBitmapVolumeInfoReserve {
    private byte[] volName = new byte[Constants.NAME_MAX_BYTES];

    private byte[] snapName1 = new byte[Constants.NAME_MAX_BYTES];

    private byte[] snapName2 = new byte[Constants.NAME_MAX_BYTES];

    private int volSize;

    private int bitmapSize;

    private int blockSize;

    private int status;

    private long createTime;

    private int poolId;

    private byte[] reserve = new byte[Constants.NUM8];

    public byte[] getVolName() {
        return volName;
    }

    public void setVolName(byte[] volName) {
        this.volName = volName;
    }

    public byte[] getSnapName1() {
        return snapName1;
    }

    public void setSnapName1(byte[] snapName1) {
        this.snapName1 = snapName1;
    }

    public byte[] getSnapName2() {
        return snapName2;
    }

    public void setSnapName2(byte[] snapName2) {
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

    public byte[] getReserve() {
        return reserve;
    }

    public void setReserve(byte[] reserve) {
        this.reserve = reserve;
    }
}
