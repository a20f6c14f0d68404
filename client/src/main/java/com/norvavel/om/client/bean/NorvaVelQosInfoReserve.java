package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;

/**
 * QOSINFO76 record. Raw record, filled by ServiceUtils.byteArrayToBean in field order.
 */
public class NorvaVelQosInfoReserve {
    private byte[] qosName = new byte[Constants.QOS_NAME_MAX_BYTES];

    private long createTime;

    private int qosParaNum;

    public byte[] getQosName() {
        return qosName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getQosParaNum() {
        return qosParaNum;
    }
}
