/*
 * Adapts the NorvaVel storage API to a cloud block storage service reached through an
 * AK/SK-authenticated openstack4j client. The SSL switch and the iSCSI CHAP methods instead send
 * request messages to agents through MessageDispatcher. Cloud operations take names and resolve
 * them to ids by exact-name lookups. They then create, delete, extend or roll back the resource
 * and poll its status until it settles or the retries run out. Sizes convert between NorvaVel
 * megabytes and cloud gigabytes, the client and pool type are cached after first use, and clones
 * use "temp-" and "-old" names plus metadata tags that later delete and query calls look for.
 */
package com.norvavel.om.client.service.impl;

import com.norvavel.om.client.bean.NorvaVelAllQosInfo;
import com.norvavel.om.client.bean.NorvaVelAttachResult;
import com.norvavel.om.client.bean.NorvaVelBackupInfo;
import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelCreateVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelPoolInfo;
import com.norvavel.om.client.bean.NorvaVelQosInfo;
import com.norvavel.om.client.bean.NorvaVelSnapInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeAttachInfo;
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
import com.norvavel.om.client.common.MessageDispatcher;
import com.norvavel.om.client.common.RequestMessage;
import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.service.NorvaVelApi;
import com.norvavel.om.client.storageservice.ServiceCmd;
import com.norvavel.om.client.util.AES256Util;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.ServiceUtils;
import com.huawei.openstack4j.api.Builders;
import com.huawei.openstack4j.api.OSClient;
import com.huawei.openstack4j.core.transport.Config;
import com.huawei.openstack4j.model.common.ActionResponse;
import com.huawei.openstack4j.model.storage.block.Volume;
import com.huawei.openstack4j.model.storage.block.VolumeSnapshot;
import com.huawei.openstack4j.openstack.OSFactory;
import com.huawei.openstack4j.openstack.dss.v1.domain.Pool;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumeResponse;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumeSnapshot;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumeSnapshotsResponse;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumesResponse;
import com.huawei.openstack4j.openstack.evs.v2.domain.RollbackResponse;
import com.huawei.openstack4j.openstack.storage.block.domain.CinderVolume;
import com.huawei.openstack4j.openstack.storage.block.domain.CinderVolumeSnapshot;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内置Cinder接口实现。
 */
public class NorvaVelDssApiRealImpl implements NorvaVelApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(NorvaVelDssApiRealImpl.class);
    /**
     * Used only by the SSL switch and the iSCSI methods, which talk to the NorvaVel agents directly
     * instead of the cloud API.
     */
    private MessageDispatcher dispatcher = MessageDispatcher.getInstance();
    /**
     * Sent as the first body field of each iSCSI request built below. The constructor sets it
     * through setNorvavelFloatIp, which refuses null, so the empty initial value is already
     * replaced by the time any of those requests is built.
     */
    private String norvavelFloatIp = "";
    /**
     * Replaced by the constructor argument, which must contain seven keys. The cloud methods read
     * the credentials from it when building the client, "az" as the zone of each volume they
     * create, and "dssId" as the dedicated_storage_id sent with creates and list queries.
     */
    private Map<String, String> cloudAuthorizedInfo = new HashMap<>();
    /**
     * Built on the first getOsClient call and reused by every later cloud call on this instance.
     * It stays null until an authentication returns a client.
     */
    private OSClient.OSClientAKSK osClient = null;
    // 用于操作云平台api时，检查结果循环时间，单位秒
    private int checkSleepTime =  Constants.CHECK_EVS_API_SLEEP_TIME;
    /**
     * Caches the dedicated pool's type after the first successful getPoolType lookup, so the pool
     * is fetched only once per instance. The cached value is sent as the volumeType of volumes
     * created from scratch, by duplication and by full clone.
     */
    private String dssPoolType = null;

    /**
     * Validates the float IP first, then stores the cloud map and rejects it if a required key is
     * missing. No client is built here, so the credentials are first used by the first cloud call
     * through getOsClient. A null map makes containsKey throw a NullPointerException.
     */
    public NorvaVelDssApiRealImpl(String ip, Map<String, String> cloudAuthorizedInfo) {
        LOGGER.info("start create NorvavelDssApi");
        setNorvavelFloatIp(ip);
        this.cloudAuthorizedInfo = cloudAuthorizedInfo;
        if (!checkCloudInfoParemeter(cloudAuthorizedInfo)) {
            // Only the key set is logged, so the ak and sk values stay out of the message.
            LOGGER.error("Init cloud authorize info failed,CloudAuthorizeInfo:" + cloudAuthorizedInfo.keySet());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_INIT_AUTHORIZE_INFO_FAIL);
        }
        LOGGER.info("end create NorvavelDssApi");
        return;
    }

    /**
     * A null IP throws NORVAVEL_ERROR and leaves any previous value in place; otherwise the value
     * is stored as given.
     */
    public final void setNorvavelFloatIp(String ip) {
        if (null == ip) {
            LOGGER.error("Input norvavel float ip is null");
            throw new NorvaVelExcep(NorvaVelError.NORVAVEL_ERROR);
        }
        loggerIsInfoEnabled("[NorvaVelApiImpl] norvavel api float ip is:" + ip);
        this.norvavelFloatIp = ip;
        return;
    }

    /**
     * Checks only that projectId, domain, region, ak, sk, az and dssId are present, returning
     * false at the first missing one. A key mapped to null or an empty string still passes.
     */
    private boolean checkCloudInfoParemeter(Map<String, String> cloudInfo) {
        if (!cloudInfo.containsKey("projectId")) {
            return false;
        }
        if (!cloudInfo.containsKey("domain")) {
            return false;
        }
        if (!cloudInfo.containsKey("region")) {
            return false;
        }
        if (!cloudInfo.containsKey("ak")) {
            return false;
        }
        if (!cloudInfo.containsKey("sk")) {
            return false;
        }
        if (!cloudInfo.containsKey("az")) {
            return false;
        }
        if (!cloudInfo.containsKey("dssId")) {
            return false;
        }
        return true;
    }

    // evs是按Gb来返回的容量信息
    private int convertVolSizeFromMBtoGB(int oriVolSize) {
        // Zero stays zero; any other value is rounded up to a whole number of gigabytes.
        if (0 == oriVolSize) {
            return 0;
        }

        // Example with MB_FOR_PER_GB at 1024: 1500 MB gives 1 with a remainder of 476, so the
        // result becomes 2 GB, while 2048 MB divides evenly and stays 2 GB.
        int newVolSize = oriVolSize / Constants.MB_FOR_PER_GB;
        if (0 != oriVolSize % Constants.MB_FOR_PER_GB) {
            newVolSize++;
        }
        return newVolSize;
    }

    /**
     * Returns the cached client when there is one. Otherwise it reads ak, sk, projectId, domain
     * and region from the cloud map, authenticates through the AK/SK builder, and throws
     * DSW_EVS_GET_OS_CLIENT_FAIL if the result is null.
     */
    public OSClient.OSClientAKSK getOsClient() {
        if (null != this.osClient) {
            loggerIsDebugEnabled("this.osClient:" + this.osClient.toString());
            return this.osClient;
        }
        String ak = this.cloudAuthorizedInfo.get("ak");
        String sk = this.cloudAuthorizedInfo.get("sk");
        String projectId = this.cloudAuthorizedInfo.get("projectId");
        String domain = this.cloudAuthorizedInfo.get("domain");
        String region = this.cloudAuthorizedInfo.get("region");
        // Turns on the factory's HTTP logging filter each time a new client is about to be built.
        OSFactory.enableHttpLoggingFilter(true);
        Config config = Config.newConfig();
        // 通过AK/SK认证获取客户端
        // Assigned before the null check, so a failed authentication leaves the field null and the
        // next call tries again.
        this.osClient = OSFactory.builderAKSK().withConfig(config).credentials(ak, sk, region, projectId, domain)
                .authenticate();

        if (this.osClient == null) {
            LOGGER.error("get.osClient is null");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_GET_OS_CLIENT_FAIL, "Get os client fail by ak and sk");
        }
        return this.osClient;
    }

    /**
     * Polls the volume by id until it reports AVAILABLE, which returns true, or ERROR or
     * ERROR_DELETING, which returns false at once. Any other status waits checkSleepTime seconds
     * and polls again. A null volume returns false without polling, and running out of retries
     * also returns false.
     */
    private boolean checkVolumeStatus(Volume volume) {
        if (null == volume) {
            return false;
        }
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        // The loop starts at 1 and stops before CHECK_EVS_API_RETRY_TIME, so it polls at most
        // CHECK_EVS_API_RETRY_TIME - 1 times. For example, a limit of 10 with a 3 second sleep
        // allows 9 polls and about 27 seconds of waiting before giving up.
        boolean createVolumeFlag = false;
        // 每隔checkSleepTime秒查询一次
        for (int createVolumeCount = 1; createVolumeCount < Constants.CHECK_EVS_API_RETRY_TIME; createVolumeCount++) {
            // Each poll fetches the volume afresh by id and reads its status from that result.
            Volume.Status volumeStatus = tempOsClient.blockStorage().volumes().get(volume.getId()).getStatus();
            if (volumeStatus == Volume.Status.AVAILABLE) {
                LOGGER.info("volume Created successfully");
                createVolumeFlag = true;
                break;
            } else if ((volumeStatus == Volume.Status.ERROR) || (volumeStatus == Volume.Status.ERROR_DELETING)) {
                LOGGER.error("The volume status is error");
                createVolumeFlag = false;
                break;
            }
            // An interrupt during the sleep is logged and the loop carries on, so an interrupt
            // cuts one wait short but does not stop the polling.
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!createVolumeFlag) {
            LOGGER.error("[createVolume] Create volume failed, query evs api status is not avaiable");
            return false;
        }

        return true;
    }

    /**
     * Polls the same way as checkVolumeStatus, but on a snapshot id. AVAILABLE gives true, ERROR
     * or ERROR_DELETING gives false at once, and other states wait and retry. A null id returns
     * false without polling. createSnapshot and dealWithMasterSnapshot call this right after
     * creating a snapshot.
     */
    private boolean checkSnapshotStatus(String snapshotId) {
        if (null == snapshotId) {
            return false;
        }
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        boolean snapshotFlag = false;

        // 每隔checkSleepTime秒查询一次
        for (int snapshotCount = 1; snapshotCount < Constants.CHECK_EVS_API_RETRY_TIME; snapshotCount++) {
            // The snapshot status is read as a Volume.Status, so it is compared against the same
            // constants as volumes.
            Volume.Status snapshotStatus = tempOsClient.blockStorage().snapshots().get(snapshotId).getStatus();
            if (snapshotStatus == Volume.Status.AVAILABLE) {
                loggerIsInfoEnabled("snapshot Created successfully,snapshotCount:" + snapshotCount);
                snapshotFlag = true;
                break;
            } else if ((snapshotStatus == Volume.Status.ERROR) || (snapshotStatus == Volume.Status.ERROR_DELETING)) {
                loggerIsInfoEnabled("snapshot status is error,status " + snapshotStatus);
                snapshotFlag = false;
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!snapshotFlag) {
            LOGGER.error("[createVolume] Create volume failed, query evs api status is not avaiable");
            return false;
        }

        return true;
    }

    @Override
    public void changeSslSwitch(boolean openFlag) {
        // Delegates to a new NorvaVelCommonManager with this instance's dispatcher; the cloud
        // client is not involved.
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        norvavelCommonManager.changeSslSwitch(openFlag, this.dispatcher);
        return;
    }

    /*
     * DSS资源池返回的是id
     */
    private String getDssPoolId() {
        // The constructor already required "dssId", so this check fails only if the key is removed
        // from that map afterwards. The id is returned unchanged and used as dedicated_storage_id
        // on creates and lists.
        if (!this.cloudAuthorizedInfo.containsKey("dssId")) {
            LOGGER.error("[getDssPoolId] Get dss ID failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_INIT_AUTHORIZE_INFO_FAIL, "Get dss ID failed");
        }
        return this.cloudAuthorizedInfo.get("dssId");
    }

    /**
     * Looks the dedicated pool up once and caches its type in dssPoolType. A null type is stored
     * before the check and then throws DSW_EVS_API_COMMON_ERROR; the cache is then still null, so
     * the next call looks the pool up again.
     */
    private String getPoolType() {
        if (null != this.dssPoolType) {
            return this.dssPoolType;
        }
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        String dssId = getDssPoolId();
        Pool dssPool = tempOsClient.dss().pools().get(dssId);
        this.dssPoolType = dssPool.getType();
        if (this.dssPoolType == null) {
            LOGGER.error("[getVolumeType] Get Volume Type fail");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "Get Volume type failed");
        }
        return this.dssPoolType;
    }

    /**
     * Routes to the encrypted or the plain create, as decided by
     * ServiceUtils.isCreateEncryptedVolume from the flag, the key id and the credentials.
     */
    @Override
    public NorvaVelCreateVolumeInfo createVolume(String[] dsaIps, String volName, int poolId, int volSize, int thinFlag,
                                           int encrypted, String cmkId, String authCredentials) {
        if (ServiceUtils.isCreateEncryptedVolume(encrypted, cmkId, authCredentials)) {
            return createEncryptedVolume(dsaIps, volName, poolId, volSize, thinFlag, cmkId, authCredentials);
        } else {
            return createVolume(dsaIps, volName, poolId, volSize, thinFlag);
        }
    }

    /**
     * Builds a multi-attach volume in the configured zone, using the dedicated pool's type and
     * volSize rounded up to GB, and tags it with encryption metadata that carries cmkId. It then
     * waits for AVAILABLE through checkVolumeStatus. An error status, a timeout or a null create
     * result all throw DSW_EVS_API_COMMON_ERROR.
     */
    @Override
    public NorvaVelCreateVolumeInfo createEncryptedVolume(String[] dsaIps, String volName, int poolId,
                                           int volSize, int thinFlag, String cmkId, String authCredentials) {
        LOGGER.info("[CreateEncryptedVolume] Start create encrypted volume");
        // The range, name and key-length checks all run before any cloud call is made.
        CommonUtils.checkParameterRange(poolId, -1, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(thinFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        CommonUtils.checkSensitiveNameValid(Constants.CMK_ID_LENGTH, cmkId);
        CommonUtils.checkSensitiveNameValid(Constants.AUTH_CREDENTIALS_LENGTH, authCredentials);

        Volume volume = null;

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        int newVolumeSize = convertVolSizeFromMBtoGB(volSize);
        Map<String, String>  metadata = new HashMap<String, String>();
        // Encryption is requested only through these metadata entries; cmkId is passed as given,
        // and authCredentials does not go into the request.
        metadata.put("__system__encrypted", "1");
        metadata.put("__system__cmkid", cmkId);
        metadata.put("hw:passthrough",  "true");
        String zone = this.cloudAuthorizedInfo.get("az");
        Volume inputParameter = Builders.volume()
            .zone(zone)
            .metadata(metadata)
            .volumeType(getPoolType())
            .size(newVolumeSize)
            .name(volName)
            .multiattach(true)
            .build();
        // The dssId goes as an extra vendor parameter named dedicated_storage_id next to the
        // volume body. queryAllVolume and the batch queries list volumes by the same key.
        Map<String, Object> osVendorPools = new HashMap<String, Object>();
        osVendorPools.put("dedicated_storage_id", getDssPoolId());
        volume = tempOsClient.blockStorage().volumes().create(inputParameter, osVendorPools);
        if (!checkVolumeStatus(volume)) {
            LOGGER.error("[createEncryptedVolume] Create encrypted volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "create encrypted volume failed,"
                + "the volume status is error");
        }
        // The returned info object is newly constructed, and nothing from the created volume is
        // copied into it.
        NorvaVelCreateVolumeInfo volumeInfo  = new NorvaVelCreateVolumeInfo();
        LOGGER.info("[CreateEncryptedVolume] create encrypted volume successfully");

        return volumeInfo;
    }

    /**
     * Follows the same flow as the encrypted create without the encryption metadata, and it also
     * checks dsaIps. A failed status poll throws DSW_EVS_CREATE_VOLUME_FAIL rather than the common
     * error.
     */
    @Override
    public NorvaVelCreateVolumeInfo createVolume(String[] dsaIps, String volName, int poolId,
                                               int volSize, int thinFlag) {
        LOGGER.info("[createVolume] start create volume");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, -1, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(thinFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        Volume volume = null;

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        // volSize arrives in MB and is rounded up; for example, 10 MB becomes a 1 GB volume when
        // MB_FOR_PER_GB is 1024.
        int newVolumeSize = convertVolSizeFromMBtoGB(volSize);
        String zone = this.cloudAuthorizedInfo.get("az");
        Map<String, String>  metadata = new HashMap<String, String>();
        metadata.put("hw:passthrough",  "true");
        Volume inputParameter = Builders.volume()
            .zone(zone)
            .volumeType(getPoolType())
            .size(newVolumeSize)
            .name(volName)
            .multiattach(true)
            .metadata(metadata)
            .build();
        Map<String, Object> osVendorPools = new HashMap<String, Object>();
        osVendorPools.put("dedicated_storage_id", getDssPoolId());
        volume = tempOsClient.blockStorage().volumes().create(inputParameter, osVendorPools);
        if (!checkVolumeStatus(volume)) {
            LOGGER.error("[createVolume] Create  volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_CREATE_VOLUME_FAIL,
                    "create volume failed,the volume status is error");
        }
        NorvaVelCreateVolumeInfo volumeInfo  = new NorvaVelCreateVolumeInfo();
        LOGGER.info("[createVolume] create volume successfully");
        return volumeInfo;
    }

    /**
     * Removes the "<volName>-old" volume that duplicateVolume or createFullVolumeFromSnap renamed
     * aside, once deleteVolume has removed the clone. A null name does nothing. The old name must
     * match exactly one volume or the lookup throws. Success needs the expected HTTP code on
     * delete, followed by the volume reading back as null.
     */
    private void deleteDuplicateOldVolume(String volName) {
        if (volName == null) {
            return;
        }

        // This suffix must stay the same as the one used for the rename in duplicateVolume and
        // createFullVolumeFromSnap.
        String oldVolumeName = volName + "-old";
        loggerIsInfoEnabled("[deleteDuplicateOldVolume] Start delete the old volume:" + oldVolumeName);
        // 1 通过名字获取oldVolumeId
        String oldVolumeId = getVolumeIdByVolumeName(oldVolumeName);
        // getVolumeIdByVolumeName throws for zero or several matches, so this branch is reached
        // only if the single match has a null id.
        if (oldVolumeId == null) {
            LOGGER.info("Query volumeId by volume name failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete volume failed");
        }
        // 2 delete
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        ActionResponse deleteResponse = tempOsClient.blockStorage().volumes().delete(oldVolumeId);
        // 3 检查删除结果
        if (Constants.HTTP_SUCCESSFUL_RETCODE != deleteResponse.getCode()) {
            LOGGER.error("[deleteVolume] Delete volume failed, error code:" + deleteResponse.getCode());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_HTTP_STASTUS_CODE_ERROR, "delete volume failed");
        }
        // Unlike deleteVolume, this poll ends only when get returns null. A volume that stays in
        // an error state is polled until the retries run out.
        boolean deleteVolumeFlag = false;
        // 每隔checkSleepTime秒查询一次
        for (int deleteVolumeCount = 1; deleteVolumeCount < Constants.CHECK_EVS_API_RETRY_TIME; deleteVolumeCount++) {
            Volume tempVolume = tempOsClient.blockStorage().volumes().get(oldVolumeId);
            if (null == tempVolume) {
                loggerIsInfoEnabled("volume delete successfully,deleteVolumeCount:" + deleteVolumeCount);
                deleteVolumeFlag = true;
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!deleteVolumeFlag) {
            LOGGER.error("[delete] delete volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete volume failed");
        }
    }

    /**
     * Returns false instead of throwing when no listed volume has exactly this name, and true when
     * there are one or several exact matches. A null list from the API throws
     * DSW_EVS_GET_VOLUME_LIST_FAIL.
     */
    private boolean checkVolumeExist(String volName) {
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, String> listMap = new HashMap<String, String>();
        listMap.put("name", volName);

        List<CinderVolume> volumeList = tempOsClient.blockStorage().volumes().list(listMap);
        if (volumeList == null) {
            LOGGER.info("Query volumeId by volume name failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_GET_VOLUME_LIST_FAIL, "get volume list failed");
        }

        if (volumeList.size() >= 1) {
            for (CinderVolume tempVolume : volumeList) {
                // A listed volume whose name is not exactly volName is ignored, whatever the API's
                // name filter returned.
                if (tempVolume.getName().equals(volName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes a volume by name and waits until it is gone. A volume that does not exist returns
     * quietly, so repeated deletes succeed. The volume's metadata is read before deletion, because
     * it decides whether the renamed "<volName>-old" volume must be removed afterwards.
     */
    @Override
    public void deleteVolume(String[] dsaIps, String volName) {
        LOGGER.info("[DeleteVolume] start delete volume");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        // This empty map is replaced by the volume's own metadata before it is used.
        Map<String, String>  metadata = new HashMap<String, String>();
        if (!checkVolumeExist(volName)) {
            LOGGER.info("[DeleteVolume]  volume has been deleted");
            return;
        }

        OSClient.OSClientAKSK tempOsClient = getOsClient();

        // 1 通过名字获取volumeId
        CinderVolume volumeInfo = getVolumeInfoByVolumeName(volName);
        // The lookup throws if the name now matches zero or several volumes, for example if it was
        // deleted between the existence check and this call.
        String volumeId = volumeInfo.getId();
        metadata = volumeInfo.getMetaData();
        //2 delete
        ActionResponse deleteResponse = tempOsClient.blockStorage().volumes().delete(volumeId);
        // 3 检查删除结果
        if (Constants.HTTP_SUCCESSFUL_RETCODE != deleteResponse.getCode()) {
            LOGGER.error("[deleteVolume] Delete volume failed, error code:" + deleteResponse.getCode());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_HTTP_STASTUS_CODE_ERROR, "delete volume failed");
        }
        boolean deleteVolumeFlag = false;
        // 每隔checkSleepTime秒查询一次
        for (int deleteVolumeCount = 1; deleteVolumeCount < Constants.CHECK_EVS_API_RETRY_TIME; deleteVolumeCount++) {
            // A null result means the volume is gone, which is success. While the status is
            // DELETING, polling continues. Any other status, such as error_deleting, ends the loop
            // at once as a failure.
            Volume tempVolume = tempOsClient.blockStorage().volumes().get(volumeId);
            if (null == tempVolume) {
                loggerIsInfoEnabled("volume Created successfully,deleteVolumeCount" + deleteVolumeCount);
                deleteVolumeFlag = true;
                break;
            } else if (tempVolume.getStatus() != Volume.Status.DELETING) {
                loggerIsInfoEnabled("volume status error:" + tempVolume.getStatus().toString());
                deleteVolumeFlag = false;
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!deleteVolumeFlag) {
            LOGGER.error("[delete] delete volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete volume failed");
        }

        // 由volume克隆创建的卷，还需要删除改名为-old的旧卷
        if (metadata.containsKey("create_volume_from_volume")
            && metadata.get("create_volume_from_volume").equals("true")) {
            // Runs only after the clone itself is confirmed deleted, and only when the tag's value
            // is the exact string "true".
            deleteDuplicateOldVolume(volName);
        }
        LOGGER.info("[DeleteVolume] delete volume successfully");
        return;
    }

    /**
     * Any delete type is refused with DSW_VBS_CMD_NOT_SUPPORTED; only the two-argument
     * deleteVolume performs a deletion.
     */
    @Override
    public void deleteVolume(String[] dsaIps, String volName, int deleteType) {
        LOGGER.error("[deleteType] This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Returns null only for a null name. For any other name the lookup either yields the single
     * match's id or throws.
     */
    public String getVolumeIdByVolumeName(String volName) {
        CinderVolume volumeInfo = getVolumeInfoByVolumeName(volName);
        return (volumeInfo == null) ? null : volumeInfo.getId();
    }

    /**
     * Lists volumes filtered by name, then requires exactly one exact match. A null name returns
     * null. An empty list or no exact match throws DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST. Two or
     * more exact matches throw DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE. A null list throws
     * DSW_EVS_GET_VOLUME_LIST_FAIL.
     */
    public CinderVolume getVolumeInfoByVolumeName(String volName) {
        if (null == volName) {
            return null;
        }
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        Map<String, String> listMap = new HashMap<String, String>();
        listMap.put("name", volName);

        // 根据名字查询，结果中需再按名字精确匹配
        List<CinderVolume> volumeList = tempOsClient.blockStorage().volumes().list(listMap);
        if (volumeList == null) {
            LOGGER.info("Query volumeId by volume name failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_GET_VOLUME_LIST_FAIL, "get volume id by name failed");
        }
        CinderVolume volumeInfo = null;
        int getAvaiableCount = 0;
        // For example, if the list holds "vol1" and "vol10" for the name "vol1", only the first
        // counts and the count ends at 1; the last exact match seen is the one kept.
        if (volumeList.size() >= 1) {
            for (CinderVolume tempVolume : volumeList) {
                if (tempVolume.getName().equals(volName)) {
                    getAvaiableCount++;
                    volumeInfo = tempVolume;
                }
            }
        } else if (volumeList.size() == 0) {
            LOGGER.error("can not get volumeId by Name failed volName:" + volName
                + ",List size:" + volumeList.size());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, "get volume id by name failed");
        }

        if (getAvaiableCount > 1) {
            LOGGER.error("get more than one volumeId by Name failed volName:" + volName
                + ",getAvaiableCount:" + getAvaiableCount);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE,
                    "get volume id by name failed");
        }

        if (getAvaiableCount == 0) {
            LOGGER.error("can not get volumeId by Name failed volName:" + volName);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, "get volume id by name failed");
        }
        loggerIsDebugEnabled("Get volume id:" + volumeInfo.toString());
        return volumeInfo;
    }

    /**
     * Applies the same exact-match rule as getVolumeInfoByVolumeName to snapshots. A null name
     * gives null, and none or several exact matches throw with the same two error codes.
     */
    private CinderVolumeSnapshot getSnapshotInfoBySnapshotName(String snapshotName) {
        if (null == snapshotName) {
            return null;
        }
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        int getAvaiableCount = 0;

        Map<String, String> listMap = new HashMap<String, String>();
        listMap.put("name", snapshotName);

        CinderVolumeSnapshot snapshotInfo = null;
        List<CinderVolumeSnapshot> snapshotList = tempOsClient.blockStorage().snapshots().list(listMap);

        if (snapshotList.size() >= 1) {
            for (CinderVolumeSnapshot tempSnapshot : snapshotList) {
                if (tempSnapshot.getName().equals(snapshotName)) {
                    getAvaiableCount++;
                    snapshotInfo = tempSnapshot;
                }
            }
        } else if (snapshotList.size() == 0) {
            loggerIsInfoEnabled("can not get snapshotId by Name failed volName:" + snapshotName
                + "List size:" + snapshotList.size());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
                "There is no snapshot");
        }

        if (getAvaiableCount > 1) {
            loggerIsInfoEnabled("Snapshot number error,getAvaiableCount" + getAvaiableCount);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE,
                    "The number of volumes exceeds one");
        }

        if (getAvaiableCount == 0) {
            loggerIsInfoEnabled("snapshot Name is not match:" + snapshotName);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, "There is no snapshot");
        }
        loggerIsDebugEnabled("get snapshot info:" + snapshotInfo.toString());
        return snapshotInfo;
    }

    /**
     * Resolves the id through the exact-match lookup, so a missing or duplicated name throws
     * there.
     */
    private String getSnapshotIdBySnapshotName(String snapshotName) {
        CinderVolumeSnapshot snapshotInfo = getSnapshotInfoBySnapshotName(snapshotName);
        return snapshotInfo.getId();
    }

    /**
     * Maps the status through its string form, so the matches below rely on toString giving the
     * API's strings, such as "available".
     */
    private int calculateVolumeStatusFromEVS(Volume.Status volumeStatus) {
        return calculateVolumeStatus(volumeStatus.toString());
    }

    // 将云平台卷状态转换为DSware卷状态：0正常，6创建中，10异常
    private int calculateVolumeStatus(String volumeStatus) {
        // Starts at 0, the normal state, so any status not listed below is reported as normal. The
        // listed strings are distinct, so at most one of the ifs assigns a value.
        int statusNorvavel = 0;
        if (volumeStatus.equals("available")) {
            statusNorvavel = 0;
        }

        if (volumeStatus.equals("in-use")) {
            statusNorvavel = 0;
        }

        if (volumeStatus.equals("creating") || volumeStatus.equals("downloading")) {
            statusNorvavel = 6;
        }

        if (volumeStatus.equals("uploading")) {
            statusNorvavel = 6;
        }

        if (volumeStatus.equals("restoring-backup") || volumeStatus.equals("backing-up")) {
            statusNorvavel = 6;
        }

        // A volume being deleted counts as abnormal (10), not busy: for example, "backing-up"
        // gives 6 while "deleting" gives 10.
        if (volumeStatus.equals("error") || volumeStatus.equals("deleting") || volumeStatus.equals("error_deleting")) {
            statusNorvavel = 10;
        }

        loggerIsDebugEnabled("volume status:" + statusNorvavel);
        return statusNorvavel;
    }

    private int calculateSnapshotStatusFromEVS(Volume.Status snapshotStatus) {
        return calculateSnapshotStatus(snapshotStatus.toString());
    }

    // 将云平台快照状态转换为DSware快照状态：0正常，6创建中，1异常，5回滚中
    private int calculateSnapshotStatus(String snapshotStatus) {
        // Also defaults to 0, so unlisted states are reported as normal. Deleting and error states
        // give 1, backup states give 5 and creating gives 6; for example, "backing-up" maps to 5.
        int statusNorvavel = 0;
        if (snapshotStatus.equals("available")) {
            statusNorvavel = 0;
        }

        if (snapshotStatus.equals("in-use")) {
            statusNorvavel = 0;
        }

        if (snapshotStatus.equals("creating")) {
            statusNorvavel = 6;
        }

        if (snapshotStatus.equals("error") || snapshotStatus.equals("error_deleting")
            || snapshotStatus.equals("deleting")) {
            statusNorvavel = 1;
        }

        if (snapshotStatus.equals("restoring-backup") || snapshotStatus.equals("backing-up")) {
            statusNorvavel = 5;
        }

        loggerIsDebugEnabled("snapshot status:" + statusNorvavel);
        return statusNorvavel;
    }

    /**
     * Resolves the name through getVolumeInfoByVolumeName, so a missing or duplicated name throws
     * there before this method's own null check. The size is converted from GB to MB, and the pool
     * id and type are reported as 0.
     */
    @Override
    public NorvaVelVolumeInfo queryVolume(String[] dsaIps, String volName) {
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        loggerIsInfoEnabled("[queryVolume] Start query volume:" + volName);

        NorvaVelVolumeInfo volumeInfo = null;
        // 1 通过名字获取volume
        CinderVolume volume = getVolumeInfoByVolumeName(volName);
        if (volume == null) {
            LOGGER.error("[queryVolume] get query volume detail fail");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "get query volume detail fail");
        }
        // 2 获取volume信息
        loggerIsDebugEnabled("Get volume id :" + volume.getId());
        volumeInfo = new NorvaVelVolumeInfo();
        volumeInfo.setVolName(volume.getName());
        // The cloud reports GB, so a 40 GB volume becomes 40 × MB_FOR_PER_GB, which is 40960 MB
        // when the constant is 1024.
        volumeInfo.setVolSize(volume.getSize() * Constants.MB_FOR_PER_GB);
        // Reported as pool 0 and type 0 for every volume, whatever the volume is.
        volumeInfo.setPoolId(0);
        volumeInfo.setStatus(calculateVolumeStatusFromEVS(volume.getStatus()));
        volumeInfo.setDsType((byte) 0);
        loggerIsInfoEnabled("[queryVolume] Query single volume successfully,:" + volumeInfo.toString());
        return volumeInfo;
    }

    /**
     * Walks the volumes on the dedicated storage using marker paging. Each request asks for
     * QUERY_VOLUME_ONE_PAGE_SIZE entries after the id of the last entry seen, and a short page
     * ends the walk. At most 640 pages are read. Results are keyed by name, and each entry carries
     * the caller's poolId.
     */
    @Override
    public Map<String, NorvaVelVolumeInfo> queryAllVolume(String[] dsaIps, int poolId) {
        LOGGER.info("[queryAllVolume] Query all volume start");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, NorvaVelVolumeInfo> resultMap = new HashMap<>();
        // Caps the walk at 640 requests; with a page size of 1000 that covers up to 640,000
        // volumes.
        int maxPageNum = 640;
        loggerIsInfoEnabled("[queryAllVolume] maxPageNum  is :" + maxPageNum);
        // 因为Marker的类型为uuid，所以这里采用string类型
        String marker = "";
        for (int pageNum = 1; pageNum <= maxPageNum; pageNum++) {
            // 初始化并设置查询条件
            Map<String, Object> listMap = new HashMap<>();
            // The filter is rebuilt for each page. Every page carries the dssId filter, and only
            // pages after the first carry a marker.
            listMap.put("dedicated_storage_id", getDssPoolId());
            listMap.put("limit", String.valueOf(Constants.QUERY_VOLUME_ONE_PAGE_SIZE));

            // 从第二页开始用marker指定起始位置
            if (pageNum > 1) {
                listMap.put("marker", marker);
            }

            // 查询结果以一页(1000条数据)为单位，一次一页
            CloudVolumesResponse cloudVolumeInfo = tempOsClient.evs().volumes().list(listMap);
            List<CloudVolumeResponse> volumeList = cloudVolumeInfo.getVolumeList();
            for (int i = 0; i < volumeList.size(); i++) {
                NorvaVelVolumeInfo volumeInfo = new NorvaVelVolumeInfo();
                CloudVolumeResponse tempVolume = volumeList.get(i);
                String volumeName = tempVolume.getName();
                volumeInfo.setStatus(calculateVolumeStatus(tempVolume.getStatus()));
                volumeInfo.setPoolId(poolId);
                volumeInfo.setVolName(tempVolume.getName());
                // The API reports sizes in GB and NorvaVel sizes are in MB, so 20 GB becomes 20480.
                volumeInfo.setVolSize(tempVolume.getSize().intValue() * Constants.MB_FOR_PER_GB);
                volumeInfo.setWwn(tempVolume.getWwn());

                int encryptedFlag = tempVolume.getEncrypted() ? 1 : 0;
                volumeInfo.setEncryptFlag((short) encryptedFlag);
                // A second volume with the same name replaces the first in the map, so the result
                // can hold fewer entries than were listed.
                resultMap.put(volumeName, volumeInfo);

                marker = tempVolume.getId(); // 设置marker为最后一条数据的id
                loggerIsDebugEnabled("volumeName:" + volumeName);
            }

            // A page shorter than the requested size is taken as the last one. If the final page
            // is exactly full, one more request is made, and its shorter (for example empty)
            // result ends the loop.
            if (volumeList.size() < Constants.QUERY_VOLUME_ONE_PAGE_SIZE) {
                loggerIsInfoEnabled("[queryAllVolume] volume number is :" + volumeList.size());
                break;
            }
        }

        LOGGER.info("[QueryAllVolume] query all volume successfully");
        return resultMap;
    }

    /**
     * Write protection cannot be changed through this implementation; it throws
     * DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public void changeWriteProtect(String[] dsaIps, String volName, int lunRwRight) {
        LOGGER.error("[changeWriteProtect] This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Creates a snapshot of the named volume and waits for it to become AVAILABLE. The volume must
     * match exactly one name or the lookup throws before anything is created.
     */
    @Override
    public void createSnapshot(String[] dsaIps, String snapName, String volName, int smartFlag) {
        LOGGER.info("[createSnapshot] start create snapshot");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(smartFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName, volName);
        VolumeSnapshot newSnapshot = null;
        // 1 通过名字获取volumeId
        String volumeId = getVolumeIdByVolumeName(volName);
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        // In the block storage API, force allows snapshotting a volume that is in use.
        newSnapshot = tempOsClient.blockStorage().snapshots().create(
                          Builders.volumeSnapshot().name(snapName).volume(volumeId).force(true).build());

        // A null create result throws DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL. An error status or a
        // timeout in checkSnapshotStatus throws DSW_EVS_API_COMMON_ERROR instead.
        if (newSnapshot == null) {
            LOGGER.error("[createSnapshot] Create snapshot fail ");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "Create snapshot failed");
        }
        String snapshotId = newSnapshot.getId();
        if (!checkSnapshotStatus(snapshotId)) {
            LOGGER.error("[createSnapshot] check snapshot status failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "Create snapshot failed");
        }
        LOGGER.info("[createSnapshot] Create snapshot successfully");
    }

    /**
     * Removes the "temp-<volName>" volume that duplicateSnapshot created and that
     * dealWithMasterSnapshot took the snapshot from. Success means the delete returned the
     * expected HTTP code and the volume then read back as null. Running out of retries throws.
     */
    private void deleteMasterVolume(String volName) {
        // This prefix must stay the same as the one used by duplicateSnapshot and
        // dealWithMasterSnapshot.
        String tempVolumeName = "temp-" + volName;
        loggerIsInfoEnabled("start delete master volume:" + tempVolumeName);
        String tempVolumeId = getVolumeIdByVolumeName(tempVolumeName);
        // The lookup throws for zero or several matches, so this branch catches only a match with
        // a null id.
        if (tempVolumeId == null) {
            LOGGER.error("[deleteMasterVolume] get volume id by volume name");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "get volume id by volume name");
        }

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        ActionResponse deleteResponse = tempOsClient.blockStorage().volumes().delete(tempVolumeId);

        if (Constants.HTTP_SUCCESSFUL_RETCODE != deleteResponse.getCode()) {
            LOGGER.error("[deleteVolume] Delete volume failed, error code:" + deleteResponse.getCode());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_HTTP_STASTUS_CODE_ERROR, "delete volume failed");
        }
        boolean deleteVolumeFlag = false;

        // 每隔checkSleepTime秒查询一次
        for (int deleteVolumeCount = 1; deleteVolumeCount < Constants.CHECK_EVS_API_RETRY_TIME; deleteVolumeCount++) {
            Volume tempVolume = tempOsClient.blockStorage().volumes().get(tempVolumeId);
            if (null == tempVolume) {
                loggerIsDebugEnabled("volume Created successfully,deleteVolumeCount:" + deleteVolumeCount);
                deleteVolumeFlag = true;
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!deleteVolumeFlag) {
            LOGGER.error("[delete] delete volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete volume failed");
        }
        loggerIsInfoEnabled("[deleteMasterVolume] delete master volume successfully:" + tempVolumeName);
        return;
    }

    /**
     * Deletes a snapshot by exact name and waits until it reads back as null. If the snapshot
     * carries the "is_master_snapshot" metadata key, the "temp-" volume it was taken from is
     * deleted afterwards. A failure in that second step therefore throws after the snapshot is
     * already gone.
     */
    @Override
    public void deleteSnapshot(String[] dsaIps, String snapName) {
        LOGGER.info("[deleteSnapshot] start delete snapshot");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);
        loggerIsInfoEnabled("[deleteSnapshot] Start to delete snasohot:" + snapName);

        // 1 通过名字获取snapshot信息
        CinderVolumeSnapshot snapshotInfo = getSnapshotInfoBySnapshotName(snapName);

        String snapshotId = snapshotInfo.getId();
        // The lookup already throws for missing or duplicate names; this check catches a match
        // that has no id.
        if (null == snapshotId) {
            LOGGER.error("[delete] delete volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete volume failed");
        }

        // 2 删除
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        // Only the HTTP code of the delete is checked before polling starts; any other code throws
        // DSW_EVS_API_COMMON_ERROR.
        ActionResponse deleteResponse = tempOsClient.blockStorage().snapshots().delete(snapshotId);

        // 3 检查删除结果
        if (Constants.HTTP_SUCCESSFUL_RETCODE != deleteResponse.getCode()) {
            LOGGER.error("[deleteVolume] Delete snapshot failed, error code:" + deleteResponse.getCode());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete snapshot failed");
        }

        boolean deleteSnapshotFlag = false;

        // 每隔checkSleepTime秒查询一次
        for (int deleteSnapshotCount = 1; deleteSnapshotCount < Constants.CHECK_EVS_API_RETRY_TIME;
                deleteSnapshotCount++) {
            // Success is the snapshot reading back as null. Unlike deleteVolume, a status change
            // does not end this loop early.
            VolumeSnapshot tempSnapshot = tempOsClient.blockStorage().snapshots().get(snapshotId);
            if (null == tempSnapshot) {
                LOGGER.info("snapshot delete successfully");
                deleteSnapshotFlag = true;
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!deleteSnapshotFlag) {
            LOGGER.error("[delete] delete snapshot failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "delete snapshot failed");
        }

        // master snapshot还需要删除对应的临时卷
        if (snapshotInfo.getMetaData().containsKey("is_master_snapshot")) {
            // Only the presence of the key matters, whatever its value; dealWithMasterSnapshot
            // sets it to "true".
            deleteMasterVolume(snapName);
        }

        loggerIsInfoEnabled("[deleteSnapshot] Delete snapshot successfully,snapName:" + snapName);
        return;
    }

    /**
     * Converts a 1-based page number to a row offset. Page 1 or lower gives 0; page 3 with a page
     * size of 50 gives 100.
     */
    private int getOffsetByPageNumAndPageSize(int pageNum, int pageSize) {
        if (pageNum <= 1) {
            return 0;
        }
        return (pageNum - 1) * pageSize;
    }

    /**
     * Serves snapshots set up by duplicateSnapshot, which only creates the "temp-<snapName>"
     * volume. While that volume is not AVAILABLE, its state is reported as the snapshot's. Once it
     * is AVAILABLE, the real snapshot is created from it, tagged "is_master_snapshot", and
     * awaited. After that, querySnapshot finds the snapshot by name and no longer comes here.
     */
    private NorvaVelSnapInfo dealWithMasterSnapshot(String snapName) {
        LOGGER.debug("[querySnapshot] Start to deal with master snapshot");
        String volumeName = "temp-" + snapName;
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, String>  listMap = new HashMap<String, String>();
        listMap.put("name", volumeName);
        // The extra filter targets volumes tagged by duplicateSnapshot. The exact-name check below
        // still applies to whatever the list returns.
        listMap.put("is_master_volume", "true");
        List<CinderVolume> volumeList = tempOsClient.blockStorage().volumes().list(listMap);
        if (volumeList == null) {
            LOGGER.info("Query volumeId by volume name failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "Get volume list failed");
        }
        CinderVolume volumeInfo = null;
        int getAvaiableCount = 0;
        if (volumeList.size() >= 1) {
            for (CinderVolume tempVolume : volumeList) {
                if (tempVolume.getName().equals(volumeName)) {
                    getAvaiableCount++;
                    volumeInfo = tempVolume;
                }
            }
        } else if (volumeList.size() == 0) {
            loggerIsInfoEnabled("can not get volumeId by Name failed volName:" + volumeName
                + "List size:" + volumeList.size());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
                "There is no volume");
        }

        if (getAvaiableCount > 1) {
            LOGGER.error("get more than one volumeId by Name failed volName:" + volumeName +
                ",getAvaiableCount:" + getAvaiableCount);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE,
                    "get volume id by name failed");
        }

        if (getAvaiableCount == 0) {
            LOGGER.error("can not get volumeId by Name failed volName:" + volumeName);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, "get volume id by name failed");
        }

        NorvaVelSnapInfo snapInfo = new NorvaVelSnapInfo();
        // This branch uses the volume status mapping (0, 6 or 10), not the snapshot mapping, so a
        // creating volume reports 6 and an errored one reports 10.
        if (volumeInfo.getStatus() != Volume.Status.AVAILABLE) {
            snapInfo.setSnapName(snapName);
            snapInfo.setStatus(calculateVolumeStatusFromEVS(volumeInfo.getStatus()));
            snapInfo.setSnapSize(volumeInfo.getSize() * Constants.MB_FOR_PER_GB);
            snapInfo.setPoolId(0);
            snapInfo.setCreateTime(volumeInfo.getCreated().getTime());
            loggerIsDebugEnabled("[dealWithMasterSnapshot] volume status is :" + volumeInfo.getStatus().toString());
            return snapInfo;
        }

        // 从master volume创建快照
        String volumeId = volumeInfo.getId();
        LOGGER.debug("[dealWithMasterSnapshot] Start create snapshot from master volume");
        Map<String, String>  metadata = new HashMap<String, String>();
        metadata.put("is_master_snapshot", "true");
        // The snapshot takes snapName itself, which is why the next querySnapshot for that name
        // finds it directly. Unlike createSnapshot, force is not set here.
        VolumeSnapshot newSnapshot = tempOsClient.blockStorage().snapshots().create(
            Builders.volumeSnapshot().name(snapName).metadata(metadata)
                                   .volume(volumeId).build());
        if (newSnapshot == null) {
            LOGGER.error("[createSnapshot] Create snapshot fail ");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "Create snapshot failed");
        }
        String snapshotId = newSnapshot.getId();
        if (!checkSnapshotStatus(snapshotId)) {
            LOGGER.error("[createSnapshot] check snapshot status failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "Create snapshot failed");
        }
        snapInfo.setSnapName(snapName);
        // Status and size come from the object that the create call returned, and the creation
        // time is the master volume's.
        snapInfo.setStatus(calculateSnapshotStatusFromEVS(newSnapshot.getStatus()));
        snapInfo.setSnapSize(newSnapshot.getSize() * Constants.MB_FOR_PER_GB);
        snapInfo.setPoolId(0);
        snapInfo.setCreateTime(volumeInfo.getCreated().getTime());
        loggerIsDebugEnabled("[dealWithMasterSnapshot] Create a new snapshot successfully:" + snapName);
        return snapInfo;
    }

    /**
     * Looks a snapshot up by exact name and reports it when there is exactly one match. When the
     * list is empty or holds only other names, the request falls through to
     * dealWithMasterSnapshot, which may create the snapshot. Two or more exact matches throw.
     */
    @Override
    public NorvaVelSnapInfo querySnapshot(String[] dsaIps, String snapName) {
        LOGGER.info("[querySnapshot] start query snapshot");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);
        if (null == snapName) {
            return null;
        }
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, String> listMap = new HashMap<String, String>();
        listMap.put("name", snapName);
        List<CinderVolumeSnapshot> snapshotList = tempOsClient.blockStorage().snapshots().list(listMap);

        CinderVolumeSnapshot snapshotInfo = null;
        int getAvaiableCount = 0;

        if (snapshotList.size() >= 1) {
            for (CinderVolumeSnapshot tempSnapshot : snapshotList) {
                if (tempSnapshot.getName().equals(snapName)) {
                    getAvaiableCount++;
                    snapshotInfo = tempSnapshot;
                }
            }

            if (getAvaiableCount > 1) {
                loggerIsInfoEnabled("Snapshot number error,getAvaiableCount" + getAvaiableCount);
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE,
                        "The number of volumes exceeds one");
            }

            if (getAvaiableCount == 0) {
                return dealWithMasterSnapshot(snapName);
            }
            loggerIsDebugEnabled("get snapshot info:" + snapshotInfo);

            String snapshotId = snapshotInfo.getId();
            if (null == snapshotId) {
                LOGGER.error("get snapshot id by snapshot name failed:" + snapName);
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "get snapshot id error");
            }

            NorvaVelSnapInfo snapInfo = new NorvaVelSnapInfo();

            // 设置返回结果
            snapInfo.setCreateTime(snapshotInfo.getCreated().getTime());
            snapInfo.setSnapName(snapName);
            // The cloud size is in GB and is reported in MB.
            snapInfo.setSnapSize(snapshotInfo.getSize() * Constants.MB_FOR_PER_GB);
            snapInfo.setStatus(calculateSnapshotStatusFromEVS(snapshotInfo.getStatus()));
            snapInfo.setPoolId(0);
            loggerIsDebugEnabled("snapshotName:" + snapName + ",snapInfo:" + snapshotInfo.toString());

            LOGGER.info("[querySnapshot] query snapshot successfully");
            return snapInfo;
        } else {
            return dealWithMasterSnapshot(snapName);
        }
    }

    /**
     * Uses the same marker paging as queryAllVolume, but for snapshots, with a literal page size
     * of 1000 and at most 640 pages; a null response throws. Every snapshot is reported as pool 0,
     * and a name seen twice keeps the last entry.
     */
    @Override
    public Map<String, NorvaVelSnapInfo> queryAllSnapshot(String[] dsaIps, int poolId) {
        LOGGER.info("[queryAllSnapshot] Query all snapshot start");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, NorvaVelSnapInfo> resultMap = new HashMap<String, NorvaVelSnapInfo>();

        int maxPageNum = 640;
        String marker = "";

        for (int pageNum = 1; pageNum <= maxPageNum; pageNum++) {
            Map<String, Object>  listMap = new HashMap<String, Object>();
            listMap.put("dedicated_storage_id", getDssPoolId());
            listMap.put("limit", String.valueOf(1000));
            if (pageNum > 1) {
                listMap.put("marker", marker);
            }
            CloudVolumeSnapshotsResponse snapshotCloudInfo = tempOsClient.evs().snapshots().list(listMap);
            if (snapshotCloudInfo == null) {
                LOGGER.error("queryAllSnapshot error");
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "get snapshot list error");
            }

            List<CloudVolumeSnapshot> snapshotList = snapshotCloudInfo.getSnapshotList();
            for (int i = 0; i < snapshotList.size(); i++) {
                NorvaVelSnapInfo snapInfo = new NorvaVelSnapInfo();
                CloudVolumeSnapshot tempSnapshot = snapshotList.get(i);
                snapInfo.setStatus(calculateSnapshotStatus(tempSnapshot.getStatus()));
                snapInfo.setPoolId(0);
                snapInfo.setSnapName(tempSnapshot.getName());
                snapInfo.setSnapSize(tempSnapshot.getSize().intValue() * Constants.MB_FOR_PER_GB);
                resultMap.put(tempSnapshot.getName(), snapInfo);
                marker = tempSnapshot.getId();
                loggerIsDebugEnabled("snapshotName:" + tempSnapshot.getName() + ",snapshotInfo:" + snapInfo.toString());
            }
            // A page shorter than 1000 ends the walk; a full last page costs one more request.
            if (snapshotList.size() < 1000) {
                loggerIsInfoEnabled("[queryAllSnapshot] volume number is :" + snapshotList.size());
                break;
            }
        }
        LOGGER.info("[QueryAllSnapshot] query all snapshot successfully");
        return resultMap;
    }

    /**
     * Prepares snapNameDst as a copy of snapNameSrc by creating a full-clone volume
     * "temp-<snapNameDst>" from the source snapshot, tagged is_master_volume. No snapshot named
     * snapNameDst exists when this returns. The first querySnapshot on that name after the volume
     * becomes AVAILABLE creates the snapshot through dealWithMasterSnapshot. The volume's status
     * is not awaited here.
     */
    @Override
    public void duplicateSnapshot(String[] dsaIps, String snapNameSrc, String snapNameDst, int poolId,
                                  int fullCopyFlag, int smartFlag) {
        LOGGER.info("[duplicateSnapshot] start duplicate snapshot");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkParameterRange(smartFlag, 0, 1);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapNameSrc, snapNameDst);
        LOGGER.info("[DuplicateSnapshot] Start duplicate snapshot");
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        // 检查Duplicate的目标snapshot是否已经存在,如果存在则先不进行其他操作，直接返回失败
        Map<String, String>  listMap = new HashMap<String, String>();
        listMap.put("name", snapNameDst);
        List<CinderVolumeSnapshot> dstSnapshotList = tempOsClient.blockStorage().snapshots().list(listMap);

        // An exact-name match for the destination throws DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE
        // before anything is created; listed names that differ are ignored.
        if (dstSnapshotList.size() != 0) {
            for (CinderVolumeSnapshot tempSnapshot : dstSnapshotList) {
                if (tempSnapshot.getName().equals(snapNameDst)) {
                    loggerIsInfoEnabled("dst snapshot is ready exist:" + snapNameDst
                        + "List size:" + dstSnapshotList.size());
                    throw new NorvaVelExcep(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE,
                            "the snapshot is exist");
                }
            }
        }

        // 1 根据源snapshot名字获取snapshot信息
        CinderVolumeSnapshot srcSnapshotInfo = getSnapshotInfoBySnapshotName(snapNameSrc);
        // The source is resolved after the destination check, so a missing or duplicated source
        // throws before any volume exists.
        String srcSnapshotId = srcSnapshotInfo.getId();
        loggerIsDebugEnabled("[DuplicateSnapshot] Get snapshot id :" + srcSnapshotId);

        // 2 根据源snapshot创建master volume，名字为固定前缀加目标snapshot名字
        String tempVolumeName = "temp-" + snapNameDst;
        // The snapshot size is already in GB and is passed through without conversion.
        int newVolumeSize = srcSnapshotInfo.getSize();
        Map<String, String>  metadata = new HashMap<String, String>();
        // 设置快照克隆卷的类型
        metadata.put("full_clone", "1");
        // 将源快照克隆的卷打上新的标签，方便查询
        metadata.put("is_master_volume", "true");
        String zone = this.cloudAuthorizedInfo.get("az");
        Volume inputParameter = Builders.volume()
            .zone(zone)
            .size(newVolumeSize)
            .metadata(metadata)
            .volumeType(getPoolType())
            .name(tempVolumeName)
            .multiattach(true)
            .snapshot(srcSnapshotId)
            .build();
        Map<String, Object> osVendorPools = new HashMap<String, Object>();
        osVendorPools.put("dedicated_storage_id", getDssPoolId());
        Volume volume = tempOsClient.blockStorage().volumes().create(inputParameter, osVendorPools);
        // Only a null create result counts as a failure here, since no status poll follows.
        if (null == volume) {
            LOGGER.info("[DuplicateSnapshot]:create master volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "create master volume failed");
        }
        loggerIsInfoEnabled("[duplicateSnapshot] dst snapshot(really volume) Name:" + tempVolumeName
            + ",volumeId:" + volume.getId());

        LOGGER.info("[duplicateSnapshot] Duplicate snapshot successfully");
        return;
    }

    /**
     * Clones volNameSrc into a new volume named volName with the same size. If volName already
     * exists, that volume is first renamed to "<volName>-old". The clone's status is not awaited,
     * and a null create result throws.
     */
    @Override
    public void duplicateVolume(String[] dsaIps, String volNameSrc, String volName, int poolIdDst) {
        LOGGER.info("[duplicateVolume] start duplicate volume");

        CommonUtils.checkParameterRange(poolIdDst, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volNameSrc, volName);

        LOGGER.info("[DuplicateVolume] Start duplicate volume");
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        // 1 通过源volume名字获取volumeId
        CinderVolume queryVolume = getVolumeInfoByVolumeName(volNameSrc);
        // The source must match exactly one volume, or the lookup throws before any rename
        // happens.
        String srcVolumeId = queryVolume.getId();

        // 2 克隆卷前检查目的卷是否存在，如果存在，需要将名字改为name-old
        String dstVolumeId = checkVolumeExist(volName) ? getVolumeIdByVolumeName(volName) : null;
        // checkVolumeExist keeps a new name away from the throwing lookup. A name with several
        // exact matches passes that check and then throws in getVolumeIdByVolumeName.
        if (dstVolumeId != null) {
            loggerIsInfoEnabled("[duplicateVolume] dstVolumeId:" + dstVolumeId);
            String dstVolumeNameChange = volName + "-old";
            // The rename goes through update with a null description, and only its HTTP code is
            // checked.
            ActionResponse upateResponse = tempOsClient.blockStorage().volumes().update(dstVolumeId, dstVolumeNameChange,
                                                                                        null);
            if (upateResponse.getCode() != Constants.HTTP_SUCCESSFUL_RETCODE) {
                LOGGER.info("[duplicateVolume] Change the dst volume to another name failed");
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR,
                                      "Change the dst volume to another name failed");
            }
        }

        // 3 从源volume克隆新volume，大小与源volume相同
        int newVolumeSize = queryVolume.getSize();
        // The size is the source's GB value, used without conversion.
        Map<String, String>  metadata = new HashMap<String, String>();
        // This tag makes deleteVolume also delete volName-old after it has deleted this clone, so it
        // is set only when an existing volume was renamed to volName-old above.
        if (dstVolumeId != null) {
            metadata.put("create_volume_from_volume", "true");
        }
        String zone = this.cloudAuthorizedInfo.get("az");
        Volume inputParameter = Builders.volume()
            .zone(zone)
            .size(newVolumeSize)
            .metadata(metadata)
            .source_volid(srcVolumeId)
            .volumeType(getPoolType())
            .multiattach(true)
            .name(volName)
            .build();

        Map<String, Object> osVendorPools = new HashMap<String, Object>();
        osVendorPools.put("dedicated_storage_id", getDssPoolId());
        Volume volume = tempOsClient.blockStorage().volumes().create(inputParameter, osVendorPools);

        if (null == volume) {
            LOGGER.info("[duplicateVolume] Create full volume from snapshot failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR,
                                  "Create full volume from snapshot failed");
        }
        LOGGER.info("[duplicateVolume] Duplicate volume successfully");
        return;
    }

    /**
     * The range and name checks run before the not-supported error, so input they reject is
     * reported by them first.
     */
    @Override
    public void migrateVolumeCold(String[] dsaIps, String volNameSrc, int poolIdDst) {
        CommonUtils.checkParameterRange(poolIdDst, 0, Constants.MAX_POOL_ID);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volNameSrc);
        LOGGER.error("[migrateVolumeCold] migrateVolumeCold not support:");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "migrateVolumeCold failed");
    }

    /**
     * Batch creation from a snapshot is refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public void createVolumesFromSnap(String[] dsaIps, String[] volNames, int volSize, String snapNameSrc) {
        LOGGER.error("[createVolumesFromSnap] This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Creates volName from the snapshot with the snapshot's size, tags it full_clone "0" and
     * src_snapshot_id, then waits for AVAILABLE. queryVolumeOfSnap filters on the src_snapshot_id
     * tag. The result carries an empty WWN.
     */
    @Override
    public NorvaVelCreateVolumeInfo createVolumeFromSnap(String[] dsaIps, String volName, int volSize,
                                             String snapNameSrc) {
        LOGGER.info("[createVolumeFromSnap] start create volume from snapshot");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapNameSrc, volName);

        Volume volume = null;

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        CinderVolumeSnapshot snapshotInfo = getSnapshotInfoBySnapshotName(snapNameSrc);
        // The snapshot size is in GB, so the new volume matches it without conversion.
        int newVolumeSize = snapshotInfo.getSize();
        String snapshotId = snapshotInfo.getId();

        Map<String, String>  metadata = new HashMap<String, String>();
        metadata.put("full_clone", "0");
        metadata.put("src_snapshot_id", snapshotId);
        String zone = this.cloudAuthorizedInfo.get("az");
        Volume inputParameter = Builders.volume()
            .zone(zone)
            .metadata(metadata)
            .size(newVolumeSize)
            .name(volName)
            .multiattach(true)
            .snapshot(snapshotId)
            .build();

        Map<String, Object> osVendorPools = new HashMap<String, Object>();
        osVendorPools.put("dedicated_storage_id", getDssPoolId());
        volume = tempOsClient.blockStorage().volumes().create(inputParameter, osVendorPools);
        if (null == volume) {
            LOGGER.info("[createFullVolumeFromSnap] Create full volume from snapshot failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR,
                                  "Create full volume from snapshot failed");
        }
        // A null result has already thrown above, so this poll only decides between AVAILABLE and
        // an error status or timeout.
        if (!checkVolumeStatus(volume)) {
            LOGGER.error("[createVolume] Create  volume failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "create volume failed,"
                + "the volume status is error");
        }

        NorvaVelCreateVolumeInfo volumeInfo  = new NorvaVelCreateVolumeInfo();
        volumeInfo.setWwn("");
        LOGGER.info("[createFullVolumeFromSnap] Create full volume from snapshot successfully");
        return volumeInfo;
    }

    /**
     * Lists the snapshots of a named volume using offset paging, 1000 per page, with offsets from
     * getOffsetByPageNumAndPageSize, and stops at a short page. The loop condition is pageNum <
     * 640, so at most 639 pages are read. Results are keyed by name.
     */
    @Override
    public Map<String, NorvaVelSnapInfo> querySnapOfVolume(String[] dsaIps, String volName) {
        LOGGER.info("[querySnapOfVolume] start query snapshot of volume");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        LOGGER.info("[QuerySnapshotofVolume] Start query snapshot of volume");

        // 1 根据volName获取volumeId
        String volumeId = getVolumeIdByVolumeName(volName);
        if (volumeId == null) {
            LOGGER.error("[querySnapOfVolume] get volume id failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
                    "Query snapshot of volume failed");
        }

        // 2 查询snapshot列表
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, NorvaVelSnapInfo> resultMap = new HashMap<String, NorvaVelSnapInfo>();
        int maxPageNum = 640;
        // 适配cinder风格的分页查询方法
        for (int pageNum = 1; pageNum < maxPageNum; pageNum++) {
            Map<String, String>  listMap = new HashMap<String, String>();
            listMap.put("volume_id", volumeId);
            listMap.put("limit", String.valueOf(1000));
            // Page 1 gives offset 0, page 2 gives 1000 and page 3 gives 2000.
            listMap.put("offset", String.valueOf(getOffsetByPageNumAndPageSize(pageNum,
                                                                               1000)));
            List<CinderVolumeSnapshot> snapshotList = tempOsClient.blockStorage().snapshots().list(listMap);
            if (snapshotList == null) {
                LOGGER.info("[queryAllSnapshot] Query snapshot http request failed ");
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL,
                        "Query snapshot list of volume failed");
            }

            // 3 分析结果并返回
            for (int i = 0; i < snapshotList.size(); i++) {
                NorvaVelSnapInfo snapInfo = new NorvaVelSnapInfo();
                CinderVolumeSnapshot tempSnapshot = snapshotList.get(i);
                snapInfo.setStatus(calculateSnapshotStatusFromEVS(tempSnapshot.getStatus()));
                snapInfo.setPoolId(0);
                snapInfo.setSnapName(tempSnapshot.getName());
                snapInfo.setSnapSize(tempSnapshot.getSize() * Constants.MB_FOR_PER_GB);
                // A later snapshot with the same name replaces the earlier entry.
                resultMap.put(tempSnapshot.getName(), snapInfo);
                loggerIsDebugEnabled("snapshotName:" + tempSnapshot.getName());
            }
            // 一页的数量小于分页数后不再查询下一页
            if (snapshotList.size() < 1000) {
                break;
            }
        }
        loggerIsInfoEnabled("[queryAllSnapshot] volume number is :" + resultMap.size());
        return resultMap;
    }

    /**
     * Finds the volumes created from the named snapshot by scanning volumes on the dedicated
     * storage and keeping those whose src_snapshot_id metadata equals the snapshot's id. That tag
     * is set by createVolumeFromSnap. The snapshot must match exactly one name, or the lookup
     * throws first.
     */
    @Override
    public Map<String, NorvaVelVolumeInfo> queryVolumeOfSnap(String[] dsaIps, String snapName) {
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);
        // 查询snapshot下对应的volume信息
        LOGGER.info("[queryVolumeOfSnapshot] Query volume of snap start");

        // 1 根据snapName获取对应的snapshotId
        String snapshotId = getSnapshotIdBySnapshotName(snapName);
        if (snapshotId == null) {
            LOGGER.error("[queryVolumeOfSnap] get snapshot id failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "Query volumes of snapshot failed");
        }

        // 2 查询volume列表
        OSClient.OSClientAKSK tempOsClient = getOsClient();
        Map<String, NorvaVelVolumeInfo> resultMap = new HashMap<String, NorvaVelVolumeInfo>();
        // At most three pages of QUERY_VOLUME_ONE_PAGE_SIZE are scanned, so a matching volume
        // beyond them is not reported.
        int maxPageNum = 3;
        String marker = "";
        for (int pageNum = 1; pageNum <= maxPageNum; pageNum++) {
            Map<String, Object>  listMap = new HashMap<String, Object>();
            listMap.put("dedicated_storage_id", getDssPoolId());
            listMap.put("limit", String.valueOf(Constants.QUERY_VOLUME_ONE_PAGE_SIZE));
            if (pageNum > 1) {
                listMap.put("marker", marker);
            }

            CloudVolumesResponse cloudVolumeInfo = tempOsClient.evs().volumes().list(listMap);
            List<CloudVolumeResponse> volumeList = cloudVolumeInfo.getVolumeList();
            for (int i = 0; i < volumeList.size(); i++) {
                NorvaVelVolumeInfo volumeInfo = new NorvaVelVolumeInfo();
                CloudVolumeResponse tempVolume = volumeList.get(i);
                String volumeName = tempVolume.getName();
                // 3 筛选由该snapshot创建的volume并保存结果
                Map<String, String>  metadata = tempVolume.getMetadata();
                // The marker moves past every listed volume, matching or not, so the next page
                // starts after the last volume seen.
                marker =  tempVolume.getId();

                if (metadata.containsKey("src_snapshot_id") && metadata.get("src_snapshot_id").equals(snapshotId)) {
                    volumeInfo.setStatus(calculateVolumeStatus(tempVolume.getStatus()));
                    volumeInfo.setPoolId(0);
                    volumeInfo.setVolName(tempVolume.getName());
                    volumeInfo.setVolSize(tempVolume.getSize().intValue() * Constants.MB_FOR_PER_GB);
                    volumeInfo.setWwn(tempVolume.getWwn());

                    int encryptedFlag = tempVolume.getEncrypted() ? 1 : 0;
                    volumeInfo.setEncryptFlag((short) encryptedFlag);
                    resultMap.put(volumeName, volumeInfo);
                    loggerIsDebugEnabled("volumeName:" + volumeName);
                }
            }

            if (volumeList.size() < Constants.QUERY_VOLUME_ONE_PAGE_SIZE) {
                loggerIsDebugEnabled("[queryAllVolume] volume number is :" + volumeList.size());
                break;
            }
        }
        loggerIsDebugEnabled("resultMap:" + resultMap.toString());
        return resultMap;
    }

    /**
     * Reports the dedicated pool's total, provisioned and used capacity, converted from GB to MB,
     * as pool 0. For example, a total of 500 GB becomes 512000. intValue drops any fraction of a
     * GB before the multiply, and the long literal keeps the product from overflowing int.
     */
    @Override
    public NorvaVelPoolInfo queryPoolInfo(String[] dsaIps, int poolId) {
        LOGGER.info("[queryPoolInfo] start get one pool info");
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        String dssId = getDssPoolId();
        loggerIsInfoEnabled("dssPool id :" + dssId);
        Pool dssPool = tempOsClient.dss().pools().get(dssId, true);
        NorvaVelPoolInfo dssPoolInfo = new NorvaVelPoolInfo();
        dssPoolInfo.setTotalCapacity(dssPool.getTotalCapacityGb().intValue() * 1024L);
        dssPoolInfo.setAllocCapacity(dssPool.getProvisionedCapacityGb().intValue() * 1024L);
        dssPoolInfo.setUsedCapacity(dssPool.getUsedCapacityGb().intValue() * 1024L);
        dssPoolInfo.setPoolId(0);
        dssPoolInfo.setPoolModel(0);
        loggerIsInfoEnabled("dssPoolInfo :" + dssPoolInfo.toString());
        return dssPoolInfo;
    }

    /**
     * Builds the same capacity figures as queryPoolInfo and returns them as a one-entry map under
     * key 0.
     */
    @Override
    public Map<Integer, NorvaVelPoolInfo> queryAllPoolInfo(String[] dsaIps) {
        LOGGER.info("[queryAllPoolInfo] start get all pool info");
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        String dssId = getDssPoolId();
        loggerIsInfoEnabled("start dssPool id :" + dssId);
        Pool dssPool = tempOsClient.dss().pools().get(dssId, true);
        loggerIsInfoEnabled("end get dssPool:" + dssPool);

        NorvaVelPoolInfo dssPoolInfo = new NorvaVelPoolInfo();
        dssPoolInfo.setTotalCapacity(dssPool.getTotalCapacityGb().intValue() * 1024L);
        dssPoolInfo.setAllocCapacity(dssPool.getProvisionedCapacityGb().intValue() * 1024L);
        dssPoolInfo.setUsedCapacity(dssPool.getUsedCapacityGb().intValue() * 1024L);
        dssPoolInfo.setPoolId(0);
        dssPoolInfo.setPoolModel(0);

        Map<Integer, NorvaVelPoolInfo> resultMap = new HashMap<>();

        resultMap.put(0, dssPoolInfo);
        loggerIsInfoEnabled("Get all pool info:" + resultMap.toString());
        return resultMap;
    }

    // 系统克隆
    @Override
    public void createFullVolumeFromSnap(String[] dsaIps, String snapNameSrc, String volName) {
        // Clones a snapshot into a full-clone volume named volName, with the size taken from the
        // snapshot. An existing volName is renamed to "<volName>-old" first, and the new volume is
        // tagged create_volume_from_volume, so deleteVolume later removes the old one. Unlike
        // createVolumeFromSnap, this adds no src_snapshot_id tag and does not wait for the status.
        LOGGER.info("[createFullVolumeFromSnap] start create full volume from snapshot");

        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapNameSrc, volName);

        Volume volume = null;
        OSClient.OSClientAKSK tempOsClient = getOsClient();

        // 1 克隆卷前检查目的卷是否存在，如果存在，需要将名字改为name-old
        String dstVolumeId = checkVolumeExist(volName) ? getVolumeIdByVolumeName(volName) : null;
        // The rename happens before the source snapshot is looked up, so a missing source snapshot
        // throws after volName has already been renamed aside.
        if (dstVolumeId != null) {
            loggerIsInfoEnabled("[duplicateVolume] dstVolumeId:" + dstVolumeId);
            String dstVolumeNameChange = volName + "-old";
            ActionResponse upateResponse = tempOsClient.blockStorage().volumes().update(dstVolumeId, dstVolumeNameChange,
                                                                                        null);
            if (upateResponse.getCode() != Constants.HTTP_SUCCESSFUL_RETCODE) {
                LOGGER.info("[duplicateVolume] Change the dst volume to another name failed");
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR,
                                      "Change the dst volume to another name failed");
            }
        }
        // 2 获取snapshotId
        CinderVolumeSnapshot snapshotInfo = getSnapshotInfoBySnapshotName(snapNameSrc);
        int newVolumeSize = snapshotInfo.getSize();
        String snapshotId = snapshotInfo.getId();

        // 3 从snapshot创建卷
        Map<String, String>  metadata = new HashMap<String, String>();
        // "1" marks a full clone here, where createVolumeFromSnap writes "0".
        metadata.put("full_clone", "1");
        // 标记为由volume克隆创建，删除时需一并删除-old旧卷
        if (dstVolumeId != null) {
            metadata.put("create_volume_from_volume", "true");
        }
        String zone = this.cloudAuthorizedInfo.get("az");
        Volume inputParameter = Builders.volume()
            .zone(zone)
            .size(newVolumeSize)
            .metadata(metadata)
            .volumeType(getPoolType())
            .name(volName)
            .multiattach(true)
            .snapshot(snapshotId)
            .build();

        Map<String, Object> osVendorPools = new HashMap<String, Object>();
        osVendorPools.put("dedicated_storage_id", getDssPoolId());
        volume = tempOsClient.blockStorage().volumes().create(inputParameter, osVendorPools);
        if (null == volume) {
            LOGGER.info("[createFullVolumeFromSnap] Create full volume from snapshot failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR,
                                  "Create full volume from snapshot failed");
        }
        LOGGER.info("[createFullVolumeFromSnap] Create full volume from snapshot successfully");

        return;
    }

    /**
     * Bitmap volume creation is refused with DSW_VBS_CMD_NOT_SUPPORTED, as are the two bitmap
     * queries that follow.
     */
    @Override
    public NorvaVelBackupInfo createBitmapVolume(String[] dsaIps, String snapNameFrom, String snapNameTo,
                                              String volNameForBitmap) {
        LOGGER.info("[createBitmapVolume] Create bitmap volume start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public NorvaVelBitmapVolumeInfo queryBitmapVolume(String[] dsaIps, String volName) {
        LOGGER.info("[queryBitmapVolume] Query specified bitmap volume start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public Map<String, NorvaVelBitmapVolumeInfo> queryAllBitmapVolume(String[] dsaIps, int poolId) {
        LOGGER.info("[queryBitmapVolume] Query specified bitmap volume start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Extends the named volume to newVolSize MB rounded up to GB, then polls until the reported
     * size is at least that target. For example, 3000 MB with 1024 MB per GB gives 3 GB. A
     * non-success HTTP code on extend throws before any polling.
     */
    @Override
    public void expandVolume(String[] dsaIps, String volName, int newVolSize) {
        LOGGER.info("[expandVolume] Start expand volume");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);

        String volumeId = getVolumeIdByVolumeName(volName);
        int realVolSize = convertVolSizeFromMBtoGB(newVolSize);

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        ActionResponse expandResponse = tempOsClient.blockStorage().volumes().extend(volumeId, realVolSize);

        if (Constants.HTTP_SUCCESSFUL_RETCODE != expandResponse.getCode()) {
            LOGGER.error("[expandVolume] Expand volume failed, error code:60503005");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_HTTP_STASTUS_CODE_ERROR, "Expand volume failed");
        }

        boolean expandVolumeFlag = false;
        // 每隔checkSleepTime秒查询一次
        for (int expandVolumeCount = 1; expandVolumeCount < Constants.CHECK_EVS_API_RETRY_TIME; expandVolumeCount++) {
            // Only the size is checked on each poll, not the status, so any reported size at or
            // above the target ends the loop.
            int volumeSize = tempOsClient.blockStorage().volumes().get(volumeId).getSize();
            if (volumeSize >= realVolSize) {
                LOGGER.info("volume expand successfully");
                expandVolumeFlag = true;
                break;
            }
            try {
                TimeUnit.SECONDS.sleep(this.checkSleepTime);
            } catch (InterruptedException e) {
                LOGGER.error("Sleep exception : " + e.getMessage());
            }
        }

        if (!expandVolumeFlag) {
            LOGGER.error("[expandVolume] Expand volume failed, error code:60503000");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_API_COMMON_ERROR, "Expand volume failed");
        }

        LOGGER.info("[expandVolume] Expand volume successfully.");
        return;
    }

    /**
     * Pool type queries are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public Map<Integer, NorvaVelPoolInfo> queryPoolType(String[] dsaIps, String poolType) {
        LOGGER.info("[queryPoolType] Start to query pool type");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Returns dssId straight from the map. The constructor guaranteed the key is present, though
     * its value may be null.
     */
    @Override
    public String getNorvaVelIdentifier(String[] dsaIps) {
        LOGGER.info("[getNorvaVelIdentifier] Start to get norvavel identifier.");
        return this.cloudAuthorizedInfo.get("dssId");
    }

    /**
     * Returns the constant from Constants, without asking the cloud or the agents.
     */
    @Override
    public String getNorvaVelClusterVersion(String[] dsaIps) {
        LOGGER.info("[getNorvaVelIdentifier] Start to get norvavel Cluster Version.");
        return Constants.NORVAVEL_CLUSTER_VERSION;
    }

    /**
     * Attach-related queries and operations are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public Map<Integer, NorvaVelVolumeAttachInfo> queryVolumeAttach(String[] dsaIps, String volName) {
        LOGGER.info("[query Volume Attach] Start to Query volume attach info");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public NorvaVelAttachResult attachVolume(String[] dsaIps, String volumeName) {
        LOGGER.info("[attachVolume] Start to attach volume");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Checks the agent IPs and accepts at most three, then answers with one fixed entry under key
     * 0 (pool id 0, code 0, "success"). It contacts neither the agents nor the cloud.
     */
    @Override
    public Map<Integer, VbsCliPoolInfo> queryTestAllPoolInfo(String[] dsaIps, int[] poolIds) {
        loggerIsInfoEnabled("[queryTestAllPoolInfo] Start to query all pool info, pool num : "
                         + poolIds.length);
        CommonUtils.checkIP(dsaIps);
        if (dsaIps.length > 3) {
            LOGGER.error("only support max three agent node query all pool info");
            throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "only support max three agent "
             + "node query all pool info");
        }

        Map<Integer, VbsCliPoolInfo> vbsCliPoolInfos = new HashMap<Integer, VbsCliPoolInfo>();
        int dssPoolId = 0;
        VbsCliPoolInfo poolInfo = new VbsCliPoolInfo();
        poolInfo.setPoolId((short) 0);
        poolInfo.setRetCode(0);
        poolInfo.setRetDesc("success");
        vbsCliPoolInfos.put(dssPoolId, poolInfo);

        return vbsCliPoolInfos;
    }

    /**
     * Detaching is refused with DSW_VBS_CMD_NOT_SUPPORTED, both by name and by IP.
     */
    @Override
    public void detachVolume(String[] dsaIps, String volumeName) {
        LOGGER.info("[detachVolume] Start to detach volume");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void detachVolumeByIp(String[] dsaIps, String detachIp, String volumeName) {
        LOGGER.info("[detachVolumeByIp] Start to detach volume by ip");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Batch attach and snapshot activation are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public int initBatchAttachVolume(String[] dsaIps, int volumeNum, String volumeNameList) {
        LOGGER.info("[initBatchAttachVolume] Start to batch attach volume");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void activeSnapshots(String[] dsaIps, List<SnapshotInfo> snapshotsInfo) {
        LOGGER.error("[activeSnapshots]active snapshots not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "active snapshot not support");
    }

    /**
     * Returns one page of volumes using offset paging. pageSize may be larger than one cloud page,
     * so the method issues as many requests as it needs, each limited to
     * QUERY_VOLUME_ONE_PAGE_SIZE and offset by one cloud page from the one before.
     */
    @Override
    public QueryNorvaVelVolumeBatchResponse queryAllVolumeBatch(String[] dsaIps, int poolId, int pageNum, int pageSize,
                                                             Map<String, String> filters) {
        LOGGER.info("[QueryAllVolumeBatch] Start to query all volume batch");
        CommonUtils.checkParameterRange(pageNum, 1, Integer.MAX_VALUE);
        CommonUtils.checkPageSize(pageSize);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        // This is ceiling division: with a cloud page of 1000, a pageSize of 2500 needs 3 requests
        // and a pageSize of 1000 needs exactly 1.
        int queryCount = pageSize / Constants.QUERY_VOLUME_ONE_PAGE_SIZE;
        if (0 != pageSize % Constants.QUERY_VOLUME_ONE_PAGE_SIZE) {
            queryCount++;
        }

        List<NorvaVelVolumeInfo> volumeInfos  = new ArrayList<NorvaVelVolumeInfo>();
        // pageNum 2 with pageSize 2500 starts at offset 2500, and the requests then use offsets
        // 2500, 3500 and 4500.
        int offset = getOffsetByPageNumAndPageSize(pageNum, pageSize);
        int count = 0;
        for (int j = 0; j < queryCount; j++) {
            // A full page sends no further request; initNorvaVelVolumeInfo stops at pageSize entries.
            if (count >= pageSize) {
                loggerIsDebugEnabled("Get enough snapshot, count:" + count + ",pageSize:" + pageSize);
                break;
            }
            // 初始化并设置查询条件
            Map<String, Object> listMap = new HashMap<>();
            listMap.put("dedicated_storage_id", getDssPoolId());
            listMap.put("limit", String.valueOf(Constants.QUERY_VOLUME_ONE_PAGE_SIZE));
            listMap.put("offset", String.valueOf(offset + (j * Constants.QUERY_VOLUME_ONE_PAGE_SIZE)));
            CloudVolumesResponse cloudVolumeInfo = tempOsClient.evs().volumes().list(listMap);
            List<CloudVolumeResponse> volumeList = cloudVolumeInfo.getVolumeList();
            if (null == volumeList) {
                LOGGER.info("[QueryAllSnapshotBatch] Query Volume batch failed");
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "Query Volume batch failed");
            }
            // count carries over between requests, so the total never goes past pageSize; a short
            // final cloud page just adds fewer entries.
            count = initNorvaVelVolumeInfo(volumeInfos, volumeList, count, pageSize);
        }
        QueryNorvaVelVolumeBatchResponse queryVolumeRsp = new QueryNorvaVelVolumeBatchResponse();
        queryVolumeRsp.setPageNum(pageNum);
        // Both the page size and the total are the number of volumes returned in this page, not a
        // count across all pages.
        queryVolumeRsp.setPageSize(volumeInfos.size());
        queryVolumeRsp.setTotalNum(volumeInfos.size());
        queryVolumeRsp.setVolumeInfoList(volumeInfos);

        LOGGER.info("[QueryVolumeBatch] query volume batch successfully");
        return queryVolumeRsp;
    }

    /**
     * Appends converted entries from one cloud page until the page or the pageSize budget runs
     * out, and returns the updated count. For example, with count 2000, pageSize 2500 and a
     * 1000-entry page, it adds only 500 and returns 2500.
     */
    private int initNorvaVelVolumeInfo(List<NorvaVelVolumeInfo> volumeInfos, List<CloudVolumeResponse> volumeList,
                                     int count, int pageSize) {
        for (int i = 0; i < volumeList.size() && count < pageSize; i++) {
            NorvaVelVolumeInfo volumeInfo = new NorvaVelVolumeInfo();
            CloudVolumeResponse tempVolume = volumeList.get(i);
            volumeInfo.setStatus(calculateVolumeStatus(tempVolume.getStatus()));
            volumeInfo.setPoolId(0);
            volumeInfo.setVolName(tempVolume.getName());
            volumeInfo.setVolSize(tempVolume.getSize().intValue() * Constants.MB_FOR_PER_GB);
            volumeInfo.setWwn(tempVolume.getWwn());

            int encryptedFlag = tempVolume.getEncrypted() ? 1 : 0;
            volumeInfo.setEncryptFlag((short) encryptedFlag);
            volumeInfos.add(volumeInfo);
            count++;
            loggerIsDebugEnabled("volumeName:" + tempVolume.getName());
        }
        return count;
    }

    /**
     * Offset paging over snapshots that follows queryAllVolumeBatch, but with a literal cloud page
     * size of 1000. Each request's offset moves forward by 1000, and entries are taken until
     * pageSize is reached.
     */
    @Override
    public QueryNorvaVelSnapshotBatchResponse queryAllSnapshotBatch(String[] dsaIps, int poolId,
                                                           int pageNum, int pageSize, Map<String, String> filters) {
        LOGGER.info("[QueryAllSnapshotBatch] Start to query all snapshot batch");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(pageNum, 1, Integer.MAX_VALUE);
        CommonUtils.checkPageSize(pageSize);

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        // 查询次数
        int queryCount = pageSize / 1000;
        if (0 != pageSize % 1000) {
            // 不足1000条的余数部分需要再查询一次
            queryCount++;
        }
        loggerIsDebugEnabled("queryCount: " + queryCount);
        List<NorvaVelSnapInfo> snapshotInfos  = new ArrayList<NorvaVelSnapInfo>();
        int offset = getOffsetByPageNumAndPageSize(pageNum, pageSize);
        int count = 0;
        for (int j = 0; j < queryCount; j++) {
            // 初始化并设置查询条件
            Map<String, Object>  listMap = new HashMap<String, Object>();
            listMap.put("dedicated_storage_id", getDssPoolId());
            listMap.put("limit", String.valueOf(1000));
            // pageSize超过1000后每次查询用OFFSET控制
            listMap.put("offset", String.valueOf(offset + (j * 1000)));
            CloudVolumeSnapshotsResponse snapshotCloudInfo = tempOsClient.evs().snapshots().list(listMap);
            List<CloudVolumeSnapshot> snapshotList = snapshotCloudInfo.getSnapshotList();
            if (snapshotList == null) {
                LOGGER.info("[queryAllSnapshotBatch] ");
                throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL,
                        "Query snapshot batch failed");
            }
            for (int i = 0; i < snapshotList.size(); i++) {
                // The last request may return more than the remaining budget; for example, with
                // pageSize 2500 only 500 entries are taken from the third page.
                if (count >= pageSize) {
                    loggerIsDebugEnabled("Get enough snapshot, count:" + count + ",pageSize:" + pageSize);
                    break;
                }
                NorvaVelSnapInfo snapInfo = new NorvaVelSnapInfo();
                CloudVolumeSnapshot tempSnapshot = snapshotList.get(i);
                snapInfo.setStatus(calculateSnapshotStatus(tempSnapshot.getStatus()));
                snapInfo.setPoolId(0);
                snapInfo.setSnapName(tempSnapshot.getName());
                snapInfo.setSnapSize(tempSnapshot.getSize().intValue() * Constants.MB_FOR_PER_GB);
                snapshotInfos.add(snapInfo);
                count++;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("snapshotName:" + tempSnapshot.getName() + ",snapshotInfo:" + snapInfo.toString());
                }
            }
        }
        // 返回值填写
        QueryNorvaVelSnapshotBatchResponse querySnapshotRsp = new QueryNorvaVelSnapshotBatchResponse();
        querySnapshotRsp.setPageNum(pageNum);
        // The page size is the number of snapshots returned, and no total is set here.
        querySnapshotRsp.setPageSize(snapshotInfos.size());
        querySnapshotRsp.setSnapInfoList(snapshotInfos);

        LOGGER.info("[QuerySnapshotBatch] query snapshot batch successfully");
        return querySnapshotRsp;
    }

    /**
     * Batch bitmap and snapshot-of-volume queries are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public QueryNorvaVelBitmapVolumeBatchResponse queryAllBitmapVolumeBatch(String[] dsaIps, int poolId, int pageNum,
                                                                    int pageSize,
                                                                    Map<String, String> filters) {
        LOGGER.info("[QueryAllBitmapBatch] Start to query all bitmap batch");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeBatch(String[] dsaIps, String volName,
                                                                 int pageNum, int pageSize,
                                                                 Map<String, String> filters) {
        LOGGER.info("[QuerySnapofVolumeBatch] Start to query snap of volume batch");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * None of the QoS operations is supported here: each method from createQos through
     * queryQoSAvailableAssociatedVolume logs and throws DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public void createQos(String[] dsaIps, String qosName, Map<String, Object> qosSpecInfo) {
        LOGGER.info("[createQos] Start to create qos");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void deleteQos(String[] dsaIps, String qosName) {
        LOGGER.info("[deleteQos] Start to delete Qos");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void setQos(String[] dsaIps, String qosName, Map<String, Object> qosSpecInfo) {
        LOGGER.info("[setQos] Start to set qos");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void associatePoolQos(String[] dsaIps, String qosName, int poolId) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void disassociatePoolQos(String[] dsaIps, int poolId, String qosName) {
        LOGGER.info("[disassociatePoolQos] Start to disassociate pool with Qos");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void associateVolumeQos(String[] dsaIps, String qosName, String volName) {
        LOGGER.info("[associateVolumeQos] Start to associate volume with Qos");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void disassociateVolumeQos(String[] dsaIps, String volName, String qosName) {
        LOGGER.info("[disassociateVolumeQos] Start to disassociate volume with Qos");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public NorvaVelAllQosInfo queryQoSInfo(String[] dsaIps, int pageNumber, int itemNumber,
                                          Map<String, String> searchMap) {
        LOGGER.info("[queryAllQos] Query all qos start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public NorvaVelQosInfo queryPoolQos(String[] dsaIps, int poolId, int policyType) {
        LOGGER.info("[queryPoolQos] query pool qos start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public NorvaVelQosInfo queryVolumeQos(String[] dsaIps, String volName) {
        LOGGER.info("[queryVolumeQos] query volume qos start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public List<Integer> queryQoSAssociatedPool(String[] dsaIps, String qosName) {
        LOGGER.info("[queryQoSAssociatedPool] query Qos associated pool start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public List<Integer> queryQoSDisAssociatedPool(String[] dsaIps, String qosName, String policyType) {
        LOGGER.info("[queryQoSDisAssociatedPool] query Qos disassociated pool start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public QueryNorvaVelRetVolumeInfo queryQoSAssociatedVolume(String[] dsaIps, String qosName, int poolId,
                                                             String typeName,
                                                             int pageNum, int pageSize, Map<String, String> filters) {
        LOGGER.info("[queryQoSAssociatedVolume] query Qos associated pool start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public QueryNorvaVelRetVolumeInfo queryQoSAvailableAssociatedVolume(String[] dsaIps, String qosName, int poolId,
                                                                      String typeName,
                                                                      int pageNum, int pageSize,
                                                                      Map<String, String> filters) {
        LOGGER.info("[queryQoSAssociatedVolume] query Qos associated pool start");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /*
     * 快照回滚：快照必须属于指定的volume
     */
    @Override
    public void rollbackSnapshot(String[] dsaIps, String snapshotName, String volumeName) {
        // Rolls the named volume back to the named snapshot. Both names must match exactly one
        // resource or the lookups throw. The snapshot's volume id must equal the volume's id, and
        // the rollback response must name that same volume.
        LOGGER.info("[rollbackSnapshot] Start Rollback snapshot.");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapshotName);
        LOGGER.info("[rollbackSnapshot] Start Rollback snapshot.");

        // volumeName is not passed to checkNameValid; a null name makes the lookup return null,
        // which this branch turns into an error.
        String volumeId = getVolumeIdByVolumeName(volumeName);
        if (volumeId == null) {
            LOGGER.error("[rollbackSnapshot] Get snapshot id failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "rollback snapshot failed");
        }

        CinderVolumeSnapshot snapshotInfo =  getSnapshotInfoBySnapshotName(snapshotName);
        if (snapshotInfo == null) {
            LOGGER.error("[rollbackSnapshot] Get snapshot id failed");
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "rollback snapshot failed");
        }
        // A snapshot whose volume id differs from the named volume's id throws
        // DSW_EVS_SNAPSHOT_NOT_BELONG_TO_VOLUME before any rollback request is sent.
        String snapshotId = snapshotInfo.getId();

        // 检查snapshot是否是volume的快照
        if (!snapshotInfo.getVolumeId().equals(volumeId)) {
            LOGGER.error("[rollbackSnapshot],the snapshot is belong to this volume,snapshotId: "
                + snapshotId + ",volumeId:" + volumeId);
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_SNAPSHOT_NOT_BELONG_TO_VOLUME,
                    "the snapshot is belong to this volume");
        }

        OSClient.OSClientAKSK tempOsClient = getOsClient();
        RollbackResponse response = tempOsClient.evs().snapshots().rollback(snapshotId);
        // The response names the volume that was rolled back. A different id is reported as a
        // failure, after the rollback request has already been sent.
        if (!response.getVolumeId().equals(volumeId)) {
            LOGGER.error("[rollbackSnapshot] rollback snapshot,volume id error:" + response.getVolumeId());
            throw new NorvaVelExcep(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL, "rollback snapshot failed");
        }
        LOGGER.info("[rollbackSnapshot] Rollback snapshot Successful.");
        return;
    }

    /**
     * A new ServiceCmd handles each call, so nothing is kept between calls.
     */
    @Override
    public Map<String, Object> serviceCmd(Map<String, String> cmdArgs) {
        return new ServiceCmd().serviceCmd(cmdArgs);
    }

    /**
     * LLD volume creation and image usage queries are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public NorvaVelCreateVolumeInfo createLLDvolume(String[] dsaIps, String volName, int poolId, int volSize,
                                            int thinFlag, String imageId, String dataSrcUrl, int imageSize,
                                            int offset, short cacheFlag, short encrypted, String cmkId,
                                            String authCredentials, int replace) {
       LOGGER.info("[rollbackSnapshot] Start create LLD volume Successful.");
       LOGGER.error("This cmd is not support");
       throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int queryImgUsingVolNum(String[] dsaIps, String imageId) {
        LOGGER.info("[queryImgUsingVolNum] Start queryImgUsingVolNum.");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * iSCSI portal queries are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public List<Object> queryIscsiPortalInfo(String[] dsaIps, String portName) {
        LOGGER.info("[queryIscsiPortalInfo] Start queryIscsiPortalInfo.");
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * None of the host, host group, port and LUN mapping methods down to delLunFromHost is
     * supported here; each logs and throws DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public List<Map<String, Object>> queryLunFromHostGroup(String[] dsaIps, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public List<Map<String, Object>> queryHostLunInfo(String[] dsaIps, String hostName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void delVolumeFromHostGroup(String[] dsaIps, String volName, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int createHost(String[] dsaIps, String hostName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void deleteHost(String[] dsaIps, String hostName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int createHostGroup(String[] dsaIps, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void deleteHostGroup(String[] dsaIps, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int createPort(String[] dsaIps, String portName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void deletePort(String[] dsaIps, String portName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int addPortToHost(String[] dsaIps, String hostName, String portName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void delPortFromHost(String[] dsaIps, String hostName, String portName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int addVolumeToHostGroup(String[] dsaIps, String volName, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void delHostFromHostGroup(String[] dsaIps, String hostName, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int addHostToHostGroup(String[] dsaIps, String hostName, String hostGroupName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public int addLunToHost(String[] dsaIps, String hostName, String volName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public void delLunFromHost(String[] dsaIps, String hostName, String volName) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Stopping EDS processes is refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public void stopEdsProcessPowerOff(Map<String, String> edsIpAndPort) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Checks the input, then builds an agent request holding the float IP, the CHAP name in a
     * CHAP_NAME_SIZE field and the numeric type. It adds the key domain, the key id and the length
     * of the encrypted secret, then the encrypted bytes, with all integers big-endian. Only the
     * encrypted form of the secret goes into the message. A nonzero response header throws
     * NorvaVelException; success returns 0.
     */
    @Override
    public int addIscsiUser(String[] dsaIps, String chapName, String chapSecret, String type) {
        LOGGER.info("Start to add iscsi user.");
        // These checks run before the IP check, so a bad name, secret or type is reported before a
        // bad IP list.
        checkChapAccountInfo(chapName, chapSecret, type);
        CommonUtils.checkIP(dsaIps);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ADD_ISCSI_USER_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        // The type is parsed after checkIscsiType has checked it; for example, "1" is sent as the
        // integer 1.
        request.addIntToMsgBody(Integer.parseInt(type), ByteOrder.BIG_ENDIAN);
        Map<String, Integer> map = new HashMap<>();
        // 用传输工作密钥加密chap密码，密钥id通过map带回
        byte[] encPwd = AES256Util.encryptByTransportWorkKey(map, Constants.KMCDOMAIN_100, chapSecret);
        // The domain written here is the same constant passed to the encryption call above, so the
        // message names the domain the secret was encrypted under.
        request.addIntToMsgBody(Constants.KMCDOMAIN_100, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(map.get("keyId").intValue(), ByteOrder.BIG_ENDIAN);
        // The ciphertext length comes just before the bytes, and encPwd is written with 256 as the
        // size argument.
        request.addIntToMsgBody(encPwd.length, ByteOrder.BIG_ENDIAN);
        request.addByteArrayToMsgBody(encPwd, 256);

        // The request goes to the agent IPs; the float IP travels only inside the body.
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        // The response header carries the result. 0 is success, and anything else is mapped
        // through NorvaVelErrorCode.toEnum and thrown.
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[addIscsiUser] add iscsi user failed, error code:" + ret);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret), "add iscsi user failed");
        }

        return 0;
    }

    /**
     * Builds the same leading fields as addIscsiUser (float IP, CHAP name, type) without any
     * secret, sends the request to the agents, and throws on a nonzero header.
     */
    @Override
    public int delIscsiUser(String[] dsaIps, String chapName, String type) {
        LOGGER.info("Start to del iscsi user.");
        CommonUtils.checkIP(dsaIps);
        checkChapNameAndIscsiType(chapName, type);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.DEL_ISCSI_USER_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(Integer.parseInt(type), ByteOrder.BIG_ENDIAN);
        // The body ends with an 8-byte field holding only "\0".
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[delIscsiUser] delete iscsi user failed, error code:" + ret);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret), "delete iscsi user failed");
        }
        return 0;
    }

    /**
     * Checks the input, then sends the float IP, the CHAP name and the type, followed by the port
     * name in two fields. The first is a PORTAL_NAME_ORIGIN_SIZE field and the second a
     * PORTAL_NAME_NEW_SIZE field, with a byte 1 between them and a 63-byte filler after. A nonzero
     * response header throws.
     */
    @Override
    public int addChapUserToPort(String[] dsaIps, String chapName, String iscsiType,
        String portName) {
        LOGGER.info("Iscsi:Start to add Chap user to Port");
        checkIpAndName(dsaIps, Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        checkChapNameAndIscsiType(chapName, iscsiType);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ISCSI_ADD_USER_TO_PORT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(Integer.parseInt(iscsiType), ByteOrder.BIG_ENDIAN);
        // A name longer than PORTAL_NAME_LENGTH_JAVA does not go into the first, shorter field,
        // which gets "\0" instead, so the full name travels only in the second field. A shorter
        // name is written to both fields.
        String reservedStr = portName.length() > Constants.PORTAL_NAME_LENGTH_JAVA ? "\0" : portName;
        request.addStringToMsgBody(reservedStr, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        // The byte 1 sits between the two name fields.
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        // A 63-byte field holding only "\0" closes the body.
        int reservedLen = 63;
        request.addStringToMsgBody("\0", reservedLen, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[addChapUserToPort] iscsi add chap user to port failed, error code:" + ret);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret), "iscsi add chap user to port failed");
        }
        LOGGER.info("Iscsi add chap to port success.");
        return 0;
    }

    /**
     * Uses the same body layout as addChapUserToPort and differs only in the command code and the
     * messages.
     */
    @Override
    public int deleteChapUserFromPort(String[] dsaIps, String chapName, String iscsiType,
        String portName) {
        LOGGER.info("Iscsi:Start to delete Chap user from Port");
        checkIpAndName(dsaIps, Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        checkChapNameAndIscsiType(chapName, iscsiType);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.ISCSI_DELETE_CHAP_FROM_PORT_CMD);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(chapName, Constants.CHAP_NAME_SIZE, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(Integer.parseInt(iscsiType), ByteOrder.BIG_ENDIAN);
        String reservedStr = portName.length() > Constants.PORTAL_NAME_LENGTH_JAVA ? "\0" : portName;
        request.addStringToMsgBody(reservedStr, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        int reservedLen = 63;
        request.addStringToMsgBody("\0", reservedLen, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[deleteChapUserFromPort] iscsi delete chap user from port failed, error code:" + ret);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret), "iscsi delete chap user from port failed");
        }
        LOGGER.info("iscsi delete chap user from port success.");
        return 0;
    }

    /**
     * Used by the methods that carry no secret; the name is checked before the type.
     */
    private void checkChapNameAndIscsiType(String chapName, String iscsiType) {
        CommonUtils.checkChapName(chapName);
        CommonUtils.checkIscsiType(iscsiType);
    }

    /**
     * Used by addIscsiUser; the secret check also receives the name.
     */
    private void checkChapAccountInfo(String chapName, String chapSecret, String iscsiType) {
        CommonUtils.checkChapName(chapName);
        CommonUtils.checkChapSecret(chapSecret, chapName);
        CommonUtils.checkIscsiType(iscsiType);
    }

    /**
     * Sets the port's CHAP status on the agents. chapStatus is checked with checkIscsiType and
     * sent as a single byte, after the short name field and before the byte 1 and the long name
     * field; the same 63-byte filler ends the body. A nonzero response header throws.
     */
    @Override
    public int modifyPortChapStatus(String[] dsaIps, String portName, String chapStatus) {
        LOGGER.info("Iscsi:Start to modify port chap status.");
        checkIpAndName(dsaIps, Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        CommonUtils.checkIscsiType(chapStatus);

        RequestMessage request = new RequestMessage();
        // The command code goes in through setHeader here, where the other iSCSI methods use
        // setCommandType.
        request.setHeader(CommandCode.DA_TYPE_ISCSI_MODIFY_PORT_CHAP);
        request.addIpToMsgBody(this.norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        String reservedStr = portName.length() > Constants.PORTAL_NAME_LENGTH_JAVA ? "\0" : portName;
        request.addStringToMsgBody(reservedStr, Constants.PORTAL_NAME_ORIGIN_SIZE, ByteOrder.BIG_ENDIAN);
        // The status string becomes one byte; for example, "1" is sent as 0x01.
        request.addByteToMsgBody(Integer.parseInt(chapStatus), ByteOrder.BIG_ENDIAN);
        request.addByteToMsgBody(1, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        int reservedLen = 63;
        request.addStringToMsgBody("\0", reservedLen, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[modifyPortChapStatus] modify port chapStatus failed, error code:" + ret);
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret), "modify port chapStatus failed");
        }
        LOGGER.info("modify port chapStatus success.");
        return 0;
    }

    /**
     * Encryption flag and encryption list queries are refused with DSW_VBS_CMD_NOT_SUPPORTED.
     */
    @Override
    public int queryVbsEncryptFlag(String[] dsaIps, int tenantId) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    @Override
    public String queryEncryptList(String[] dsaIps) {
        LOGGER.error("This cmd is not support");
        throw new NorvaVelExcep(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, "this cmd is not support");
    }

    /**
     * Logs at info level only when that level is enabled; the caller has already built the message
     * string.
     */
    private void loggerIsInfoEnabled(String infos) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(infos);
        }
        return;
    }

    /**
     * Same as loggerIsInfoEnabled, at debug level.
     */
    private void loggerIsDebugEnabled(String infos) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(infos);
        }
        return;
    }

    /**
     * The IP list is checked before the name.
     */
    private void checkIpAndName(String[] dsaIps, int maxNameLen, String name) {
        // maxNameLen is the length limit passed to checkNameValid. The port methods pass 223.
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(maxNameLen, name);
    }
}
