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

    private long createTime;

    private int poolId;

    private byte[] wwn = new byte[Constants.VBS_WWN_LENTH];

    public byte[] getVolName() {
        return volName;
    }

    public void setVolName(byte[] volName) {
        this.volName = volName;
    }

    public byte[] getFatherName() {
        return fatherName;
    }

    public void setFatherName(byte[] fatherName) {
        this.fatherName = fatherName;
    }

    public int getVolSize() {
        return volSize;
    }

    public void setVolSize(int volSize) {
        this.volSize = volSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRealSize() {
        return realSize;
    }

    public void setRealSize(int realSize) {
        this.realSize = realSize;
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

    public byte[] getWwn() {
        return wwn;
    }

    public void setWwn(byte[] wwn) {
        this.wwn = wwn;
    }
}
