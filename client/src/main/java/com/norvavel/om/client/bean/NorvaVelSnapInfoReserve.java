/*
 * Mirrors one raw snapshot record field by field. Since byteArrayToBean fills fields in
 * declaration order, this class's field order and types are the layout, with the three byte arrays
 * preallocated to their fixed widths. There are only getters, and the arrays they return are the
 * record's own.
 */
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

    /**
     * wwn comes last, after poolId, so a change to any earlier field moves the offset it is read
     * from.
     */
    private byte[] wwn = new byte[Constants.VBS_WWN_LENTH];

    public byte[] getSnapName() {
        return snapName;
    }

    public byte[] getFatherName() {
        return fatherName;
    }

    public int getStatus() {
        return status;
    }

    public int getSnapSize() {
        return snapSize;
    }

    public int getRealSize() {
        return realSize;
    }

    public int getDeletePriority() {
        return deletePriority;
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
