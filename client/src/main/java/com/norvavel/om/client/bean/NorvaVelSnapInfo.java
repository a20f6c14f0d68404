/*
 * Holds one snapshot as decoded fields. snapName, fatherName and wwn are strings where
 * NorvaVelSnapInfoReserve has fixed-size byte arrays, and the numeric fields have the same names,
 * types and order as there. Every field is a plain getter/setter pair, and toString prints all
 * nine.
 */
package com.norvavel.om.client.bean;

/**
 * A snapshot as the agent reports it (SNAP236). fatherName is the source volume.
 */
public class NorvaVelSnapInfo {
    private String snapName;

    private String fatherName;

    private int status;

    /**
     * snapSize and realSize are separate ints, and no relation between them is checked; toString
     * prints both as they are.
     */
    private int snapSize;

    private int realSize;

    /**
     * deletePriority is stored as given; no ordering or range is applied to it here.
     */
    private int deletePriority;

    private long createTime;

    private int poolId;

    /**
     * wwn may be null, and string concatenation in toString then prints the word null for it.
     */
    private String wwn;

    public String getSnapName() {
        return snapName;
    }

    public void setSnapName(String snapName) {
        this.snapName = snapName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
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

    public String getWwn() {
        return wwn;
    }

    public void setWwn(String wwn) {
        this.wwn = wwn;
    }

    @Override
    public String toString() {
        return "NorvaVelSnapInfo{snapName=" + snapName + ", fatherName=" + fatherName + ", status=" + status
                + ", snapSize=" + snapSize + ", realSize=" + realSize + ", deletePriority=" + deletePriority
                + ", createTime=" + createTime + ", poolId=" + poolId + ", wwn=" + wwn + "}";
    }
}
