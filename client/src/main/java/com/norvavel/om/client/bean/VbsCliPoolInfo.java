/*
 * Holds one pool's test outcome: the pool id, a numeric return code and its text. poolId is a
 * short here, unlike the int pool ids elsewhere, so an id above 32,767 passed through a cast wraps
 * to a negative number.
 */
package com.norvavel.om.client.bean;

/**
 * Test result of one pool (PTEST134).
 */
public class VbsCliPoolInfo {
    private short poolId;

    private int retCode;

    private String retDesc;

    public short getPoolId() {
        return poolId;
    }

    public void setPoolId(short poolId) {
        this.poolId = poolId;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getRetDesc() {
        return retDesc;
    }

    public void setRetDesc(String retDesc) {
        this.retDesc = retDesc;
    }

    @Override
    public String toString() {
        return "VbsCliPoolInfo{poolId=" + poolId + ", retCode=" + retCode + ", retDesc=" + retDesc + "}";
    }
}
