/*
 * Holds one storage pool's figures as plain fields with getters and setters, and toString prints
 * all six. No relation between the capacities, such as used not exceeding total, is checked.
 */
package com.norvavel.om.client.bean;

/**
 * A storage pool (POOL44). Capacities are in MB.
 */
public class NorvaVelPoolInfo {
    private int poolId;

    /**
     * The capacities are long, so arithmetic on them stays in 64 bits. A used-to-total ratio must
     * be computed in floating point: for 512 and 2048 MB it gives 0.25, while long division gives
     * 0.
     */
    private long totalCapacity;

    private long usedCapacity;

    private long allocCapacity;

    private int poolModel;

    /**
     * poolType is text and poolModel an int; neither is checked or mapped to a meaning here.
     */
    private String poolType;

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    public long getTotalCapacity() {
        return totalCapacity;
    }

    public void setTotalCapacity(long totalCapacity) {
        this.totalCapacity = totalCapacity;
    }

    public long getUsedCapacity() {
        return usedCapacity;
    }

    public void setUsedCapacity(long usedCapacity) {
        this.usedCapacity = usedCapacity;
    }

    public long getAllocCapacity() {
        return allocCapacity;
    }

    public void setAllocCapacity(long allocCapacity) {
        this.allocCapacity = allocCapacity;
    }

    public int getPoolModel() {
        return poolModel;
    }

    public void setPoolModel(int poolModel) {
        this.poolModel = poolModel;
    }

    public String getPoolType() {
        return poolType;
    }

    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    @Override
    public String toString() {
        return "NorvaVelPoolInfo{poolId=" + poolId + ", totalCapacity=" + totalCapacity
                + ", usedCapacity=" + usedCapacity + ", allocCapacity=" + allocCapacity
                + ", poolModel=" + poolModel + ", poolType=" + poolType + "}";
    }
}
