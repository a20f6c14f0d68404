package com.norvavel.om.client.service.impl;

import com.norvavel.om.client.bean.NorvaVelPoolInfo;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.common.Constants;
import com.norvavel.om.client.common.MessageDispatcher;
import com.norvavel.om.client.common.NorvaVelSSLContext;
import com.norvavel.om.client.common.RequestMessage;
import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.util.AES256Util;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.ServiceUtils;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Requests shared by the API flavours: WWNs, pools, cluster identity, and the TLS switch. Each request
 * starts with the float IP; every reply body is little-endian and starts with an i32 code, and a non-zero
 * reply header is thrown as NorvaVelExcep(header).
 */
public class NorvaVelCommonManager {
    private static final Logger LOGGER = Logger.getLogger(NorvaVelCommonManager.class);

    /**
     * Pool id that asks command 109 for every pool.
     */
    private static final int ALL_POOLS = -1;

    /**
     * The pool type text that ends a 44-byte pool record.
     */
    private static final int POOL_TYPE_TEXT_LENGTH = 12;

    /**
     * Switches the agent connection between TLS and plain, and the dispatcher to the matching port.
     */
    public void changeSslSwitch(boolean newSslSwitchFlag, MessageDispatcher dispatcher) {
        NorvaVelSSLContext sslContext = NorvaVelSSLContext.getInstance();
        sslContext.setUseSSL(newSslSwitchFlag);
        dispatcher.setPort(newSslSwitchFlag ? sslContext.getAgentSSLPort() : sslContext.getAgentNormalPort());
        LOGGER.info("ssl switch set to " + newSslSwitchFlag + ", agent port " + dispatcher.getPort());
    }

    /**
     * Reads the 16 raw WWN bytes at the reply cursor.
     *
     * @return 32 upper-case hex characters; all zeros means no WWN
     */
    public String getCreateVolumeWWN(ResponseMessage response) {
        return AES256Util.parseByte2HexStr(
                ServiceUtils.getSpecifyBytes(response.getMsgBody(), response.getPos(), Constants.VBS_WWN_LENTH));
    }

    /**
     * Command 271: IP · s96 name · r8; reply i32 code · 16 WWN bytes. The name is a volume or a snapshot.
     */
    public String queryVolumeWWNByName(String floatIp, String[] ips, String name, MessageDispatcher dispatcher) {
        RequestMessage request = newRequest(CommandCode.QUERY_VOLUME_WWN_BY_VOLNAME, floatIp);
        request.addStringToMsgBody(name, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(Constants.ZERO_FILLER, Constants.NUM8, ByteOrder.BIG_ENDIAN);
        return getCreateVolumeWWN(send(ips, request, dispatcher, "query volume wwn"));
    }

    /**
     * Command 109 for one pool; NO_POOL_EXIST when the agent does not list it.
     */
    public NorvaVelPoolInfo queryPoolInfo(String[] ips, int poolId, String floatIp, MessageDispatcher dispatcher) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        NorvaVelPoolInfo poolInfo = querySinglePoolCmd(ips, poolId, floatIp, dispatcher).get(poolId);
        if (poolInfo == null) {
            LOGGER.error("[queryPoolInfo] pool " + poolId + " does not exist");
            throw new NorvaVelExcep(NorvaVelError.NO_POOL_EXIST, "pool does not exist");
        }
        return poolInfo;
    }

    public Map<Integer, NorvaVelPoolInfo> queryAllPoolInfo(String[] ips, String floatIp, MessageDispatcher dispatcher) {
        CommonUtils.checkIP(ips);
        return querySinglePoolCmd(ips, ALL_POOLS, floatIp, dispatcher);
    }

    /**
     * Command 1363: IP · s32 poolType · r32; reply as command 109, with the pools of that type.
     */
    public Map<Integer, NorvaVelPoolInfo> queryPoolType(String[] ips, String type, String floatIp,
        MessageDispatcher dispatcher) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.POOL_TYPE_LENGTH_JAVA - 1, type);
        RequestMessage request = newRequest(CommandCode.QUERY_POOL_TYPE_CMD, floatIp);
        request.addStringToMsgBody(type, Constants.POOL_TYPE_LENGTH_JAVA, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(Constants.ZERO_FILLER, Constants.NUM32, ByteOrder.BIG_ENDIAN);
        return readPools(send(ips, request, dispatcher, "query pool type"));
    }

    public String getNorvaVelIdentifier(String[] ips, String floatIp, MessageDispatcher dispatcher) {
        return queryText(ips, CommandCode.GET_NORVAVEL_IDENTIFIER, floatIp, dispatcher, "get identifier");
    }

    public String getNorvaVelClusterVersion(String[] ips, String floatIp, MessageDispatcher dispatcher) {
        return queryText(ips, CommandCode.GET_NORVAVEL_CLUSTER_VERSION, floatIp, dispatcher, "get cluster version");
    }

    /**
     * Command 109: IP · s96 zeros · i32be poolId · r8.
     */
    private Map<Integer, NorvaVelPoolInfo> querySinglePoolCmd(String[] ips, int poolId, String floatIp,
        MessageDispatcher dispatcher) {
        RequestMessage request = newRequest(CommandCode.QUERY_SINGLE_POOL_CMD, floatIp);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, Constants.ZERO_FILLER, poolId);
        request.addStringToMsgBody(Constants.ZERO_FILLER, Constants.NUM8, ByteOrder.BIG_ENDIAN);
        return readPools(send(ips, request, dispatcher, "query pool"));
    }

    /**
     * Commands 1365 and 1366: IP · r8; reply i32 code · s128 text.
     */
    private String queryText(String[] ips, int commandCode, String floatIp, MessageDispatcher dispatcher,
        String action) {
        CommonUtils.checkIP(ips);
        RequestMessage request = newRequest(commandCode, floatIp);
        request.addStringToMsgBody(Constants.ZERO_FILLER, Constants.NUM8, ByteOrder.BIG_ENDIAN);
        return send(ips, request, dispatcher, action).getStringFromMsgBody(Constants.NUM128, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads r8 · u16 count at the cursor, then count pool records of 44 bytes: i32 poolId · i64 total ·
     * i64 used · i64 allocated · i32 poolModel · s12 poolType.
     */
    private Map<Integer, NorvaVelPoolInfo> readPools(ResponseMessage response) {
        response.getStringFromMsgBody(Constants.NUM8, ByteOrder.LITTLE_ENDIAN);
        int count = CommonUtils.unsignedShortToInt(response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN));
        Map<Integer, NorvaVelPoolInfo> pools = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int poolId = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
            NorvaVelPoolInfo poolInfo = new NorvaVelPoolInfo();
            poolInfo.setPoolId(poolId);
            poolInfo.setTotalCapacity(response.getLongFromMsgBody(ByteOrder.LITTLE_ENDIAN));
            poolInfo.setUsedCapacity(response.getLongFromMsgBody(ByteOrder.LITTLE_ENDIAN));
            poolInfo.setAllocCapacity(response.getLongFromMsgBody(ByteOrder.LITTLE_ENDIAN));
            poolInfo.setPoolModel(response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN));
            poolInfo.setPoolType(response.getStringFromMsgBody(POOL_TYPE_TEXT_LENGTH, ByteOrder.LITTLE_ENDIAN));
            pools.put(poolId, poolInfo);
        }
        return pools;
    }

    private RequestMessage newRequest(int commandCode, String floatIp) {
        RequestMessage request = new RequestMessage();
        request.setCommandType(commandCode);
        request.addIpToMsgBody(floatIp, ByteOrder.BIG_ENDIAN);
        return request;
    }

    /**
     * Sends the request, throws a non-zero header, and moves the cursor past the i32 code of the body.
     */
    private ResponseMessage send(String[] ips, RequestMessage request, MessageDispatcher dispatcher, String action) {
        ResponseMessage response = dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[" + action + "] failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, action + " failed");
        }
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        return response;
    }
}
