package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;

/**
 * QOSPOOL68 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order.
 */
public class NorvaVelQosPoolInfoReserve {
    private int poolId;

    private byte[] qosName = new byte[Constants.QOS_NAME_MAX_BYTES];

    public int getPoolId() {
        return poolId;
    }

    public byte[] getQosName() {
        return qosName;
    }
}
