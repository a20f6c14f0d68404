/*
 * Holds one volume as decoded fields with plain getters and setters: the names and wwn as strings,
 * and the numeric fields as in NorvaVelVolumeInfoReserve. It also has dsType and encryptFlag,
 * which that raw record has no fields for. NorvaVelVolumeDetailInfo extends this class and adds a
 * QoS name, and toString prints all ten fields.
 */
package com.norvavel.om.client.bean;

/**
 * A volume as the agent reports it (VOL232). Sizes are in MB; wwn is 32 hex characters or null.
 */
public class NorvaVelVolumeInfo {
    private String volName;

    private String fatherName;

    /**
     * volSize and realSize are both int MB values, so the most either can hold is 2,147,483,647
     * MB.
     */
    private int volSize;

    private int status;

    private int realSize;

    private long createTime;

    private int poolId;

    private String wwn;

    /**
     * dsType is a single byte and encryptFlag a short, so a caller passing an int must cast, and
     * values beyond the range wrap: (byte) 200 is stored as -56.
     */
    private byte dsType;

    private short encryptFlag;

    public String getVolName() {
        return volName;
    }

    public void setVolName(String volName) {
        this.volName = volName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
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

    public String getWwn() {
        return wwn;
    }

    public void setWwn(String wwn) {
        this.wwn = wwn;
    }

    public byte getDsType() {
        return dsType;
    }

    public void setDsType(byte dsType) {
        this.dsType = dsType;
    }

    public short getEncryptFlag() {
        return encryptFlag;
    }

    public void setEncryptFlag(short encryptFlag) {
        this.encryptFlag = encryptFlag;
    }

    @Override
    public String toString() {
        return "NorvaVelVolumeInfo{volName=" + volName + ", fatherName=" + fatherName + ", volSize=" + volSize
                + ", status=" + status + ", realSize=" + realSize + ", createTime=" + createTime
                + ", poolId=" + poolId + ", wwn=" + wwn + ", dsType=" + dsType
                + ", encryptFlag=" + encryptFlag + "}";
    }
}
