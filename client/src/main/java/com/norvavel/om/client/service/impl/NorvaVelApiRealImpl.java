/*
 * Implements the storage client API by turning each call into binary requests to the node agents
 * and checking their replies. Most operations validate arguments with CommonUtils and append
 * fields in wire order to a RequestMessage whose body opens with the float IP. They send it
 * through the shared MessageDispatcher to the given agent IPs and throw when the reply header is
 * nonzero; some also decode records at fixed offsets in the reply body. Query and pool operations
 * go to a NorvaVelApiQueryUtils or NorvaVelCommonManager built per call from the same float IP and
 * dispatcher. Several QoS and port operations send a newer command layout first and resend an
 * older one when the agent rejects it. A constructor has to finish first: it stores the float IP,
 * sets up the shared SSL context and picks the dispatcher port from the SSL flag.
 */
package com.norvavel.om.client.service.impl;

import com.norvavel.om.client.bean.NorvaVelAllQosInfo;
import com.norvavel.om.client.bean.NorvaVelAttachResult;
import com.norvavel.om.client.bean.NorvaVelBackupInfo;
import com.norvavel.om.client.bean.NorvaVelBackupInfoReserve;
import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelCreateVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelPoolInfo;
import com.norvavel.om.client.bean.NorvaVelQosCfgInfo;
import com.norvavel.om.client.bean.NorvaVelQosInfo;
import com.norvavel.om.client.bean.NorvaVelQosInfoReserve;
import com.norvavel.om.client.bean.NorvaVelQosPoolInfo;
import com.norvavel.om.client.bean.NorvaVelQosPoolInfoReserve;
import com.norvavel.om.client.bean.NorvaVelSnapInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeAttachInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeDetailInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.bean.QueryNorvaVelBitmapVolumeBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelRetVolumeInfo;
import com.norvavel.om.client.bean.QueryNorvaVelSnapOfVolumeBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelSnapshotBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelVolumeBatchResponse;
import com.norvavel.om.client.bean.SnapshotInfo;
import com.norvavel.om.client.bean.VbsCliPoolInfo;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.common.Constants;
import com.norvavel.om.client.common.NorvaVelSSLContext;
import com.norvavel.om.client.common.MessageDispatcher;
import com.norvavel.om.client.common.RequestMessage;
import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.service.CertPwdDecrypter;
import com.norvavel.om.client.service.NorvaVelApi;
import com.norvavel.om.client.service.NorvaVelApiQueryUtils;
import com.norvavel.om.client.storageservice.ServiceCmd;
import com.norvavel.om.client.util.AES256Util;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.ServiceUtils;
import com.norvavel.om.client.util.kmc.NorvavelApiKMCUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds binary requests for the storage agents and decodes their replies. Each request starts
 * with the float IP, and field sizes and byte order must match what the agent expects, field by
 * field.
 */
public class NorvaVelApiRealImpl implements NorvaVelApi {
    private static final Logger LOGGER = Logger.getLogger(NorvaVelApiRealImpl.class);

    /**
     * Appended to the base directory given to the two-argument constructor when that argument is
     * not a properties file itself. The constant starts with a slash, so the base is joined to it
     * directly, with no separator added.
     */
    private static final String CONFIG_PATH = "/norvavel_api/cert/norvavel-api.properties";

    /**
     * Matched with String.endsWith, which is case-sensitive. A path ending in ".PROPERTIES" does
     * not match and is taken as a base directory, so the library path and key setup run for it and
     * the constant path is appended.
     */
    private static final String CONFIG_SUFFIX = ".properties";

    /**
     * Stored as a short; the pool-id checks accept it as the lowest value.
     */
    private static final short INVALID_VALUE = -1;

    /**
     * Reply codes that make the QoS and port calls resend with an older command layout.
     */
    private static final int INVALID_OPREATE = 500001;

    /**
     * Together with INVALID_OPREATE, this triggers the older-layout resend in the QoS create, set,
     * query and pool calls. The port-to-host calls check only INVALID_OPREATE, so this code
     * reaches their callers as a plain failure.
     */
    private static final int INVALID_VERSION_ERROR = 33759869;

    /**
     * Compared with String.valueOf of the map value, so a String "1" and an Integer 1 both match.
     * Any other type whose toString is "1" matches too, and a missing key gives "null", which
     * never does.
     */
    private static final String QOS_POLICY_TYPE_SHARED = "1";

    /**
     * Assigned by every constructor before it returns and written at the head of each request body
     * built here, except the power-off request, which carries only an ID field. The empty default
     * is replaced before any instance reaches a caller.
     */
    private String norvavelFloatIp = "";

    /**
     * The dispatcher comes from getInstance(). The constructors set its port, so the last
     * constructor to run decides the port it uses.
     */
    private final MessageDispatcher dispatcher = MessageDispatcher.getInstance();

    // init NorvaVelApiImpl
    public NorvaVelApiRealImpl(String norvavelFloatIp) {
        // A null IP is rejected before any SSL setup. The agent port is then chosen by the SSL
        // flag: the SSL port when SSL is on, the normal port otherwise.
        if (norvavelFloatIp == null) {
            LOGGER.error("Input norvavel float ip is null");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_ERROR);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[NorvaVelApiImpl] norvavel api float ip is:" + norvavelFloatIp);
        }

        this.norvavelFloatIp = norvavelFloatIp;
        // initConf gets the float IP itself. A false result throws NORVAVEL_ERROR, so no instance
        // is handed back while the SSL context reports a failed setup. The field was stored just
        // before this call, but the object is dropped when the constructor throws.
        if (!NorvaVelSSLContext.getInstance().initConf(norvavelFloatIp)) {
            LOGGER.error("Init norvavel ssl context failed");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_ERROR);
        }

        if (NorvaVelSSLContext.getInstance().isUseSSL()) {
            // setPort is called only when the value differs. Building several instances with the
            // same SSL setting leaves the shared dispatcher's port unchanged, while a different
            // setting moves it for every instance at once.
            if (dispatcher.getPort() != NorvaVelSSLContext.getInstance().getAgentSSLPort()) {
                dispatcher.setPort(NorvaVelSSLContext.getInstance().getAgentSSLPort());
            }
        } else {
            if (dispatcher.getPort() != NorvaVelSSLContext.getInstance().getAgentNormalPort()) {
                dispatcher.setPort(NorvaVelSSLContext.getInstance().getAgentNormalPort());
            }
        }
    }

    // init NorvaVelApiImpl
    public NorvaVelApiRealImpl(String norvavelFloatIp, String config) {
        // Same null check as the one-argument constructor, done before logging or any SSL work.
        // The config argument may be null; StringUtils.isEmpty below treats null and "" alike and
        // sends both to the float-IP setup.
        if (norvavelFloatIp == null) {
            LOGGER.error("Input norvavel float ip is null");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_ERROR);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[NorvaVelApiImpl] norvavel api float ip is:" + norvavelFloatIp);
        }

        this.norvavelFloatIp = norvavelFloatIp;
        // An empty or null config falls back to setup by float IP, like the one-argument
        // constructor.
        if (!StringUtils.isEmpty(config)) {
            String configPath = config;
            // A config that does not end in ".properties" is taken as a base directory. For
            // example, "/opt/cfg" becomes "/opt/cfg/norvavel_api/cert/norvavel-api.properties".
            if (!configPath.endsWith(CONFIG_SUFFIX)) {
                // This sets a JVM-wide system property, so it affects native library loading for
                // the whole process. It also runs before the SSL context is set up.
                System.setProperty("jna.library.path", configPath + "/norvavel_api/lib");
                // getInstance is given the norvavel_api directory under the base. Its return value
                // is not kept, so only what the call does to shared state matters here. It runs
                // before init, and the library path is set just before it.
                NorvavelApiKMCUtil.getInstance(configPath + File.separator + "norvavel_api");
                configPath = configPath + CONFIG_PATH;
            }
            // A config that already ends in ".properties" comes straight here. That route does not
            // touch jna.library.path or the key utility, and init reads the given file as is.
            if (!NorvaVelSSLContext.getInstance().init(configPath)) {
                LOGGER.error("Init norvavel ssl context by input cfg file failed");
                throw new NorvaVelExcep(NorvaVelError.NORVAVEL_ERROR);
            }
        } else {
            if (!NorvaVelSSLContext.getInstance().initConf(norvavelFloatIp)) {
                LOGGER.error("Init norvavel ssl context by default cfg file failed");
                throw new NorvaVelExcep(NorvaVelError.NORVAVEL_ERROR);
            }
        }

        // Runs only after init or initConf has succeeded, because the SSL flag and both port
        // values are read from the context those calls set up. The selection rule is the same as
        // in the one-argument constructor.
        if (NorvaVelSSLContext.getInstance().isUseSSL()) {
            if (dispatcher.getPort() != NorvaVelSSLContext.getInstance().getAgentSSLPort()) {
                dispatcher.setPort(NorvaVelSSLContext.getInstance().getAgentSSLPort());
            }
        } else {
            if (dispatcher.getPort() != NorvaVelSSLContext.getInstance().getAgentNormalPort()) {
                dispatcher.setPort(NorvaVelSSLContext.getInstance().getAgentNormalPort());
            }
        }
    }

    /**
     * IP and path must not be blank and the decrypter must not be null. All three are checked
     * before anything is loaded.
     */
    public NorvaVelApiRealImpl(String dsIp, String configPath, CertPwdDecrypter certPwdDecrypter) {
        if (StringUtils.isBlank(dsIp) || StringUtils.isBlank(configPath) || certPwdDecrypter == null) {
            LOGGER.error("[NorvaVelApi] invalid norvavel-api parameter!");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[NorvaVelApi] norvavel api float ip is:" + dsIp);
        }
        norvavelFloatIp = dsIp;

        // Unlike init and initConf in the other constructors, no result of this call is tested
        // here. Construction goes on to port selection unless the call throws. The decrypter is
        // passed through and the last argument is false.
        NorvaVelSSLContext.getInstance().loadNorvavelSslContext(dsIp, configPath, certPwdDecrypter, false);

        NorvaVelSSLContext sslContext = NorvaVelSSLContext.getInstance();
        // The same SSL-or-normal choice as the other constructors, written as one conditional. For
        // example, with SSL on, the agent SSL port is compared with the dispatcher's current port
        // and set only if they differ.
        int port = sslContext.isUseSSL() ? sslContext.getAgentSSLPort() : sslContext.getAgentNormalPort();
        if (dispatcher.getPort() != port) {
            dispatcher.setPort(port);
        }
    }

    @Override
    public void changeSslSwitch(boolean newSslSwitchFlag) {

        // A fresh manager is built for every call and handed the shared dispatcher. The float IP
        // and other fields of this object are not passed, so the switch works only through the
        // dispatcher and the manager.
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        norvavelCommonManager.changeSslSwitch(newSslSwitchFlag, dispatcher);
    }

    /**
     * cmkId and domainId are not sent. The call goes to the plain create with the given security
     * flag.
     */
    @Override
    public NorvaVelCreateVolumeInfo createVolume(String[] ips, String volName, int poolId, int volSize, int thinFlag,
        int securityVolFlag, String cmkId, String domainId) {
        return createVolume(ips, volName, poolId, volSize, thinFlag, securityVolFlag);
    }

    @Override
    public NorvaVelCreateVolumeInfo createVolume(String[] ips, String volName, int poolId, int volSize, int thinFlag) {
        // Passes a security flag of 0 into the six-argument form. That value still goes through
        // checkEncryption and is written as the last byte of the 8-byte block after the timestamp,
        // exactly like a caller-supplied flag.
        return createVolume(ips, volName, poolId, volSize, thinFlag, 0);
    }

    /**
     * The key id and domain id are limited to 37 and 16385 and fill fields of the same sizes. A
     * 16-byte reserve follows the timestamp.
     */
    @Override
    public NorvaVelCreateVolumeInfo createEncryptedVolume(String[] ips, String volName, int poolId, int volSize,
        int thinFlag, String mkId, String domainId) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(poolId, INVALID_VALUE, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(thinFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        // The key id and domain id use checkSensitiveNameValid instead of checkNameValid, which
        // the volume name uses. Each limit matches the field the value is later written into.
        CommonUtils.checkSensitiveNameValid(Constants.CMK_ID_LENGTH, mkId);
        CommonUtils.checkSensitiveNameValid(16385, domainId);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_ENCRYPTED_VOLUME);
        // Field order is the wire layout: the agent reads the body by position. Moving any append
        // here changes what the agent decodes, so new fields go only where the agent expects them.
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // makeRequest appends its trailing arguments in the order given: the volume name in a
        // NAME_MAX_BYTES field, then size, pool id and thin flag as ints, big-endian here. The
        // same call shape is shared with createVolume and createLLDvolume.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName, volSize, poolId,
                thinFlag);
        request.addStringToMsgBody(mkId, Constants.CMK_ID_LENGTH, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(domainId, 16385, ByteOrder.BIG_ENDIAN);
        // A new value is taken for each request, so a caller that repeats this call sends a
        // different timestamp each time. It is logged before it is written.
        long timeNano = ServiceUtils.getNanoTime();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("timestamp:" + timeNano);
        }
        // The timestamp is little-endian, while the IP, name and size fields above were appended
        // with big-endian order. Each field keeps the byte order the agent reads it with.
        request.addLongToMsgBody(timeNano, ByteOrder.LITTLE_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 16, ByteOrder.BIG_ENDIAN);
        // The whole ips array goes to the dispatcher; this class does not choose among the agents.
        // The reply's header is the result code checked next.
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        // A nonzero header throws NorvaVelExcep with the agent's own code, so callers get the raw
        // code and no result object is built.
        if (responseCode != 0) {
            LOGGER.error("[createEncryptedVolume] Create encrypted volume failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create encrypted volume failed");
        }
        // Reads and drops the first body int so that the next read starts on the WWN. The skip
        // must stay before getCreateVolumeWWN, which reads from the response after it.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        NorvaVelCreateVolumeInfo volumeInfo = new NorvaVelCreateVolumeInfo();
        String inputWwn = norvavelCommonManager.getCreateVolumeWWN(response);
        // A WWN of 32 zeros means none was returned, so the result's WWN stays unset.
        if (!"00000000000000000000000000000000".equals(inputWwn)) {
            volumeInfo.setWwn(inputWwn);
        }
        return volumeInfo;
    }

    // 创建卷
    public NorvaVelCreateVolumeInfo createVolume(String[] ips, String volName, int poolId, int volSize, int thinFlag,
        int securityVolFlag) {
        // Pool id may be -1 to 127 and the thin flag 0 or 1. The 95-character name limit is one
        // less than the 96-byte field.
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(poolId, INVALID_VALUE, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(thinFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        // checkEncryption validates securityVolFlag before anything is built. The flag is not
        // range-checked elsewhere and goes out as the final byte of the 8-byte block after the
        // timestamp.
        CommonUtils.checkEncryption(securityVolFlag);
        RequestMessage request = new RequestMessage();
        // The compatible create command is used whatever the security flag is. The flag travels
        // inside the body and does not select a different command.
        request.setCommandType(CommandCode.CREATE_VOLUME_CMD_COMPATIBLE);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName, volSize, poolId,
                thinFlag);
        long timeNano = ServiceUtils.getNanoTime();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("timestamp:" + timeNano);
        }
        request.addLongToMsgBody(timeNano, ByteOrder.LITTLE_ENDIAN);
        String reserve = "\0";
        // Seven reserved bytes plus the one-byte security flag fill 8 bytes after the timestamp.
        request.addStringToMsgBody(reserve, 7, ByteOrder.BIG_ENDIAN);
        // The security flag is written as a single byte, so the value that passed checkEncryption
        // must fit one byte. Seven reserve bytes come before it in the 8-byte block.
        request.addByteToMsgBody(securityVolFlag, ByteOrder.LITTLE_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createVolume] Create volume failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create volume failed");
        }
        // The first int of the body is skipped so the WWN can be read next.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        NorvaVelCreateVolumeInfo volumeInfo = new NorvaVelCreateVolumeInfo();
        String inputWwn = norvavelCommonManager.getCreateVolumeWWN(response);
        // Same all-zero rule as createEncryptedVolume: with that WWN, the result is returned with
        // its WWN never set, and no exception is raised.
        if (!"00000000000000000000000000000000".equals(inputWwn)) {
            volumeInfo.setWwn(inputWwn);
        }
        return volumeInfo;
    }

    // 删除卷
    @Override
    public void deleteVolume(String[] ips, String volName) {
        // Delegates with a delete flag of 0. That value is checked by checkDeleteType in the
        // three-argument form just like a caller-supplied flag, and then sent as one byte.
        deleteVolume(ips, volName, 0);
    }

    /**
     * Unlike most calls here, this throws NorvaVelException with a mapped code, not NorvaVelExcep.
     */
    @Override
    public void deleteVolume(String[] ips, String volName, int delFlag) {
        LOGGER.info("[deleteInnerVolume] start to delete volume.");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        // checkDeleteType validates delFlag before the request exists. Because the flag is written
        // as one byte, its accepted values have to fit in a byte.
        CommonUtils.checkDeleteType(delFlag);
        RequestMessage req = new RequestMessage();
        req.setCommandType(CommandCode.DELETE_VOLUME_CMD_COMPATIBLE);
        req.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        req.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        // The flag byte plus the seven reserved bytes after it make an 8-byte block after the
        // volume name. This request has no timestamp, unlike the create calls.
        req.addByteToMsgBody(delFlag, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        req.addStringToMsgBody(reserve, 7, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, req);
        int ret = response.getHeader();
        if (0 != ret) {
            LOGGER.error("[deleteVolume] Delete volume failed, error code:" + ret);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret), "delete volume failed");
        }
        LOGGER.info("[deleteInnerVolume] delete volume success.");
    }

    @Override
    public NorvaVelVolumeInfo queryVolume(String[] ips, String volName) {
        // Query helpers are built per call from the float IP and the shared dispatcher, so no
        // query results or cursors are kept on this object between calls. The other read-only
        // delegates below follow the same pattern.
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryVolume(ips, volName);
    }

    @Override
    public Map<String, NorvaVelVolumeInfo> queryAllVolume(String[] ips, int poolId) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryAllVolume(ips, poolId);
    }

    // 修改读写权限
    @Override
    public void changeWriteProtect(String[] ips, String volName, int writeProtect) {
        // The write-protect value must be 1 or 2 and is sent as a single byte.
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(writeProtect, Constants.LUN_RW_RIGHT_MIN, Constants.LUN_RW_RIGHT_MAX);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CHANGE_RW_PROTECT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The cast to byte makes makeRequest append the protect value as a single byte right after
        // the name field. Without the cast it would be appended as an int and move every later
        // field. A 32-byte reserve ends the body.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName, (byte) writeProtect);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 32, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[changeWriteProtect] Change volume read-write protect failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Change volume read-write protect failed");
        }
        LOGGER.info("[changeWriteProtect] Change volume read-write protect successfully");
    }

    // 创建快照
    @Override
    public void createSnapshot(String[] ips, String snapName, String srcVolName, int snapshotType) {
        CommonUtils.checkIP(ips);
        // snapshotType is limited to 0 or 1 and is appended as an int after both names. Values
        // outside that range throw before any request is built.
        CommonUtils.checkParameterRange(snapshotType, 0, 1);
        // Both names are checked in one call. On the wire the new snapshot name is written first
        // and the source volume second, which is the order the makeRequest call below uses.
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName, srcVolName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_SNAP_CMD_COMPATIBLE);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapName, srcVolName,
                snapshotType);
        long nanoTime = ServiceUtils.getNanoTime();
        // The timestamp follows the type int, and an 8-byte reserve then ends the body. It is
        // written little-endian like the other timestamps here.
        request.addLongToMsgBody(nanoTime, ByteOrder.LITTLE_ENDIAN);

        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createSnapshot] Create snapshot failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Create snapshot failed");
        }
        LOGGER.info("[createSnapshot] Create snapshot successfully");

    }

    // 删除快照
    @Override
    public void deleteSnapshot(String[] ips, String snapName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_SNAP_CMD_COMPATIBLE);

        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The name is appended directly with addStringToMsgBody, in a NAME_MAX_BYTES field. A
        // 16-byte reserve follows, and the delete body carries no timestamp.
        request.addStringToMsgBody(snapName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);

        String reserve = "\0";
        request.addStringToMsgBody(reserve, 16, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[deleteSnapshot] Delete snapshot failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Delete snapshot failed");
        }
        LOGGER.info("[deleteSnapshot] Delete snapshot successfully");
    }

    @Override
    public NorvaVelSnapInfo querySnapshot(String[] ips, String snapName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.querySnapshot(ips, snapName);
    }

    @Override
    public Map<String, NorvaVelSnapInfo> queryAllSnapshot(String[] ips, int poolId) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryAllSnapshot(ips, poolId);
    }

    // 快照复制
    @Override
    public void duplicateSnapshot(String[] ips, String snapNameSrc, String snapName, int dstVolPoolId, int smartDupFlag,
        int smartFlag) {
        // Pool id must be 0 to 127 and the smart flag 0 or 1. smartDupFlag is sent without a range
        // check.
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(dstVolPoolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(smartFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapNameSrc, snapName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_DUP_SNAP_CMD);

        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Field order: source snapshot, new snapshot name, destination pool, smartDupFlag,
        // smartFlag. The three numbers are ints, and the timestamp and an 8-byte reserve follow.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapNameSrc, snapName,
            dstVolPoolId, smartDupFlag, smartFlag);
        long nanoTime = ServiceUtils.getNanoTime();
        request.addLongToMsgBody(nanoTime, ByteOrder.LITTLE_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[duplicateSnapshot] Duplicate snapshot failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Duplicate snapshot failed");
        }
        LOGGER.info("[duplicateSnapshot] Duplicate snapshot successfully");
    }

    @Override
    public void duplicateVolume(String[] ips, String nameSrc, String nameDst, int dstPoolId) {
        CommonUtils.checkIP(ips);
        // Here the destination pool must be 0 or above; the -1 that createVolume accepts through
        // INVALID_VALUE throws here. The same bound applies in migrateVolumeCold and
        // duplicateSnapshot.
        CommonUtils.checkParameterRange(dstPoolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, nameSrc, nameDst);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DUPLICATE_VOLUME_CMD);

        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Source name, destination name and pool id go out in that order, with a 16-byte reserve
        // after them. There is no timestamp in this body.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, nameSrc, nameDst, dstPoolId);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 16, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[duplicateVolume] Duplicate volume failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Duplicate volume failed");
        }
        LOGGER.info("[duplicateVolume] Duplicate volume successfully");
    }

    @Override
    public void migrateVolumeCold(String[] ips, String volNameSrc, int dstPoolId) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(dstPoolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volNameSrc);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.MIGRATE_VOLUME_COLD_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The zero after the pool id is sent as is; there is no parameter for it.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volNameSrc, dstPoolId, 0);
        String reserve = "\0";
        // A 128-byte reserve ends this body, larger than the reserve in the other volume commands
        // here. No timestamp is sent, and the only reply check is the header.
        request.addStringToMsgBody(reserve, 128, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[migrateVolumeCold] migrateVolumeCold failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "migrateVolumeCold failed");
        }
        LOGGER.info("[migrateVolumeCold] migrateVolumeCold successfully");
    }

    // 通过快照创建多个卷
    @Override
    public void createVolumesFromSnap(String[] ips, String[] volNames, int volSize, String snapName) {
        // One size applies to every volume. The count is sent as a short, followed by the size and
        // then one 96-byte field per name.
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volNames);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_VOLUME_FROM_SNAP_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapName);
        long nanoTime = ServiceUtils.getNanoTime();
        // Here the timestamp sits between the snapshot name and the count, unlike the create calls
        // that put it near the end. The agent reads these positions in a fixed order, so the
        // appends stay in this order.
        request.addLongToMsgBody(nanoTime, ByteOrder.LITTLE_ENDIAN);
        // The cast makes the count a two-byte short. For example, 3 names give the short 3 and
        // then volSize as an int. More than 32767 names would wrap when cast to short.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, 96, (short) volNames.length, volSize);
        // Casting to Object[] passes each name as its own vararg, so every name gets its own field
        // in array order. An empty array adds no name fields after a count of 0.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, (Object[]) volNames);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createVolumesFromSnap] Create volumes from snapshot failed");
            throw new NorvaVelExcep(responseCode, "Create volumes from snapshot failed");
        }
        LOGGER.info("[createVolumesFromSnap] Create volumes from snapshot successfully");
    }

    // 通过快照创建单个卷
    @Override
    public NorvaVelCreateVolumeInfo createVolumeFromSnap(String[] ips, String volName, int volSize, String snapName) {
        // Uses the same command as the batch call, with a count of 1. The WWN comes from a second
        // query by name, not from this reply.
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName, volName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_VOLUME_FROM_SNAP_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapName);
        long nanoTime = ServiceUtils.getNanoTime();
        request.addLongToMsgBody(nanoTime, ByteOrder.LITTLE_ENDIAN);

        // 1个卷名，1个卷大小
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, (short) 1, volSize, volName);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createVolumeFromSnap] Create volume from snapshot failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Create volume from snapshot failed");
        }

        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        // A second round trip fetches the WWN by name through the same ips and dispatcher. If that
        // query throws, the exception leaves this method after the create has already succeeded on
        // the agent.
        String inputWwn = norvavelCommonManager.queryVolumeWWNByName(this.norvavelFloatIp, ips, volName, this.dispatcher);
        NorvaVelCreateVolumeInfo volumeInfo = new NorvaVelCreateVolumeInfo();
        if (!"00000000000000000000000000000000".equals(inputWwn)) {
            volumeInfo.setWwn(inputWwn);
        }

        LOGGER.info("[createVolumeFromSnap] Create volume from snapshot successfully");
        return volumeInfo;
    }

    // 查询卷的所有快照
    @Override
    public Map<String, NorvaVelSnapInfo> querySnapOfVolume(String[] ips, String volName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.querySnapOfVolume(ips, volName);
    }

    @Override
    public Map<String, NorvaVelVolumeInfo> queryVolumeOfSnap(String[] ips, String snapName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryVolumeOfSnap(ips, snapName);
    }

    @Override
    public NorvaVelPoolInfo queryPoolInfo(String[] ips, int poolID) {
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        // Pool lookups go through NorvaVelCommonManager rather than the query utils. A new manager
        // is made per call and given the float IP and dispatcher, as the other delegating calls
        // are.
        return norvavelCommonManager.queryPoolInfo(ips, poolID, this.norvavelFloatIp, this.dispatcher);
    }

    @Override
    public Map<Integer, NorvaVelPoolInfo> queryAllPoolInfo(String[] ips) {
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        return norvavelCommonManager.queryAllPoolInfo(ips, this.norvavelFloatIp, this.dispatcher);
    }

    @Override
    public void createFullVolumeFromSnap(String[] ips, String snapName, String volName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName, volName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_FULL_VOLUME_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The trailing 0 is an int after both names; no caller value feeds it. The snapshot name
        // comes first and the new volume name second, followed by a 16-byte reserve.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapName, volName, 0);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 16, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createFullVolumeFromSnap] Create full volume from snapshot failed");
            throw new NorvaVelExcep(responseCode, "Create full volume from snapshot failed");
        }
        LOGGER.info("[createFullVolumeFromSnap] Create full volume from snapshot successfully");
    }

    // NorvaVelAPI：创建 Norvavel 位图卷
    @Override
    public NorvaVelBackupInfo createBitmapVolume(String[] ips, String snapName1, String snapName2, String bmpVolName) {
        // Only snapName2 and bmpVolName are validated. A null or empty snapName1 is sent as an
        // empty 96-byte field.
        LOGGER.info("[createBitmapVolume] Create bitmap volume start.");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName2, bmpVolName);

        RequestMessage reqMsg = new RequestMessage();
        reqMsg.setCommandType(CommandCode.CREATE_BITMAP_VOLUME_CMD);
        reqMsg.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        if ((snapName1 == null) || (snapName1.isEmpty() == true)) {
            reqMsg.addStringToMsgBody("\0", Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        } else {
            reqMsg.addStringToMsgBody(snapName1, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        }
        // After snapName1 come snapName2, the bitmap volume name and an int 0, and then the
        // timestamp ends the body. Unlike most requests here, there is no reserve after the
        // timestamp.
        ServiceUtils.makeRequest(reqMsg, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapName2, bmpVolName, 0);
        long nanoTime = ServiceUtils.getNanoTime();
        reqMsg.addLongToMsgBody(nanoTime, ByteOrder.LITTLE_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, reqMsg);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createBitmapVolume] Create bitmap volume failed");
            // A failure here raises NorvaVelException with the code mapped through toEnum, as
            // deleteVolume does, not NorvaVelExcep. Callers have to catch the right type for this
            // call.
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(responseCode), "Create bitmap volume failed");
        }
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        // After the skipped int, the 20 bytes from offset 4 are decoded as the backup info.
        byte[] infoArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 4,
                Constants.NORVAVEL_BACKUP_INFO_LENGTH);
        NorvaVelBackupInfoReserve backupInfoReserve = new NorvaVelBackupInfoReserve();
        NorvaVelBackupInfo backupInfo = new NorvaVelBackupInfo();
        try {
            // The reserve bean is filled little-endian from the 20-byte slice and then copied into
            // the public NorvaVelBackupInfo by transReserveBackupInfo. The bean is never returned
            // directly.
            ServiceUtils.byteArrayToBean(backupInfoReserve, infoArray, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            LOGGER.error("[createBitmapVolume] Analyse response message error:", e);
            // The broad catch turns any decode failure, checked or runtime, into PARSE_MSG_ERROR
            // with the cause attached. A short or odd body therefore reaches callers as a parse
            // error.
            throw new NorvaVelException(NorvaVelErrorCode.PARSE_MSG_ERROR, e, "byte array to java bean error");
        }

        ServiceUtils.transReserveBackupInfo(backupInfoReserve, backupInfo);
        LOGGER.info("[createBitmapVolume] Create bitmap volume successfully.");
        return backupInfo;
    }

    @Override
    public NorvaVelBitmapVolumeInfo queryBitmapVolume(String[] ips, String bmpVolName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryBitmapVolume(ips, bmpVolName);
    }

    // 查询所有位图卷信息
    @Override
    public Map<String, NorvaVelBitmapVolumeInfo> queryAllBitmapVolume(String[] ips, int poolId) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryAllBitmapVolume(ips, poolId);
    }

    // 卷扩容
    @Override
    public void expandVolume(String[] ips, String volName, int newVolumeSizeG) {
        LOGGER.info("[expandVolume] Start expand volume");

        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.UPDATE_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The new size is appended as an int right after the name, and an 8-byte reserve follows.
        // The value is sent as given, and only the reply header is checked.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName, newVolumeSizeG);

        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[expandVolume] Expand volume failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Expand volume failed");
        }
        LOGGER.info("[expandVolume] Expand volume successfully.");
    }

    @Override
    public Map<Integer, NorvaVelPoolInfo> queryPoolType(String[] ips, String type) {
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        return norvavelCommonManager.queryPoolType(ips, type, this.norvavelFloatIp, this.dispatcher);
    }

    @Override
    public String getNorvaVelIdentifier(String[] ips) {
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        return norvavelCommonManager.getNorvaVelIdentifier(ips, this.norvavelFloatIp, this.dispatcher);
    }

    @Override
    public String getNorvaVelClusterVersion(String[] ips) {
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        return norvavelCommonManager.getNorvaVelClusterVersion(ips, this.norvavelFloatIp, this.dispatcher);
    }

    @Override
    public Map<Integer, NorvaVelVolumeAttachInfo> queryVolumeAttach(String[] ips, String volName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryVolumeAttach(ips, volName);
    }

    @Override
    public NorvaVelAttachResult attachVolume(String[] ips, String volName) {
        LOGGER.info("[attachVolume] Start to attach volume");
        CommonUtils.checkIP(ips);
        // Exactly one agent IP is allowed; more or fewer are refused before the request is built.
        if (ips.length != 1) {
            LOGGER.error("only support one agent node attach volume");
            throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "only support one agent node attach volume");
        }

        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ATTACH_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();

        /**
         * 返回结果：50151401，原因：卷已经挂载
         */
        if ((0 != responseCode) && (NorvaVelError.DSW_VBS_VOLUME_HAS_ATTACHED != responseCode)) {
            LOGGER.error("[Attach volume] Attach volume fail, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode);
        }

        NorvaVelAttachResult attachResult = new NorvaVelAttachResult();
        try {
            // The whole body is mapped onto NorvaVelAttachResult, including when the agent
            // answered with the already-attached code. Both accepted replies are decoded the same
            // way.
            ServiceUtils.byteArrayToBean(attachResult, response.getMsgBody(), ByteOrder.LITTLE_ENDIAN);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            LOGGER.error("[attachVolume] Analyse response message error.");
            // Any of the three listed failures becomes PARSE_MSG_ERROR with the cause kept. The
            // agent's header code is not included in this exception.
            throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e, "byte array to java bean error");
        }
        // The result is forced to 0, so "already attached" reads the same as a fresh attach.
        attachResult.setResult(0);
        return attachResult;
    }

    @Override
    public Map<Integer, VbsCliPoolInfo> queryTestAllPoolInfo(String[] ips, int[] vals) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryTestAllPoolInfo(ips, vals);
    }

    /**
     * One agent IP only. "Volume not attached" counts as success.
     */
    @Override
    public void detachVolume(final String[] ips, final String volName) {
        LOGGER.info("[detachVolume] Start to detach volume");

        CommonUtils.checkIP(ips);
        if (ips.length != 1) {
            LOGGER.error("only support one agent node detach volume");
            throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "only support one agent node detach volume");
        }

        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DETACH_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Same body as attachVolume, the name followed by 8 reserved bytes, but under the detach
        // command. This path sends to a single agent, unlike detachVolumeByIp.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);

        // Only the header decides the outcome; the reply body is never read, whether the detach
        // succeeded or the volume was already not attached.
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();

        /**
         * 返回结果：50151601，原因：卷未挂载
         */
        if ((0 != responseCode) && (NorvaVelError.DSW_VBS_VOLUME_NOT_ATTACH != responseCode)) {
            LOGGER.error("[Detach volume] Detach volume fail, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode);
        }

    }

    /**
     * detachVolumeByIp:(离线卸载接口). <br/>
     *
     * @param ips      入参ips
     * @param connIp   挂载卷的ip
     * @param volName  volName
     */
    @Override
    public void detachVolumeByIp(String[] ips, String connIp, String volName) {
        // Offline detach is tried in two stages. The request first goes straight to connIp, the
        // node holding the attachment. Only a retriable failure there (an error header or a
        // NorvaVelExcep) moves on to the second stage, which asks the nodes in ips to check the
        // attachment and detach it. Any other failure is thrown at once.
        LOGGER.info("[detachVolumeByIp] Start to detach volume");
        // checkIpAndName validates ips and the volume name together. connIp is not part of ips, so
        // it gets its own format check just below.
        NorvaVelApiQueryUtils.checkIpAndName(ips, Constants.NAME_LENTH_JAVA, volName);
        if (!CommonUtils.isIpFormat(connIp)) {
            LOGGER.error("detach ip format invalid.");
            throw new NorvaVelExcep(NorvaVelErrorCode.IP_INVALID_ERROR.getErrorCode(),
                    "detach ip format invalid");
        }

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DETACH_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        // Holds the failure code from the first stage. It is thrown as is unless the second stage
        // returns a code of its own that replaces it.
        int errorCode;
        try {
            // connIp is wrapped in a one-element array so that the first attempt reaches only that
            // node. A dispatcher failure there is caught below and treated like an error header.
            ResponseMessage response = this.dispatcher.sendMessageToAgent(new String[]{connIp}, request);
            errorCode = response.getHeader();
            // 在挂载卷的VBS上执行成功或卷未挂载，直接返回执行成功
            if (errorCode == 0 || errorCode == NorvaVelErrorCode.DSW_VBS_VOLUME_NOT_ATTACH.getErrorCode()) {
                LOGGER.info("[Detach volume by Ip] Detach volume successfully.");
                return;
            }
        } catch (NorvaVelExcep e) {
            // The exception's code is kept in errorCode so that the retry decision below treats a
            // thrown failure and a nonzero header the same way.
            errorCode = e.getError();
            LOGGER.error("[Detach volume by Ip] Detach volume happens exception, error code:" + errorCode);
        }
        // 根据错误码判断是否需要重试
        if (!this.dispatcher.isNeedRetryCode(NorvaVelErrorCode.toEnum(errorCode))) {
            LOGGER.error("[Detach volume by Ip] Detach volume fail, error code:" + errorCode);
            throw new NorvaVelExcep(errorCode);
        }
        // 需要重试时，下发给其他VBS检查挂载关系并卸载
        request = new RequestMessage();
        // The second stage sends a different command and body: the name followed by connIp in a
        // 60-byte field, with no 8-byte reserve. The first request is replaced, not reused.
        request.setCommandType(CommandCode.DETACH_VOLUME_BY_IP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName);
        // The 60-byte field carries the node that holds the attachment, because this request goes
        // to other nodes and not to connIp itself.
        request.addStringToMsgBody(connIp, 60, ByteOrder.BIG_ENDIAN);
        // This goes to the caller's ips, not to connIp. A node that cannot be reached in the first
        // stage can still be handled here.
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);

        // 本次只看Result字段的结果码
        int retCode = response.getResult();
        // Only the result field is checked for this command, not the header. Success and "volume
        // not attached" both end the call normally.
        if (0 == retCode || NorvaVelErrorCode.DSW_VBS_VOLUME_NOT_ATTACH.getErrorCode() == retCode) {
            LOGGER.info("[Detach volume by Ip] Detach volume to other vbs successfully.");
            return;
        } else if (NorvaVelErrorCode.DSW_VBS_FORCE_DETACH_VOL_FEATURE_CLOSE.getErrorCode() != retCode) {
            // 离线卸载特性关闭时返回第一个错误码，否则返回本次错误码
            errorCode = retCode;
        }
        // The log shows the second-stage code, but the exception may carry the first-stage code.
        // That happens when the second stage reports that the offline-detach feature is closed.
        LOGGER.error("[Detach volume by Ip] Detach volume fail, error code:" + retCode);
        throw new NorvaVelExcep(errorCode);
    }

    /**
     * volNames is one comma-separated string. Each part is name-checked, but volNum is sent as
     * given and not compared with the part count.
     */
    @Override
    public int initBatchAttachVolume(String[] ips, int volNum, String volNames) {
        LOGGER.info("[initBatchAttachVolume] Start to batch attach volume");
        CommonUtils.checkIP(ips);
        if (ips.length != 1) {
            LOGGER.error("only support one agent node attach volume");
            throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "only support one agent node attach volume");
        }

        // A null volNames throws at split. String.split drops trailing empty strings, so "a,b,"
        // gives two names, while "a,,b" keeps an empty middle part, which then goes through
        // checkNameValid.
        String[] volumeNameList = volNames.split(",");
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volumeNameList);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.BATCH_ATTACH_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The count and string length are written little-endian. The names then fill a 49664-byte
        // field.
        ServiceUtils.makeRequest(request, ByteOrder.LITTLE_ENDIAN, 96, volNum, volNames.length());
        request.addStringToMsgBody(volNames, 49664, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();

        if (0 != responseCode) {
            LOGGER.error("[BATCH Attach volume]BATCH Attach volume fail, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode);
        }
        // Every nonzero header has already thrown, so a normal return always gives 0. The reply
        // body is not read.
        return responseCode;
    }

    /**
     * Activates 1 to 512 snapshots in one request, all with command 1404. The body layout depends
     * on the count: more than 64 entries use a counted list of pairs, while 64 or fewer use two
     * fixed 64-slot arrays.
     */
    @Override
    public void activeSnapshots(String[] ips, List<SnapshotInfo> snapshots) {
        LOGGER.info("[activeSnapshots] Start to activeSnapshots");

        CommonUtils.checkIP(ips);
        // Null, empty or more than 512 entries is rejected before anything is built or sent.
        if (snapshots == null || snapshots.isEmpty() || snapshots.size() > 512) {
            LOGGER.error("[activeSnapshots]snapshotsInfo is invalid, snapshotsInfo:" + snapshots);
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        }

        RequestMessage request = new RequestMessage();
        // Only the float IP field's byte order follows the address family: little-endian for IPv4,
        // big-endian otherwise. All other fields here are written little-endian.
        ByteOrder order = CommonUtils.isIPv4(this.norvavelFloatIp) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        // More than 64 entries: the count, two zero longs and 60 pad bytes, then for each snapshot
        // a zero int, a 96-byte volume name and a 96-byte snapshot name. This layout carries no
        // timestamp.
        if (snapshots.size() > 64) {
            // Both layouts use the same command code, so the body shape is the only thing that
            // differs between them. That shape depends on the entry count alone.
            request.setCommandType(CommandCode.ACTIVE_SNAPSHOTS);
            request.addIpToMsgBody(this.norvavelFloatIp, order);
            request.addIntToMsgBody(snapshots.size(), ByteOrder.LITTLE_ENDIAN);
            request.addLongToMsgBody(0L, ByteOrder.LITTLE_ENDIAN);
            request.addLongToMsgBody(0L, ByteOrder.LITTLE_ENDIAN);
            request.addStringToMsgBody("\0", 60, ByteOrder.LITTLE_ENDIAN);
            for (SnapshotInfo snap : snapshots) {
                request.addIntToMsgBody(0, ByteOrder.LITTLE_ENDIAN);
                request.addStringToMsgBody(snap.getVolName(), Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
                // The name is checked after it is appended. If the check throws, the half-built
                // request is dropped and nothing is sent.
                CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snap.getVolName());
                request.addStringToMsgBody(snap.getSnapName(), Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
                CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snap.getSnapName());
            }
        } else {
            int size = snapshots.size();
            request.setCommandType(CommandCode.ACTIVE_SNAPSHOTS);
            request.addIpToMsgBody(this.norvavelFloatIp, order);
            request.addIntToMsgBody(size, ByteOrder.LITTLE_ENDIAN);
            // Unused slots in each fixed array are filled with empty 96-byte names. For example,
            // 10 snapshots give 10 volume names plus 54 empty slots, then 10 snapshot names plus
            // 54 empty slots.
            int remainNum = 64 - size;
            // At the boundary, 64 entries come to this branch with remainNum 0 and no empty slots
            // are written. An entry count of 65 takes the counted-list layout instead.
            for (SnapshotInfo snap : snapshots) {
                request.addStringToMsgBody(snap.getVolName(), Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
                CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snap.getVolName());
            }
            for (int i = 0; i < remainNum; i++) {
                request.addStringToMsgBody("\0", Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
            }
            for (SnapshotInfo snap : snapshots) {
                request.addStringToMsgBody(snap.getSnapName(), Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
                CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snap.getSnapName());
            }
            for (int i = 0; i < remainNum; i++) {
                request.addStringToMsgBody("\0", Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
            }
            // Only the fixed-array layout carries a timestamp, followed by 8 and then 64 bytes of
            // padding.
            long nanoTime = ServiceUtils.getNanoTime();
            request.addLongToMsgBody(nanoTime, ByteOrder.LITTLE_ENDIAN);
            request.addStringToMsgBody("\0", 8, ByteOrder.LITTLE_ENDIAN);

            request.addStringToMsgBody("\0", 64, ByteOrder.LITTLE_ENDIAN);
        }
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();

        if (0 != responseCode) {
            LOGGER.error("[activeSnapshots]active snapshots fail, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode);
        }
    }

    @Override
    public QueryNorvaVelVolumeBatchResponse queryAllVolumeBatch(String[] ips, int poolId, int pageNum, int pageSize,
        Map<String, String> volumeInfoPageParam) {
        // Paging arguments and the filter map go to the query helper unchanged; this method runs
        // no checks of its own before delegating. The sibling batch queries below work the same
        // way.
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryAllVolumeBatch(ips, poolId, pageNum, pageSize, volumeInfoPageParam);
    }

    @Override
    public QueryNorvaVelSnapshotBatchResponse queryAllSnapshotBatch(String[] ips, int poolId, int pageNum, int pageSize,
        Map<String, String> snapPageParam) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryAllSnapshotBatch(ips, poolId, pageNum, pageSize, snapPageParam);
    }

    @Override
    public QueryNorvaVelBitmapVolumeBatchResponse queryAllBitmapVolumeBatch(String[] ips, int poolId, int pageNum,
        int pageSize, Map<String, String> backupUseVolInfoParam) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryAllBitmapVolumeBatch(ips, poolId, pageNum, pageSize, backupUseVolInfoParam);
    }

    @Override
    public QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeBatch(String[] ips, String volName, int curPage,
        int pageSize, Map<String, String> snapPageParam) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.querySnapOfVolumeBatch(ips, volName, curPage, pageSize, snapPageParam);
    }

    /**
     * The call is tried first with command 3091, which carries the policy type. If the node
     * answers INVALID_OPREATE or INVALID_VERSION_ERROR, it is resent with older command 1648.
     */
    @Override
    public void createQos(String[] ips, String qosName, Map<String, Object> qosInfo) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[createQos] Start to create qos params:{}" + qosInfo);
        }
        // generateCrtSetQoS validates ips, the name and qosInfo before it builds anything. Invalid
        // input therefore throws before the first send, and nothing goes to the agent.
        RequestMessage requestWithPolicyType = generateCrtSetQoS(CommandCode.CREATE_QOS_WITH_POLICY_TYPE_CMD,
                ips, qosName, qosInfo);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, requestWithPolicyType);
        // Before falling back, a shared policy type is rejected, because the older command cannot
        // carry it.
        if (response.getHeader() == INVALID_OPREATE || response.getHeader() == INVALID_VERSION_ERROR) {
            checkPolicyType(qosInfo);
            // This removes policyType, burstMBPS and creditMBPS from the caller's own map. After a
            // fallback the caller sees those keys gone.
            dealQosInfoAdaptOldVersion(qosInfo);
            // The request is rebuilt from the stripped map, so generateCrtSetQoS validates the map
            // a second time before the older command is sent.
            RequestMessage request = generateCrtSetQoS(CommandCode.CREATE_QOS_CMD, ips, qosName, qosInfo);
            response = this.dispatcher.sendMessageToAgent(ips, request);
        }
        // This is the header of whichever request went last. After a fallback, the older command's
        // reply decides success, and the first reply is discarded.
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[createQos] Create qos failed,error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create qos failed");
        }
    }

    /**
     * Throws when the policy type is shared ("1"). If the key is missing, String.valueOf yields
     * "null", so the check passes.
     */
    private void checkPolicyType(Map<String, Object> qosInfo) {
        String policyType = String.valueOf(qosInfo.get("policyType"));
        if (QOS_POLICY_TYPE_SHARED.equals(policyType)) {
            LOGGER.error("[checkPolicyType] This command is not supported in the current VBS version.");
            throw new NorvaVelExcep(NorvaVelError.VBS_IS_NOT_SUPPORT_COMMAND, "create qos failed");
        }
    }

    /**
     * Strips the keys that the older create/set commands do not accept. The map is changed in
     * place.
     */
    private void dealQosInfoAdaptOldVersion(Map<String, Object> qosInfo) {
        // Removing an absent key changes nothing, so running this again on an already stripped map
        // leaves it as it is. Keys other than the three named ones are kept.
        if (qosInfo.containsKey("policyType")) {
            qosInfo.remove("policyType");
        }
        if (qosInfo.containsKey("burstMBPS")) {
            qosInfo.remove("burstMBPS");
        }
        if (qosInfo.containsKey("creditMBPS")) {
            qosInfo.remove("creditMBPS");
        }
    }

    @Override
    public void deleteQos(String[] ips, String qosName) {
        LOGGER.info("[deleteQos] Start to delete Qos");
        CommonUtils.checkIP(ips);
        // QoS names use their own length limit and field size, not the volume-name constants. The
        // name is followed by a 64-byte reserve.
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_QOS_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(qosName, Constants.QOS_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[deleteQos] Delete qos failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete qos failed");
        }
    }

    // qos 设置
    @Override
    public void setQos(String[] ips, String qosName, Map<String, Object> qosInfo) {
        LOGGER.info("[setQos] Start to set qos");
        // Same two-step send as createQos: the policy-type command first, then SET_QOS_CMD with
        // the map stripped of the newer keys if the agent rejects the first one.
        RequestMessage requestWithPolicyType = generateCrtSetQoS(CommandCode.SET_QOS_WITH_POLICY_TYPE_CMD,
                ips, qosName, qosInfo);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, requestWithPolicyType);
        if (response.getHeader() == INVALID_OPREATE || response.getHeader() == INVALID_VERSION_ERROR) {
            // A shared policy type throws here before the resend. So on a node that needs the
            // fallback, a set with a shared type fails with VBS_IS_NOT_SUPPORT_COMMAND instead of
            // the node's code.
            checkPolicyType(qosInfo);
            dealQosInfoAdaptOldVersion(qosInfo);
            RequestMessage request = generateCrtSetQoS(CommandCode.SET_QOS_CMD, ips, qosName, qosInfo);
            response = this.dispatcher.sendMessageToAgent(ips, request);
        }
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[setQos] Set qos failed,error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "set qos failed");
        }
    }

    @Override
    public void associatePoolQos(String[] ips, String qosName, int poolId) {
        LOGGER.info("[associatePoolQos] Start to associate pool with Qos");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ASSOCIATE_QOS_POOL);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The pool id comes before the QoS name in this body and is little-endian, while the IP
        // and name are big-endian. The pool id must be 0 or more here.
        request.addIntToMsgBody(poolId, ByteOrder.LITTLE_ENDIAN);
        request.addStringToMsgBody(qosName, Constants.QOS_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[associatePoolQos] associate pool qos failed,error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "associate pool qos failed");
        }
    }

    @Override
    public void disassociatePoolQos(String[] ips, int poolId, String qosName) {
        LOGGER.info("[disassociatePoolQos] Start to disassociate pool with Qos");
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DISASSOCIATE_QOS_POOL);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The body matches associatePoolQos field for field, even though this method takes its
        // parameters in the opposite order. Only the command code differs.
        request.addIntToMsgBody(poolId, ByteOrder.LITTLE_ENDIAN);
        request.addStringToMsgBody(qosName, Constants.QOS_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[disassociatePoolQos] disassociate pool qos failed,error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "disassociate pool qos failed");
        }
    }

    @Override
    public void associateVolumeQos(String[] ips, String qosName, String volName) {
        LOGGER.info("[associateVolumeQos] Start to associate volume with Qos");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ASSOCIATE_QOS_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Volume name first, then QoS name, then a 64-byte reserve. Each name is checked against
        // its own limit before the request is built.
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(qosName, Constants.QOS_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[associateVolumeQos] associate volume qos failed,error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "associate volume qos failed");
        }
    }

    @Override
    public void disassociateVolumeQos(String[] ips, String volName, String qosName) {
        LOGGER.info("[disassociateVolumeQos] Start to disassociate volume with Qos");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DISASSOCIATE_QOS_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Same layout as associateVolumeQos under the disassociate command, with the volume name
        // leading.
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(qosName, Constants.QOS_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[disassociateVolumeQos] disassociate volume qos failed,error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "disassociate volume qos failed");
        }
    }

    /**
     * Page size must be 1 to 20000 and the current page must be above 0. Filter keys are checked
     * against qosName with the given pattern.
     */
    @Override
    public NorvaVelAllQosInfo queryQoSInfo(String[] ips, int currentPage, int pageSize,
        Map<String, String> queryParameters) {
        LOGGER.info("[queryAllQos] Query all qos start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(pageSize, 1, 20000);
        // A page of 0 or less throws INVALID_PARAMETER here, so checkPageParam runs only for
        // positive pages.
        if (currentPage <= 0) {
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        } else {
            NorvaVelApiQueryUtils.checkPageParam(currentPage, pageSize, queryParameters, "qosName",
                "^[A-Za-z0-9_-]{1,63}$", 20000);
        }
        // 3093 is tried first. If the node answers INVALID_OPREATE or INVALID_VERSION_ERROR, 1651
        // is sent instead.
        RequestMessage requestWithPolicyType = generateCrtQueryQosInfo(CommandCode.QUERY_ALL_QOS_WITH_POLICY_TYPE_CMD,
                currentPage, pageSize, queryParameters);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, requestWithPolicyType);
        // Starts true because the first request carries the policy type. It turns false only when
        // the older command is sent, and the decoder then uses the shorter record length.
        boolean isCorrectVbsVersion = true;
        if (response.getHeader() == INVALID_OPREATE || response.getHeader() == INVALID_VERSION_ERROR) {
            RequestMessage request = generateCrtQueryQosInfo(CommandCode.QUERY_ALL_QOS_CMD,
                    currentPage, pageSize, queryParameters);
            response = this.dispatcher.sendMessageToAgent(ips, request);
            // This flag tells the decoder which record length to expect, so it must match the
            // command that produced the response.
            isCorrectVbsVersion = false;
        }
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryQoSInfo] query qoSInfo failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "query qoSInfo failed");
        }
        // The QoS type comes from the query parameters and selects the record length when the body
        // is decoded.
        int qosType = NorvaVelApiQueryUtils.checkQoSType(queryParameters);
        return getNorvavelAllQosInfo(qosType, response, isCorrectVbsVersion);
    }

    /**
     * The response header is a skipped int, the page number, the page size, the total, 64 reserved
     * bytes and the record count. That is 4+4+4+4+64+4 = 84 bytes, which is why the records are
     * read from offset 84.
     */
    private NorvaVelAllQosInfo getNorvavelAllQosInfo(int qosType, ResponseMessage response, boolean isCorrectVbsVersion) {
        // The reads move a cursor through the body, so these header fields have to be read in
        // exactly this order before the record count.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int curPage = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int pageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int totalQosNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        // The 64 reserved bytes are read as a string only to move past them, and the value is
        // dropped.
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);

        int qosNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        List<NorvaVelQosInfo> norvavelQosInfos = new ArrayList<>();
        NorvaVelAllQosInfo allQosInfos = new NorvaVelAllQosInfo();
        allQosInfos.setCurPage(curPage);
        allQosInfos.setPageSize(pageSize);
        allQosInfos.setTotalNum(totalQosNum);
        // Page number, page size and totals are taken from the reply, not from the request. They
        // reflect what the agent returned, and queryNum is the record count on this page.
        allQosInfos.setQueryNum(qosNum);
        // With zero records, an empty list is returned, never null, and the record length is never
        // worked out.
        if (0 == qosNum) {
            allQosInfos.setQosInfoList(norvavelQosInfos);
            return allQosInfos;
        }
        // The record length is worked out only when there is at least one record, because it may
        // peek at the first record's bytes at offset 84.
        int oneQoSLen = getOneQoSLen(qosType, response, isCorrectVbsVersion);
        // Reads qosNum records of equal length starting at offset 84. For example, 3 records of
        // length L take bytes 84 to 84+3L.
        byte[] qosIArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 84, qosNum * oneQoSLen);
        // The header is read little-endian, but the records are decoded big-endian.
        norvavelQosInfos = ServiceUtils.byteArrayToQosInfoList(qosIArray, ByteOrder.BIG_ENDIAN, oneQoSLen);
        allQosInfos.setQosInfoList(norvavelQosInfos);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Query all qos success!, allQosInfos =" + allQosInfos);
        }
        return allQosInfos;
    }

    /**
     * Record length depends on which command answered, since the older command's records have no
     * policy type. For type 2 it also depends on how many parameters the first record holds.
     */
    private int getOneQoSLen(int qosType, ResponseMessage response, boolean isCorrectVbsVersion) {
        int qosTypeTemp = qosType;
        // The older command's record length is the default. The longer length applies only when
        // the policy-type command produced the reply.
        int paramSize = Constants.QOS_ENTIRE_LENGTH_CUSTOM_WITHOUT_POLICYTYPE;
        if (isCorrectVbsVersion) {
            paramSize = Constants.QOS_ENTIRE_LENGTH_CUSTOM;
        }
        // For type 2, the first record is decoded on its own. If its parameter count equals the
        // size of QOS_VALID_PARAM_U2, the length for type 3 is used for every record.
        if (Constants.QOS_TYPE_BY_NULL == qosType) {
            // Only the first record is decoded to count its parameters, so every record on the
            // page is then read with the length that the first one implies.
            byte[] qosTemp = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 84, paramSize);
            NorvaVelQosInfo norvavelQosInfo = ServiceUtils.byteArrayToQosInfo(qosTemp, ByteOrder.BIG_ENDIAN, paramSize);
            if (norvavelQosInfo.getQosParaNum() == Constants.QOS_VALID_PARAM_U2.size()) {
                qosTypeTemp = Constants.QOS_TYPE_BY_U2;
            }
        }
        // The final length comes from NorvaVelApiQueryUtils, keyed by the possibly adjusted type
        // and by which command answered.
        return NorvaVelApiQueryUtils.getOneQoSInfoLen(qosTypeTemp, isCorrectVbsVersion);
    }

    /**
     * Body layout: float IP, page, page size, 64 reserved bytes, then a count of filter entries.
     * Each entry is a 48-byte key, the value's length as an int, and a 128-byte value.
     */
    private RequestMessage generateCrtQueryQosInfo(int cmdCode, int currentPage, int pageSize,
        Map<String, String> queryParameters) {
        RequestMessage request = new RequestMessage();
        request.setCommandType(cmdCode);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(currentPage, ByteOrder.LITTLE_ENDIAN);
        request.addIntToMsgBody(pageSize, ByteOrder.LITTLE_ENDIAN);
        String res = "\0";
        request.addStringToMsgBody(res, 64, ByteOrder.BIG_ENDIAN);

        // A null map is sent as a count of zero with no entries, the same as an empty map.
        int mapsize = 0;
        if (queryParameters != null) {
            mapsize = queryParameters.size();
            // The count is written before the entries so that the agent knows how many
            // key-length-value groups follow. For an empty map the count is 0 and nothing else is
            // added.
            request.addIntToMsgBody(mapsize, ByteOrder.LITTLE_ENDIAN);
            if (mapsize != 0) {
                // Entries go out in the map's iteration order, so a HashMap gives no fixed order
                // on the wire and the agent receives them in whatever order the map yields.
                for (Map.Entry<String, String> en : queryParameters.entrySet()) {
                    // The value is looked up again by key. A null value would fail on length()
                    // before the request is sent.
                    request.addStringToMsgBody(en.getKey(), 48, ByteOrder.BIG_ENDIAN);
                    String value = queryParameters.get(en.getKey());
                    request.addIntToMsgBody(value.length(), ByteOrder.LITTLE_ENDIAN);
                    // For example, key "qosName" with value "gold" becomes a 48-byte key field,
                    // the int 4 and a 128-byte field holding "gold". The length is value.length(),
                    // a count of characters.
                    request.addStringToMsgBody(value, 128, ByteOrder.BIG_ENDIAN);
                }
            }
        } else {
            mapsize = 0;
            request.addIntToMsgBody(mapsize, ByteOrder.LITTLE_ENDIAN);
        }
        return request;
    }

    // qos 查询
    @Override
    public NorvaVelQosInfo queryPoolQos(String[] ips, int poolId, int policyType) {
        // Pool QoS lives at a fixed offset. The info block is 76 bytes at offset 68, and the
        // parameter entries follow at 144, which is 68+76, at 40 bytes each.
        LOGGER.info("[queryPoolQos] query pool qos start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        // true selects the layout that carries policyType. In the fallback layout policyType is
        // not sent at all, and the pool id travels alone before 64 reserved bytes.
        RequestMessage requestWithPolicyType = generatedRequestQueryPoolQos(poolId, policyType, true);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, requestWithPolicyType);
        // The request with the policy type (3094) goes first. If the node answers INVALID_OPREATE
        // or INVALID_VERSION_ERROR, the request is resent without it (1656).
        if (response.getHeader() == INVALID_OPREATE || response.getHeader() == INVALID_VERSION_ERROR) {
            RequestMessage request = generatedRequestQueryPoolQos(poolId, policyType, false);
            response = this.dispatcher.sendMessageToAgent(ips, request);
        }
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryPoolQos] Query pool qos failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Query pool qos failed");
        }
        /*
         * 获取qosInfo的结果信息
         */
        byte[] qosIfnoArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 68, Constants.QOS_INFO_LENTH);
        NorvaVelQosInfo norvavelQosInfo = new NorvaVelQosInfo();
        NorvaVelQosInfoReserve norvavelQosInfoReserve = new NorvaVelQosInfoReserve();

        try {
            // The 76-byte block is decoded little-endian into a reserve bean and then copied into
            // the returned NorvaVelQosInfo by transReserveqosInfo.
            ServiceUtils.byteArrayToBean(norvavelQosInfoReserve, qosIfnoArray, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            LOGGER.error("[queryqos] Analysis response message error:", e);
            throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e, "byte array to java bean error");
        }
        ServiceUtils.transReserveqosInfo(norvavelQosInfoReserve, norvavelQosInfo);

        // With no parameters, an empty map is set instead of leaving the map unset.
        if (norvavelQosInfo.getQosParaNum() == 0) {
            Map<String, NorvaVelQosCfgInfo> qosCfgMap = new HashMap<String, NorvaVelQosCfgInfo>();
            norvavelQosInfo.setQosCfgMap(qosCfgMap);
            return norvavelQosInfo;
        }

        /*
         * 获取dswareQosCfgInfo的结果信息
         */

        byte[] qosCfgArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 144,
            Constants.QOS_PARA_INFO_LENTH * norvavelQosInfo.getQosParaNum());
        // For example, 3 parameters take 120 bytes starting at offset 144.
        Map<String, NorvaVelQosCfgInfo> qosCfgMap = ServiceUtils.byteArrayToQosCfgInfoMap(qosCfgArray,
            ByteOrder.LITTLE_ENDIAN);
        LOGGER.info("[queryPoolQos] Query pool qos success");
        norvavelQosInfo.setQosCfgMap(qosCfgMap);
        return norvavelQosInfo;
    }

    /**
     * Both bodies are the same size after the IP. The newer one has pool id, policy type and 60
     * reserved bytes (4+4+60), and the older one has pool id and 64 reserved bytes (4+64), so each
     * is 68 bytes.
     */
    private RequestMessage generatedRequestQueryPoolQos(int poolId, int policyType, boolean isCorrectVbsVersion) {
        RequestMessage request = new RequestMessage();
        if (isCorrectVbsVersion) {
            request.setCommandType(CommandCode.QUERY_POOL_QOS_WITH_POLICY_TYPE_CMD);
            request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
            // The pool id and the policy type are little-endian ints after the big-endian IP
            // field. Their order matches what the policy-type command expects.
            request.addIntToMsgBody(poolId, ByteOrder.LITTLE_ENDIAN);
            request.addIntToMsgBody(policyType, ByteOrder.LITTLE_ENDIAN);
            String reserve = "\0";
            request.addStringToMsgBody(reserve, 60, ByteOrder.BIG_ENDIAN);
        } else {
            request.setCommandType(CommandCode.QUERY_POOL_QOS_CMD);
            request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
            request.addIntToMsgBody(poolId, ByteOrder.LITTLE_ENDIAN);
            String reserve = "\0";
            request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);
        }
        return request;
    }

    // 查询卷的优先级
    @Override
    public NorvaVelQosInfo queryVolumeQos(String[] ips, String volName) {
        // Response layout matches queryPoolQos: a 76-byte info block at 68, then 40-byte parameter
        // entries from 144.
        LOGGER.info("[queryVolumeQos] query volume qos start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        RequestMessage request = new RequestMessage();
        // Unlike the pool query there is one command only, with no policy-type variant and no
        // older-layout retry. Any nonzero header throws.
        request.setCommandType(CommandCode.QUERY_VOLUME_QOS_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryVolumeQos] Query volume qos failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Query volume qos failed");
        }
        /*
         * 获取qosInfo的结果信息
         */
        byte[] qosIfnoArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 68, Constants.QOS_INFO_LENTH);
        NorvaVelQosInfo norvavelQosInfo = new NorvaVelQosInfo();
        NorvaVelQosInfoReserve norvavelQosInfoReserve = new NorvaVelQosInfoReserve();

        try {
            ServiceUtils.byteArrayToBean(norvavelQosInfoReserve, qosIfnoArray, ByteOrder.LITTLE_ENDIAN);
        } catch (Exception e) {
            LOGGER.error("[queryVolumeQos] Analysis response message error:", e);
            throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e, "byte array to java bean error");
        }
        ServiceUtils.transReserveqosInfo(norvavelQosInfoReserve, norvavelQosInfo);

        // With zero parameters an empty map is set and returned, and offset 144 is never read, so
        // a short body does not cause a parse error in that case.
        if (norvavelQosInfo.getQosParaNum() == 0) {
            Map<String, NorvaVelQosCfgInfo> qosCfgMap = new HashMap<String, NorvaVelQosCfgInfo>();
            norvavelQosInfo.setQosCfgMap(qosCfgMap);
            return norvavelQosInfo;
        }

        /*
         * 获取dswareQosCfgInfo的结果信息
         */

        byte[] qosCfgArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 144,
            Constants.QOS_PARA_INFO_LENTH * norvavelQosInfo.getQosParaNum());
        Map<String, NorvaVelQosCfgInfo> qosCfgMap = ServiceUtils.byteArrayToQosCfgInfoMap(qosCfgArray,
            ByteOrder.LITTLE_ENDIAN);
        LOGGER.info("[queryVolumeQos] Query volume qos success");
        norvavelQosInfo.setQosCfgMap(qosCfgMap);
        return norvavelQosInfo;
    }

    // 查询qos关联的存储池
    @Override
    public List<Integer> queryQoSAssociatedPool(String[] ips, String qosName) {
        // Response header is a skipped int, 64 reserved bytes and the pool count, which is 4+64+4
        // = 72 bytes. After that come 68-byte pool entries.
        LOGGER.info("[queryQoSAssociatedPool] query Qos associated pool start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_ASSOCIATED_POOL_WITH_QOS_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.QOS_NAME_MAX_BYTES, qosName);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryQoSAssociatedPool] Query pool failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Query pool qos failed");
        }
        // These three reads only move the cursor past the header. The entries below are sliced by
        // absolute offset from the body, not read through the cursor.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);
        int poolNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        List<Integer> poolIds = new ArrayList<Integer>();
        int offset = 0;
        // A poolNum of 0 skips the loop and returns an empty list, never null.
        for (int i = 0; i < poolNum; i++) {
            offset = i * Constants.QOS_POOL_INFO_LENGTH;
            // Entry i starts at 72 + 68*i. For example, the third entry (i = 2) starts at byte
            // 208.
            byte[] qosPoolArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), (offset + 4 + 64 + 4),
                    Constants.QOS_POOL_INFO_LENGTH);
            NorvaVelQosPoolInfo norvavelQosPoolInfo = new NorvaVelQosPoolInfo();
            NorvaVelQosPoolInfoReserve norvavelQosPoolInfoReserve = new NorvaVelQosPoolInfoReserve();

            try {
                ServiceUtils.byteArrayToBean(norvavelQosPoolInfoReserve, qosPoolArray, ByteOrder.LITTLE_ENDIAN);
            } catch (Exception e) {
                LOGGER.error("[queryQoSAssociatedPool] Analysis response message error:", e);
                throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e, "byte array to java bean error");
            }
            ServiceUtils.transReserveqosPoolInfo(norvavelQosPoolInfoReserve, norvavelQosPoolInfo);
            // Only the pool id is kept from each decoded entry; the rest of the bean is dropped.
            poolIds.add(Integer.valueOf(norvavelQosPoolInfo.getPoolId()));
        }
        return poolIds;
    }

    // 查询QoS可关联的存储池
    @Override
    public List<Integer> queryQoSDisAssociatedPool(String[] ips, String qosName, String policyType) {
        LOGGER.info("[queryQoSDisAssociatedPool] query Qos disassociated pool start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);
        // The policy type is parsed here on the first attempt. A value that is not numeric throws
        // NumberFormatException before anything is sent.
        RequestMessage requestWithPolicyType = generatedRequestQueryDisassociatedPool(qosName, policyType, true);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, requestWithPolicyType);
        // The fallback request leaves out the policy type, so parseInt does not run a second time.
        // The same two reply codes trigger it as in the other QoS queries.
        if (response.getHeader() == INVALID_OPREATE || response.getHeader() == INVALID_VERSION_ERROR) {
            RequestMessage request = generatedRequestQueryDisassociatedPool(qosName, policyType, false);
            response = this.dispatcher.sendMessageToAgent(ips, request);
        }
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryQoSAssociatedPool] Query pool failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Query pool qos failed");
        }
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);
        // Decoding is the same as in queryQoSAssociatedPool: a 72-byte header and then fixed-size
        // pool entries read by absolute offset.
        int poolNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        List<Integer> poolIds = new ArrayList<Integer>();
        int offset = 0;
        for (int i = 0; i < poolNum; i++) {
            offset = i * Constants.QOS_POOL_INFO_LENGTH;
            byte[] qosPoolArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), (offset + 4 + 64 + 4),
                    Constants.QOS_POOL_INFO_LENGTH);
            NorvaVelQosPoolInfo norvavelQosPoolInfo = new NorvaVelQosPoolInfo();
            NorvaVelQosPoolInfoReserve norvavelQosPoolInfoReserve = new NorvaVelQosPoolInfoReserve();

            try {
                ServiceUtils.byteArrayToBean(norvavelQosPoolInfoReserve, qosPoolArray, ByteOrder.LITTLE_ENDIAN);
            } catch (Exception e) {
                LOGGER.error("[queryQoSDisAssociatedPool] Analysis response message error:", e);
                throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e, "byte array to java bean error");
            }
            ServiceUtils.transReserveqosPoolInfo(norvavelQosPoolInfoReserve, norvavelQosPoolInfo);
            poolIds.add(Integer.valueOf(norvavelQosPoolInfo.getPoolId()));
        }
        return poolIds;
    }

    /**
     * As with the pool query, the newer body puts a 4-byte policy type in front of 60 reserved
     * bytes. This keeps it the same size as the older 64 reserved bytes.
     */
    private RequestMessage generatedRequestQueryDisassociatedPool(String qosName, String policyType,
            boolean isCorrectVbsVersion) {
        RequestMessage request = new RequestMessage();
        if (isCorrectVbsVersion) {
            request.setCommandType(CommandCode.QUERY_DISASSOCIATED_POOL_WITH_QOS_AND_POLICYTYPE_CMD);
            request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
            ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.QOS_NAME_MAX_BYTES, qosName);
            // parseInt throws NumberFormatException on a non-numeric or null policyType. This
            // happens while the request is built, so nothing has been sent yet.
            request.addIntToMsgBody(Integer.parseInt(policyType), ByteOrder.LITTLE_ENDIAN);
            String reserve = "\0";
            request.addStringToMsgBody(reserve, 60, ByteOrder.BIG_ENDIAN);
        } else {
            request.setCommandType(CommandCode.QUERY_DISASSOCIATED_POOL_WITH_QOS_CMD);
            request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
            ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.QOS_NAME_MAX_BYTES, qosName);
            String reserve = "\0";
            request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);
        }
        return request;
    }

    // 查询qos 关联的所有卷
    @Override
    public QueryNorvaVelRetVolumeInfo queryQoSAssociatedVolume(String[] ips, String qosName, int poolId, String type,
        int currentPage, int pageSize, Map<String, String> queryParameters) {
        // Pool must be 0 to 127 and page size 1 to 65000. The current page must be above 0, and
        // filters on keyName are matched against the given pattern.
        LOGGER.info("[queryQoSAssociatedVolume] query Qos associated pool start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);
        // The type is limited to 31 characters and written into a 32-byte field below, so even the
        // longest accepted type leaves a byte to spare.
        CommonUtils.checkNameValid(31, type);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(pageSize, 1, Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE);
        if (currentPage <= 0) {
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        } else {
            NorvaVelApiQueryUtils.checkPageParam(currentPage, pageSize, queryParameters, "keyName",
                "^[\\w\\-_.]{1,95}$", Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE);
        }

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_ASSOCIATED_VOLUME_WITH_QOS_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.QOS_NAME_MAX_BYTES, qosName);
        // After the QoS name come the pool id, the type, the page, the page size, 64 reserved
        // bytes, and then the filter count with its entries.
        request.addIntToMsgBody(poolId, ByteOrder.LITTLE_ENDIAN);
        request.addStringToMsgBody(type, 32, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(currentPage, ByteOrder.LITTLE_ENDIAN);
        request.addIntToMsgBody(pageSize, ByteOrder.LITTLE_ENDIAN);
        String res = "\0";
        request.addStringToMsgBody(res, 64, ByteOrder.BIG_ENDIAN);

        // Filters use the same key, length and value layout as generateCrtQueryQosInfo, 48 and 128
        // bytes, and a null map is sent as a count of zero.
        int mapsize = 0;
        if (queryParameters != null) {
            mapsize = queryParameters.size();
            request.addIntToMsgBody(mapsize, ByteOrder.LITTLE_ENDIAN);
            if (mapsize != 0) {
                for (Map.Entry<String, String> en : queryParameters.entrySet()) {
                    request.addStringToMsgBody(en.getKey(), 48, ByteOrder.BIG_ENDIAN);
                    String value = queryParameters.get(en.getKey());
                    request.addIntToMsgBody(value.length(), ByteOrder.LITTLE_ENDIAN);
                    request.addStringToMsgBody(value, 128, ByteOrder.BIG_ENDIAN);
                }
            }
        } else {
            request.addIntToMsgBody(mapsize, ByteOrder.LITTLE_ENDIAN);
        }

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryQoSAssociatedPool] Query pool failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Query pool qos failed");
        }
        // The cursor reads follow the reply header in order: a skipped int, page, size, total, 64
        // reserved bytes, then the count of volumes on this page.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int retPageNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int retPageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int totalNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);

        int volNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        List<NorvaVelVolumeDetailInfo> retVolumeInfos = new ArrayList<NorvaVelVolumeDetailInfo>();
        QueryNorvaVelRetVolumeInfo volumeInfo = new QueryNorvaVelRetVolumeInfo();
        volumeInfo.setPageNum(retPageNum);
        volumeInfo.setPageSize(retPageSize);
        volumeInfo.setTotalNum(totalNum);
        volumeInfo.setQueryNum(volNum);

        int offset = 0;
        // The header here is 4+4+4+4+64+4 = 84 bytes, which is the same as 4+16+64. Volume entries
        // are 332 bytes each, so n volumes take 332*n bytes from offset 84.
        if (volNum != 0) {
            // offset is 0 here, so the slice starts at byte 84. For example, 2 volumes take 664
            // bytes, from 84 up to 748.
            byte[] volumeArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), (offset + 4 + 16 + 64),
                (Constants.VOLUME_DETAIL_INFO_LENGTH * volNum));
            retVolumeInfos = ServiceUtils.byteArrayToVolumeDetailInfoList(volumeArray, ByteOrder.LITTLE_ENDIAN);
            // Every returned entry has its encrypt flag set to -1, whatever the parsed bytes held.
            retVolumeInfos.forEach(volInfo -> volInfo.setEncryptFlag((short) -1));

            volumeInfo.setVolumeInfo(retVolumeInfos);
            return volumeInfo;
        } else {
            volumeInfo.setVolumeInfo(retVolumeInfos);
            return volumeInfo;
        }
    }

    /**
     * Same request and response layout as queryQoSAssociatedVolume, but with command 1660. Entries
     * also get an encrypt flag of -1.
     */
    @Override
    public QueryNorvaVelRetVolumeInfo queryQoSAvailableAssociatedVolume(String[] ips, String qosName, int poolId,
        String type, int currentPage, int pageSize, Map<String, String> queryParameters) {
        LOGGER.info("[queryQoSAssociatedVolume] query Qos associated pool start");
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);
        CommonUtils.checkNameValid(31, type);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(pageSize, 1, Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE);
        if (currentPage <= 0) {
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        } else {
            NorvaVelApiQueryUtils.checkPageParam(currentPage, pageSize, queryParameters, "keyName",
                "^[\\w\\-_.]{1,95}$", Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE);
        }

        RequestMessage request = new RequestMessage();
        // Only the command code differs from queryQoSAssociatedVolume; the checks and the request
        // fields are identical.
        request.setCommandType(CommandCode.QUERY_DISASSOCIATED_VOLUME_WITH_QOS_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.QOS_NAME_MAX_BYTES, qosName);
        request.addIntToMsgBody(poolId, ByteOrder.LITTLE_ENDIAN);
        request.addStringToMsgBody(type, 32, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(currentPage, ByteOrder.LITTLE_ENDIAN);
        request.addIntToMsgBody(pageSize, ByteOrder.LITTLE_ENDIAN);
        String res = "\0";
        request.addStringToMsgBody(res, 64, ByteOrder.BIG_ENDIAN);

        int mapsize = 0;
        if (queryParameters != null) {
            mapsize = queryParameters.size();
            request.addIntToMsgBody(mapsize, ByteOrder.LITTLE_ENDIAN);
            if (mapsize != 0) {
                for (Map.Entry<String, String> en : queryParameters.entrySet()) {
                    request.addStringToMsgBody(en.getKey(), 48, ByteOrder.BIG_ENDIAN);
                    String value = queryParameters.get(en.getKey());
                    request.addIntToMsgBody(value.length(), ByteOrder.LITTLE_ENDIAN);
                    request.addStringToMsgBody(value, 128, ByteOrder.BIG_ENDIAN);
                }
            }
        } else {
            request.addIntToMsgBody(mapsize, ByteOrder.LITTLE_ENDIAN);
        }

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[queryQoSAssociatedPool] Query pool failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Query pool qos failed");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int retPageNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int retPageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int totalNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);

        int volNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        QueryNorvaVelRetVolumeInfo volumeInfo = new QueryNorvaVelRetVolumeInfo();
        volumeInfo.setPageNum(retPageNum);
        volumeInfo.setPageSize(retPageSize);
        volumeInfo.setTotalNum(totalNum);
        volumeInfo.setQueryNum(volNum);
        List<NorvaVelVolumeDetailInfo> retVolumeInfos = new ArrayList<NorvaVelVolumeDetailInfo>();
        // This version returns early on zero, where the associated-volume query branches. Both
        // give an empty list with the page fields already set.
        if (0 == volNum) {
            volumeInfo.setVolumeInfo(retVolumeInfos);
            return volumeInfo;
        }
        /*
         * 获取查询结果的信息
         */
        byte[] volumeArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 84,
                (Constants.VOLUME_DETAIL_INFO_LENGTH * volNum));
        retVolumeInfos = ServiceUtils.byteArrayToVolumeDetailInfoList(volumeArray, ByteOrder.LITTLE_ENDIAN);
        retVolumeInfos.forEach(volInfo -> volInfo.setEncryptFlag((short) -1));

        volumeInfo.setVolumeInfo(retVolumeInfos);
        return volumeInfo;
    }

    /**
     * Snapshot and volume names must each be 95 characters or fewer, and fill 96-byte fields.
     */
    @Override
    public void rollbackSnapshot(String[] ips, String snapName, String volumeName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volumeName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ROLLBACK_SNAPSHOT);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Two separate makeRequest calls give the same bytes as one call with both names: the
        // snapshot name first and then the volume name, each in its own field.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, snapName);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volumeName);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (0 != responseCode) {
            LOGGER.error("[rollbackSnapshot] Rollback snapshot failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "rollback snapshot failed");
        }
        LOGGER.error("[rollbackSnapshot] Rollback snapshot Successful.");
    }

    @Override
    public Map<String, Object> serviceCmd(Map<String, String> serviceCmds) {
        // A new ServiceCmd is built for each call. Neither the float IP nor the dispatcher of this
        // object is passed to it, so it does not use this instance's connection settings.
        return new ServiceCmd().serviceCmd(serviceCmds);
    }

    /**
     * Volume and image sizes must be 64 to 268435456, and pool id -1 to 127. The flags thin,
     * cache, encrypted and replace must each be 0 or 1.
     */
    @Override
    public NorvaVelCreateVolumeInfo createLLDvolume(String[] ips, String volName, int poolId, int volSize, int thinFlag,
        String imageId, String dataSrcUrl, int imageSize, int offset, short cacheFlag, short encrypted,
        String cmkId, String authCredentials, int replace) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkParameterRange(poolId, INVALID_VALUE, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(volSize, Constants.VBS_VOLUME_SIZE_LOWER_LIMIT,
                Constants.VBS_VOLUME_SIZE_UPPER_LIMIT);
        CommonUtils.checkParameterRange(imageSize, 64, 268435456);
        // The offset has its own checker instead of a plain numeric range, unlike the sizes and
        // flags around it.
        CommonUtils.checkLLDVolumeOffset(offset);
        CommonUtils.checkParameterRange(thinFlag, 0, 1);
        CommonUtils.checkParameterRange(cacheFlag, 0, 1);
        CommonUtils.checkParameterRange(encrypted, 0, 1);
        CommonUtils.checkParameterRange(replace, 0, 1);

        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        // The image id is limited to 547 characters but is written into a 549-byte field. Other
        // calls validate it against 549.
        CommonUtils.checkNameValid(Constants.IMAGEID_REALLY_MAX_LENTH, imageId);
        CommonUtils.checkNameValid(Constants.DATA_SRC_URL_MAX_LENTH, dataSrcUrl);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_LLD_VOLUME);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.NAME_MAX_BYTES, volName, volSize, poolId,
                thinFlag);
        long timeNano = ServiceUtils.getNanoTime();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("timestamp:" + timeNano);
        }
        request.addLongToMsgBody(timeNano, ByteOrder.LITTLE_ENDIAN);
        // A fixed short 1 and 6 reserved bytes follow the timestamp. Together they fill 8 bytes.
        request.addShortToMsgBody(1, ByteOrder.LITTLE_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 6, ByteOrder.BIG_ENDIAN);
        /*
         * imageId,dataSrcUrl
         */
        request.addStringToMsgBody(imageId, Constants.IMAGEID_MAX_LENTH, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(dataSrcUrl, Constants.DATA_SRC_URL_MAX_LENTH, ByteOrder.BIG_ENDIAN);
        // One "\0" reserve string is reused for the 6-byte, 48-byte and 16-byte pads and is
        // reassigned before the 8-byte pad.
        request.addStringToMsgBody(reserve, 48, ByteOrder.BIG_ENDIAN);
        long innerImageId = 0;
        int domainId = 0;
        int mkId = 0;
        // The inner image id, domain id and key id are always sent as zero. This block is written
        // little-endian, unlike the name fields above.
        ServiceUtils.makeRequest(request, ByteOrder.LITTLE_ENDIAN, 0, imageSize, offset, cacheFlag, innerImageId,
            encrypted, replace, domainId, mkId);
        // When authCredentials is null, the body ends after this 16-byte reserve and cmkId is
        // ignored even if given, so no key or credentials block is sent.
        request.addStringToMsgBody(reserve, 16, ByteOrder.BIG_ENDIAN);

        /**
         * authCredentials 不为空时，下发 cmkId 与 authCredentials
         */
        if (null != authCredentials) {
            if (null != cmkId) {
                CommonUtils.checkSensitiveNameValid(Constants.CMK_ID_LENGTH, cmkId);
                request.addStringToMsgBody(cmkId, Constants.CMK_ID_LENGTH, ByteOrder.BIG_ENDIAN);
            } else {
                // With credentials but no cmkId, a fixed placeholder fills the 37-byte key field.
                // The credentials block therefore always has the same size.
                String useKeyId = "no_use_cmkid";
                request.addStringToMsgBody(useKeyId, Constants.CMK_ID_LENGTH, ByteOrder.BIG_ENDIAN);
            }

            // The credentials are checked only after the key field has been appended. A failing
            // check still throws before anything is sent, and the half-built request is dropped.
            CommonUtils.checkSensitiveNameValid(Constants.AUTH_CREDENTIALS_LENGTH, authCredentials);
            request.addStringToMsgBody(authCredentials, Constants.AUTH_CREDENTIALS_LENGTH, ByteOrder.BIG_ENDIAN);
            reserve = "\0";
            request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        }

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[createLLDVolume] Create lld volume failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create lld volume failed");
        }
        // The first int of the body is skipped and the WWN follows. An all-zero WWN leaves the
        // result's WWN unset.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        NorvaVelCreateVolumeInfo volumeInfo = new NorvaVelCreateVolumeInfo();
        String inputWwn = norvavelCommonManager.getCreateVolumeWWN(response);
        if (!"00000000000000000000000000000000".equals(inputWwn)) {
            volumeInfo.setWwn(inputWwn);
        }
        return volumeInfo;
    }

    /**
     * The image id can be up to 549 characters and fills a 549-byte field.
     */
    @Override
    public int queryImgUsingVolNum(String[] ips, String imageId) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.IMAGEID_MAX_LENTH, imageId);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_LLD_USING_IMAGE);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The image id goes into a field of IMAGEID_MAX_LENTH bytes, the same limit that checked
        // it above. A 16-byte reserve follows.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, Constants.IMAGEID_MAX_LENTH, imageId);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 16, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            // This code is treated as "no volumes use the image": the method returns 0 instead of
            // throwing.
            if (NorvaVelError.LLD_VOL_IMAGE_META_NOT_EXIST == responseCode) {
                return 0;
            }
            LOGGER.error("[queryImgUsingVolNum] queryImgUsingVolNum fail, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "queryImgUsingVolNum query fail");
        }

        // 为跳过该部分数据，无需使用
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        // 使用imageid 的卷个数
        int imageUsedVolNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        return imageUsedVolNum;
    }

    /**
     * Returns 0 on success; any other code throws.
     */
    @Override
    public int createHost(String[] ips, String hostName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_HOST_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // makeRequest with width 96 writes the host name into a 96-byte field. The name's length
        // check uses HOST_NAME_LENGTH_JAVA.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, 96, hostName);
        long timeNano = ServiceUtils.getNanoTime();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("timestamp:" + timeNano);
        }
        request.addLongToMsgBody(timeNano, ByteOrder.LITTLE_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[createHost] Create host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create volume failed");
        }
        return responseCode;
    }

    @Override
    public void deleteHost(String[] ips, String hostName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_HOST_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Written directly rather than through makeRequest, but into the same 96-byte field as in
        // createHost, followed by 8 reserved bytes and no timestamp.
        request.addStringToMsgBody(hostName, 96, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[deleteHost] Delete host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete host failed");
        }
    }

    @Override
    public int createHostGroup(String[] ips, String hostGroupName) {
        CommonUtils.checkIP(ips);
        // Host-group names are limited to 31 characters here, while the create request writes them
        // into a 96-byte field and the membership calls into 32-byte fields.
        CommonUtils.checkNameValid(31, hostGroupName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_HOST_GROUP_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, 96, hostGroupName);
        long timeNano = ServiceUtils.getNanoTime();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("timestamp:" + timeNano);
        }
        request.addLongToMsgBody(timeNano, ByteOrder.LITTLE_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[createHost] Create host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create volume failed");
        }
        return responseCode;
    }

    @Override
    public void deleteHostGroup(String[] ips, String hostGroupName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(31, hostGroupName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_HOST_GROUP_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostGroupName, 96, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[deleteHost] Delete host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete host failed");
        }
    }

    /**
     * The port name is sent twice. The 128-byte field holds it only when it is 127 characters or
     * fewer, and is empty otherwise. The 256-byte field always holds it, so names up to 223
     * characters still reach the node.
     */
    @Override
    public int createPort(String[] ips, String portName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.CREATE_ISCSI_PORT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        String originPortName = "\0";
        if (portName.length() <= Constants.PORTAL_NAME_LENGTH_JAVA) {
            originPortName = portName;
        }
        request.addStringToMsgBody(originPortName, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        // A zero byte and 32 reserved bytes follow the legacy name field. The byte 1 then comes
        // before the longer name field, and 30 reserved bytes end the body.
        request.addByteToMsgBody(0, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 32, ByteOrder.BIG_ENDIAN);// 端口保留字段
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);// 端口 IQN
        request.addStringToMsgBody("\0", 30, ByteOrder.BIG_ENDIAN);// 系统保留字段
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[createInitiator] Create initiator failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "create initiator failed");
        }
        return responseCode;
    }

    @Override
    public void deletePort(String[] ips, String portName) {

        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_ISCSI_PORT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        String originPortName = "\0";
        if (portName.length() <= Constants.PORTAL_NAME_LENGTH_JAVA) { // 确保不越界
            originPortName = portName;
        }
        // Same body as createPort under the delete command: the legacy field, the zero byte, 32
        // reserved bytes, the byte 1, the full name and a 30-byte tail.
        request.addStringToMsgBody(originPortName, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        request.addByteToMsgBody(0, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 32, ByteOrder.BIG_ENDIAN);
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 30, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[deleteHost] Delete iscsi port failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete iscsi port failed");
        }
    }

    /**
     * Tries 45956 first. Only INVALID_OPREATE, not the version error, triggers the older 900
     * layout. That layout has no marker byte and uses a 128-byte port field.
     */
    @Override
    public int addPortToHost(String[] ips, String hostName, String portName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        CommonUtils.checkNameValid(Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ADD_PORT_TO_HOST_EXP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Initiator个数
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);// 添加一个Initiator
        // The byte 1 and the 63 reserved bytes before the name take the same 64 bytes that the
        // older layout reserves at this position.
        request.addStringToMsgBody("\0", 63, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 128, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        if (response.getHeader() == INVALID_OPREATE) {
            // The fallback is built from scratch and the first request is discarded. Only its
            // header decides the outcome after the resend.
            request = new RequestMessage();
            request.setCommandType(CommandCode.ADD_PORT_TO_HOST);
            request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
            request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
            request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Initiator个数
            request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);// 系统保留字段
            // The older layout has a single name field of PORTAL_NAME_ORIGIN_SIZE bytes, followed
            // by a 64-byte tail.
            request.addStringToMsgBody(portName, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
            request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
            response = this.dispatcher.sendMessageToAgent(ips, request);
        }
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[addPortToHost] add port to host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "add port to host failed");
        }
        return responseCode;
    }

    /**
     * Same two layouts as addPortToHost: 45957 first, then 901 on INVALID_OPREATE only.
     */
    @Override
    public void delPortFromHost(String[] ips, String hostName, String portName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        CommonUtils.checkNameValid(Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        RequestMessage req = new RequestMessage();
        req.setCommandType(CommandCode.DEL_PORT_FROM_HOST_EXP);
        req.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        req.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        req.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);
        req.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        req.addStringToMsgBody("\0", 63, ByteOrder.BIG_ENDIAN);
        req.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        req.addStringToMsgBody("\0", 128, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, req);
        // The fallback runs on INVALID_OPREATE only, the same as addPortToHost. A version error
        // fails the call directly.
        if (response.getHeader() == INVALID_OPREATE) {
            req = new RequestMessage();
            req.setCommandType(CommandCode.DEL_PORT_FROM_HOST);
            req.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
            req.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
            req.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Initiator个数
            req.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);// 系统保留字段
            req.addStringToMsgBody(portName, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
            req.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
            response = this.dispatcher.sendMessageToAgent(ips, req);
        }
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[deleteHost] Delete host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete host failed");
        }
    }

    /**
     * Always maps exactly one LUN, with id 0 in the request.
     */
    @Override
    public int addLunToHost(String[] ips, String hostName, String volName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ADD_LUN_TO_HOST);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Lun个数
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        // The volume name and the LUN id form the single entry that follows the count and the 64
        // reserved bytes, and a 64-byte tail ends the body.
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(0, ByteOrder.BIG_ENDIAN);// lunId
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[addLunMapping] add LUN to host failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "add lun to host failed");
        }
        return responseCode;
    }

    /**
     * The LUN id is sent as -1.
     */
    @Override
    public void delLunFromHost(String[] ips, String hostName, String volName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DEL_LUN_FROM_HOST);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Lun个数
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(-1, ByteOrder.BIG_ENDIAN);// lunId
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[delLunMapping] Delete LUN failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete lun from host failed");
        }
    }

    @Override
    public int addHostToHostGroup(String[] ips, String hostName, String hostGroupName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        CommonUtils.checkNameValid(31, hostGroupName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ADD_HOST_TO_HOST_GROUP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Here the group name fills a 32-byte field. Then come the host count 1, 64 reserved
        // bytes, the host name and a 64-byte tail.
        request.addStringToMsgBody(hostGroupName, 32, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Host个数
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[addHostToHostGroup] add host to host group failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "add host to host group failed");
        }
        return responseCode;
    }

    @Override
    public void delHostFromHostGroup(String[] ips, String hostName, String hostGroupName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        CommonUtils.checkNameValid(31, hostGroupName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_HOST_FROM_HOST_GROUP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostGroupName, 32, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Host个数
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[delHostFromHostGroup] Delete host from host group failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete host from host group failed");
        }
    }

    @Override
    public int addVolumeToHostGroup(String[] ips, String volName, String hostGroupName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        CommonUtils.checkNameValid(31, hostGroupName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ADD_LUN_TO_HOST_GROUP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Same shape as addHostToHostGroup, but the entry is a volume name with LUN id 0 instead
        // of a host name.
        request.addStringToMsgBody(hostGroupName, 32, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Lun个数
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(0, ByteOrder.BIG_ENDIAN);// lunId
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[addVolumeToHostGroup] add volume to host group failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "add volume to host group failed");
        }
        return responseCode;
    }

    @Override
    public void delVolumeFromHostGroup(String[] ips, String volName, String hostGroupName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        CommonUtils.checkNameValid(31, hostGroupName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DELETE_LUN_FROM_HOST_GROUP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostGroupName, 32, ByteOrder.BIG_ENDIAN);
        request.addShortToMsgBody(1, ByteOrder.BIG_ENDIAN);// 下发Lun个数
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        // Unlike delLunFromHost, which sends -1, this delete sends LUN id 0 in the entry.
        request.addShortToMsgBody(0, ByteOrder.BIG_ENDIAN);// lunId
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[delVolumeFromHostGroup] Delete lun from host group failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete lun from host group failed");
        }
    }

    /**
     * Response: a skipped int, the LUN count, 64 reserved bytes. Then each LUN takes a 96-byte
     * name, a short id and 64 reserved bytes, which is 162 bytes per LUN.
     */
    @Override
    public List<Map<String, Object>> queryHostLunInfo(String[] ips, String hostName) {
        CommonUtils.checkIP(ips);
        CommonUtils.checkNameValid(Constants.HOST_NAME_LENGTH_JAVA, hostName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_HOST_ALL_LUN);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostName, Constants.HOST_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[delVolumeFromHostGroup] Delete lun from host group failed, error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "delete lun from host group failed");
        }
        List<Map<String, Object>> norvavelLunResultList = new ArrayList<>();
        // Entries are read through the cursor one after another, so the per-entry reads must take
        // exactly the 162 bytes each LUN occupies.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int lunNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);
        // For example, lunNum 2 reads two name, id and reserve groups in turn. A lunNum of 0
        // returns an empty list.
        for (int i = 0; i < lunNum; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            String lunName = response.getStringFromMsgBody(Constants.NAME_MAX_BYTES, ByteOrder.LITTLE_ENDIAN);
            map.put("lunName", lunName);
            short lunId = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
            // lunId is stored in the map as a boxed Short, not an Integer, so callers that cast
            // the value need Short.
            map.put("lunId", lunId);
            response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);
            norvavelLunResultList.add(map);
        }
        return norvavelLunResultList;
    }

    @Override
    public List<Map<String, Object>> queryLunFromHostGroup(String[] ips, String hostGroupName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryLunFromHostGroup(ips, hostGroupName);
    }

    @Override
    public List<Object> queryIscsiPortalInfo(String[] ips, String portName) {
        NorvaVelApiQueryUtils utils = new NorvaVelApiQueryUtils(this.norvavelFloatIp, this.dispatcher);
        return utils.queryIscsiPortalInfo(ips, portName);
    }

    /**
     * Sends a power-off for each address and ID pair in the map's iteration order, and stops at
     * the first success. A send that throws is logged and the next entry is tried.
     */
    @Override
    public void stopEdsProcessPowerOff(final Map<String, String> ipLsId) {
        RequestMessage requestMessage;
        ResponseMessage responseMessage;
        // If every attempt fails, the code thrown is the last error header received. It stays 0
        // when the map is empty or when every attempt threw.
        int errorCode = 0;
        String fsaIp;
        String lsId;
        for (Map.Entry<String, String> entry : ipLsId.entrySet()) {
            fsaIp = entry.getKey();
            lsId = entry.getValue();
            try {
                requestMessage = new RequestMessage();
                requestMessage.setCommandType(CommandCode.SYSTEM_EDS_POWEROFF_CMD);
                // This body has no float IP, only the 640-byte ID field.
                requestMessage.addStringToMsgBody(lsId, 640, ByteOrder.BIG_ENDIAN);
                responseMessage = this.dispatcher.sendMessageToAgent(new String[]{fsaIp}, requestMessage);
                errorCode = responseMessage.getHeader();
                if (0 != errorCode) {
                    LOGGER.error("[stopEdsProcessPowerOff] send  eds poweroff failed, error code:" + errorCode
                        + " fsaIp=" + fsaIp + " edsPort=" + lsId);
                } else {
                    LOGGER.error(
                        "[stopEdsProcessPowerOff] send eds poweroff success." + "fsaIp=" + fsaIp + " edsPort=" + lsId);
                    return;
                }
            } catch (Exception e) {
                // Any Exception from building or sending is caught, so a failure on one address
                // does not stop the loop. errorCode keeps its previous value.
                LOGGER.error("[stopEdsProcessPowerOff] send eds poweroff failed:" + fsaIp + " lsid:" + lsId);
            }
        }
        // Reached only when no attempt succeeded. The log lists every address in the map, and the
        // thrown code is the last error header or 0.
        LOGGER.error("[stopEdsProcessPowerOff] send eds poweroff failed, error code:" + ipLsId.keySet());
        throw new NorvaVelExcep(errorCode, "Eds power off failed");
    }

    /**
     * The account is checked before the IPs. The password is encrypted with the transport work
     * key, and it is the encrypted bytes that are sent, not the plain text.
     */
    @Override
    public int addIscsiUser(String[] ips, String chapName, String passwd, String iscsiType) {
        LOGGER.info("Start to add iscsi user.");
        NorvaVelApiQueryUtils.checkChapAccountInfo(chapName, passwd, iscsiType);
        CommonUtils.checkIP(ips);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ADD_ISCSI_USER_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        // iscsiType is parsed and written big-endian, like the other ints in this body. A
        // non-numeric value throws NumberFormatException before encryption runs.
        request.addIntToMsgBody(Integer.parseInt(iscsiType), ByteOrder.BIG_ENDIAN);
        Map<String, Integer> kmcInfo = new HashMap<>();
        // The encryption call fills kmcInfo with the key id read two lines below. If "keyId" is
        // missing, intValue() throws.
        byte[] encPwd = AES256Util.encryptByTransportWorkKey(kmcInfo, Constants.KMCDOMAIN_100, passwd);
        request.addIntToMsgBody(Constants.KMCDOMAIN_100, ByteOrder.BIG_ENDIAN);
        // The field order is 100, key id, encrypted length, then the encrypted bytes in a 256-byte
        // field.
        request.addIntToMsgBody(kmcInfo.get("keyId").intValue(), ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(encPwd.length, ByteOrder.BIG_ENDIAN);
        request.addByteArrayToMsgBody(encPwd, 256);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[addIscsiUser] add iscsi user failed, error code:" + responseCode);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(responseCode), "add iscsi user failed");
        }
        return responseCode;
    }

    @Override
    public int delIscsiUser(String[] ips, String chapName, String iscsiType) {
        LOGGER.info("Start to del iscsi user.");
        CommonUtils.checkIP(ips);
        NorvaVelApiQueryUtils.checkChapNameAndIscsiType(chapName, iscsiType);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DEL_ISCSI_USER_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        // Body: CHAP name, the parsed type and then 8 reserved bytes. There are no password or key
        // fields, unlike addIscsiUser.
        request.addIntToMsgBody(Integer.parseInt(iscsiType), ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        request.addStringToMsgBody(reserve, 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[delIscsiUser] delete iscsi user failed, error code:" + responseCode);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(responseCode), "delete iscsi user failed");
        }
        return responseCode;
    }

    /**
     * The port name goes in twice. The 128-byte field holds it only when it is 127 characters or
     * fewer, and is empty otherwise. The 256-byte field always holds it.
     */
    @Override
    public int addChapUserToPort(String[] ips, String chapName, String iscsiType, String portName) {
        LOGGER.info("Iscsi:Start to add Chap user to Port");
        NorvaVelApiQueryUtils.checkIpAndName(ips, Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        NorvaVelApiQueryUtils.checkChapNameAndIscsiType(chapName, iscsiType);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ISCSI_ADD_USER_TO_PORT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(Integer.parseInt(iscsiType), ByteOrder.BIG_ENDIAN);
        // For example, a 150-character name leaves the legacy field empty and fills only the
        // longer field, while a 20-character name fills both.
        String reserve = StringUtils.length(portName) > Constants.PORTAL_NAME_LENGTH_JAVA ? "\0" : portName;
        request.addStringToMsgBody(reserve, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        // The byte 1 sits between the two name fields, as in createPort, and 63 reserved bytes
        // follow the longer name.
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        reserve = "\0";
        request.addStringToMsgBody(reserve, 63, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[addChapUserToPort] iscsi add chap user to port failed, error code:" + responseCode);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(responseCode), "iscsi add chap user to port failed");
        }
        LOGGER.info("Iscsi add chap to port success.");
        return responseCode;
    }

    @Override
    public int deleteChapUserFromPort(String[] ips, String chapName, String iscsiType, String portName) {
        LOGGER.info("Iscsi:Start to delete Chap user from Port");
        NorvaVelApiQueryUtils.checkIpAndName(ips, Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        NorvaVelApiQueryUtils.checkChapNameAndIscsiType(chapName, iscsiType);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ISCSI_DELETE_CHAP_FROM_PORT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(Integer.parseInt(iscsiType), ByteOrder.BIG_ENDIAN);
        // Same layout as addChapUserToPort under the delete command, with the same rule for the
        // legacy name field.
        String reservedStr = StringUtils.length(portName) > Constants.PORTAL_NAME_LENGTH_JAVA ? "\0" : portName;
        request.addStringToMsgBody(reservedStr, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        reservedStr = "\0";
        request.addStringToMsgBody(reservedStr, 63, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[deleteChapUserFromPort] iscsi delete chap user from port failed, error code:"
                + responseCode);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(responseCode),
                "iscsi delete chap user from port failed");
        }
        LOGGER.info("iscsi delete chap user from port success.");
        return responseCode;
    }

    /**
     * Uses the same double port-name fields as the CHAP calls. The CHAP status is parsed from the
     * string and sent as one byte.
     */
    @Override
    public int modifyPortChapStatus(String[] ips, String portName, String chapStatus) {
        LOGGER.info("Iscsi:Start to modify port chap status.");
        NorvaVelApiQueryUtils.checkIpAndName(ips, Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        // chapStatus is validated with the same checker used for iSCSI types, so the string has
        // passed that check before parseInt below.
        CommonUtils.checkIscsiType(chapStatus);
        RequestMessage request = new RequestMessage();
        // setHeader is used here, as in queryVbsEncryptFlag, where most calls use setCommandType.
        request.setHeader(CommandCode.DA_TYPE_ISCSI_MODIFY_PORT_CHAP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        String reservedStr = portName.length() > Constants.PORTAL_NAME_LENGTH_JAVA ? "\0" : portName;
        request.addStringToMsgBody(reservedStr, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        // The status byte comes between the legacy name field and the marker byte. This body is
        // one byte longer than the CHAP-user port calls at this point.
        request.addByteToMsgBody(Integer.parseInt(chapStatus), ByteOrder.BIG_ENDIAN);
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        /**
         * 保留字段 置空
         **/
        reservedStr = "\0";
        request.addStringToMsgBody(reservedStr, 63, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("[modifyPortChapStatus] modify port chapStatus failed, error code:" + responseCode);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(responseCode), "modify port chapStatus failed");
        }
        LOGGER.info("modify port chapStatus success.");
        return responseCode;
    }

    /**
     * Returns 0 on success; no flag value is read from the body.
     */
    @Override
    public int queryVbsEncryptFlag(String[] ips, int tenantId) {
        LOGGER.info("Start to query vbs encrypt flag.");
        CommonUtils.checkIP(ips);
        RequestMessage request = new RequestMessage();
        request.setHeader(CommandCode.QUERY_VBS_ENCRYPT_FLAG);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The tenant id is a little-endian int after the IP, followed by a 32-byte reserve.
        request.addIntToMsgBody(tenantId, ByteOrder.LITTLE_ENDIAN);
        request.addStringToMsgBody("\0", 32, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("Failed to query vbs encrypt flag , error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Failed to query vbs encrypt flag");
        }
        LOGGER.info("Query vbs encrypt flag successfully.");
        return responseCode;
    }

    /**
     * Validates the IPs, name and parameters before building. The parameter count comes before the
     * parameter data, which is the order in which the two helpers are called.
     */
    private RequestMessage generateCrtSetQoS(int cmdType, String[] ips, String qosName,
        Map<String, Object> qosInfo) {
        NorvaVelApiQueryUtils.checkQoSValid(ips, qosName, qosInfo);
        RequestMessage request = new RequestMessage();
        request.setCommandType(cmdType);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(qosName, Constants.QOS_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        String reserve = "\0";
        // Order is name, 64 reserved bytes, parameter count, parameter data. Both the create and
        // set commands, new and old, share this layout.
        request.addStringToMsgBody(reserve, 64, ByteOrder.BIG_ENDIAN);
        NorvaVelApiQueryUtils.addParamNumToRequest(qosInfo, request);
        NorvaVelApiQueryUtils.addParamDataToRequest(qosInfo, request);
        return request;
    }

    /**
     * Success needs two checks: a zero header and a zero first int in the body.
     */
    @Override
    public String queryEncryptList(String[] ips) {
        CommonUtils.checkIP(ips);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DA_TYPE_VBS_COMMON);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);

        // Three int zeros follow the IP, and an 8192-byte reserve ends the body. The width
        // argument of 0 comes with no string to write.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN, 0, 0, 0, 0);
        String reserveStr = "\0";
        request.addStringToMsgBody(reserveStr, 8192, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = this.dispatcher.sendMessageToAgent(ips, request);
        int responseCode = response.getHeader();
        if (responseCode != 0) {
            LOGGER.error("Failed to query encryptList , error code:" + responseCode);
            throw new NorvaVelExcep(responseCode, "Failed to query encryptList");
        }

        if (LOGGER.isDebugEnabled()) {
            // The raw body is dumped only at debug level, before any field is read.
            LOGGER.debug("response body is " + Arrays.toString(response.getMsgBody()));
        }

        // The body's first int is a second result code. A nonzero value throws with that code even
        // though the header was 0.
        int retCode = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        if (retCode != 0) {
            LOGGER.error("Failed to query encryptList , error code:" + retCode);
            throw new NorvaVelExcep(retCode, "Failed to query encryptList");
        }

        // 跳过保留字段
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        // The encrypt list is a length-prefixed string: an int length followed by that many bytes.
        int encryptNameLength = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        // The length just read sets how many bytes make up the string. For example, a length of 5
        // reads exactly 5 bytes.
        String encryptName = response.getStringFromMsgBody(encryptNameLength, ByteOrder.LITTLE_ENDIAN);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Query encrypt list successfully, encrypt list is " + encryptName);
        }

        return encryptName;
    }
}
