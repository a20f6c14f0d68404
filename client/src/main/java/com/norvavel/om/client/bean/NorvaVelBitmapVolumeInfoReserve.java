/*
 * Mirrors one raw bitmap volume record. Because byteArrayToBean fills fields in declaration order,
 * the order and types of the fields here are the record layout, and adding, removing or reordering
 * a field shifts every later value.
 */
package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;

/**
 * BMP324 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order; its last 8 bytes are
 * reserved and left unread.
 */
public class NorvaVelBitmapVolumeInfoReserve {
    /**
     * The arrays are allocated at declaration, so each name field has its fixed width before any
     * bytes are read into it. The getters hand out the arrays themselves, not copies.
     */
    private byte[] volName = new byte[Constants.NAME_MAX_BYTES];

    private byte[] snapName1 = new byte[Constants.NAME_MAX_BYTES];

    private byte[] snapName2 = new byte[Constants.NAME_MAX_BYTES];

    private int volSize;

    private int bitmapSize;

    private int blockSize;

    private int status;

    private long createTime;

    private int poolId;

    public byte[] getVolName() {
        return volName;
    }

    public byte[] getSnapName1() {
        return snapName1;
    }

    public byte[] getSnapName2() {
        return snapName2;
    }

    public int getVolSize() {
        return volSize;
    }

    public int getBitmapSize() {
        return bitmapSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getStatus() {
        return status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getPoolId() {
        return poolId;
    }
}
