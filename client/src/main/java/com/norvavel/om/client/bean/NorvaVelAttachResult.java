package com.norvavel.om.client.bean;

import com.norvavel.om.client.common.Constants;
import com.norvavel.om.client.util.ServiceUtils;

/**
 * Result of attachVolume: the reply body (i32 result, s128 devName), filled by ServiceUtils.byteArrayToBean in
 * field order.
 */
public class NorvaVelAttachResult {
    private int result;

    private byte[] devName = new byte[Constants.DEV_NAME];

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * The device name the volume is attached as, for example /dev/sdb.
     */
    public String getDevName() {
        return ServiceUtils.bytesToString(devName);
    }

    @Override
    public String toString() {
        return "NorvaVelAttachResult{result=" + result + ", devName=" + getDevName() + "}";
    }
}
