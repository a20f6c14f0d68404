/*
 * Mirrors one raw volume record in declaration order, which byteArrayToBean follows, so field
 * order and types define the layout. The name and wwn arrays are preallocated to their fixed
 * widths, and the getters return the arrays themselves.
 */
package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;

/**
 * VOL232 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order.
 */
public class NorvaVelVolumeInfoReserve {
    private byte[] volName = new byte[Constants.VOLUME_NAME_LENTH];

    private byte[] fatherName = new byte[Constants.VOLUME_FATHER_NAME_LENTH];

    private int volSize;

    private int status;

    private int realSize;

    /**
     * createTime is the only eight-byte number, so moving it changes the offsets of poolId and wwn
     * after it.
     */
    private long createTime;

    private int poolId;

    private byte[] wwn = new byte[Constants.VBS_WWN_LENTH];

    public byte[] getVolName() {
        return volName;
    }

    public byte[] getFatherName() {
        return fatherName;
    }

    public int getVolSize() {
        return volSize;
    }

    public int getStatus() {
        return status;
    }

    public int getRealSize() {
        return realSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getPoolId() {
        return poolId;
    }

    public byte[] getWwn() {
        return wwn;
    }
}
