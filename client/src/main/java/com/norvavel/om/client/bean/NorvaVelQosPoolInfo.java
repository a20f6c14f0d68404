/*
 * Links one pool id to a QoS policy name. It is the decoded form of NorvaVelQosPoolInfoReserve,
 * whose qosName is a fixed-size byte array, and toString prints both fields.
 */
package com.norvavel.om.client.bean;

/**
 * A pool entry of a QoS pool query (QOSPOOL68).
 */
public class NorvaVelQosPoolInfo {
    private int poolId;

    private String qosName;

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    public String getQosName() {
        return qosName;
    }

    public void setQosName(String qosName) {
        this.qosName = qosName;
    }

    @Override
    public String toString() {
        return "NorvaVelQosPoolInfo{poolId=" + poolId + ", qosName=" + qosName + "}";
    }
}
