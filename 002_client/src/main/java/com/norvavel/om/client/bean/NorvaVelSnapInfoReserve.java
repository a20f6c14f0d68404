package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;

/**
 * SNAP236 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order.
 */
public class NorvaVelSnapInfoReserve {
    private byte[] snapName = new byte[Constants.SNAP_NAME_LENTH];

    private byte[] fatherName = new byte[Constants.SNAP_FATHER_NAME_LENTH];

    private int status;

    private int snapSize;

    private int realSize;

    private int deletePriority;

    private long createTime;

    private int poolId;

    private byte[] wwn = new byte[Constants.VBS_WWN_LENTH];

    public byte[] getSnapName() {
        return snapName;
    }

    public void setSnapName(byte[] snapName) {
        this.snapName = snapName;
    }

    public byte[] getFatherName() {
        return fatherName;
    }

    public void setFatherName(byte[] fatherName) {
        this.fatherName = fatherName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSnapSize() {
        return snapSize;
    }

    public void setSnapSize(int snapSize) {
        this.snapSize = snapSize;
    }

    public int getRealSize() {
        return realSize;
    }

    public void setRealSize(int realSize) {
        this.realSize = realSize;
    }

    public int getDeletePriority() {
        return deletePriority;
    }

    public void setDeletePriority(int deletePriority) {
        this.deletePriority = deletePriority;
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
