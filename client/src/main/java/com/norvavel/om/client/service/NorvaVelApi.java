package com.norvavel.om.client.service;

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
import com.norvavel.om.client.common.NorvaVelSSLContext;

import java.util.List;
import java.util.Map;

/**
 * Storage client operations. Nearly every method takes the OM IP list as its first argument.
 * changeSslSwitch, serviceCmd, stopEdsProcessPowerOff and reloadSslContext do not.
 */
public interface NorvaVelApi {
    /**
     * Create a new volume.
     *
     * @param omIps      the IP address list of OM
     * @param volumeName the volume name
     * @param poolId     the pool ID which is specified by users
     * @param capacity   the volume capacity
     * @return volume info
     */
    NorvaVelCreateVolumeInfo createVolume(String[] omIps, String volumeName, int poolId,
                                        int capacity, int thinFlag, int securityVolFlag, String cmkId,
                                        String domainId);


    /**
     * Create a new volume.
     *
     * @param omIps      the IP address list of OM
     * @param volumeName The volume name
     * @param poolId     the pool ID which is specified by users
     * @param capacity   the volume capacity
     * @param thinFlag   the volume thin flag
     * @return volume info
     */

    NorvaVelCreateVolumeInfo createVolume(String[] omIps, String volumeName, int poolId,
                                        int capacity, int thinFlag);




    /**
     * Create a new encrypted volume.
     *
     * @param omIps      the IP address list of OM
     * @param volumeName The volume name
     * @param poolId     the pool ID which is specified by users
     * @param capacity   the volume capacity
     * @param thinFlag   the volume thin flag
     * @param mkId       the encrypt key ID
     * @return volume info
     */
    NorvaVelCreateVolumeInfo createEncryptedVolume(String[] omIps, String volumeName, int poolId,
                                                 int capacity, int thinFlag, String mkId, String domainId);

    /**
     * Delete an existing volume.
     *
     * @param omIps      the IP address list of OM
     * @param volumeName The volume name
     */
    void deleteVolume(String[] omIps, String volumeName);

    /**
     * Same as the two-argument deleteVolume plus an int force argument.
     */
    void deleteVolume(String[] omIps, String volumeName, int force);

    /**
     * Query a volume.
     *
     * @param omIps      the IP address list of OM
     * @param volumeName The volume name
     * @return volumeinfo
     */
    NorvaVelVolumeInfo queryVolume(String[] omIps, String volumeName);

    /**
     * Query all volumes.
     *
     * @param omIps  the IP address list of OM
     * @param poolId the pool id of the volumes
     * @return the volume list
     */

    Map<String, NorvaVelVolumeInfo> queryAllVolume(String[] omIps, int poolId);

    /**
     * The write-protect flag is passed as an int, not a boolean.
     */
    void changeWriteProtect(String[] omIps, String volumeName, int isWriteProtect);

    void createSnapshot(String[] omIps, String snapName, String srcVolName, int type);

    void deleteSnapshot(String[] omIps, String snapshotName);

    NorvaVelSnapInfo querySnapshot(String[] omIps, String snapshotName);

    Map<String, NorvaVelSnapInfo> queryAllSnapshot(String[] omIps, int poolId);

    void duplicateSnapshot(String[] omIps, String snapshotName, String duplicateName, int dstVolPoolId,
                           int smartDupFlag, int smartFlag);

    NorvaVelCreateVolumeInfo createVolumeFromSnap(String[] omIps, String volumeName, int volSize, String snapshotName);

    void createFullVolumeFromSnap(String[] omIps, String snapshotName, String volName);

    /**
     * Takes several volume names but only one snapName for the whole call.
     */
    void createVolumesFromSnap(String[] omIps, String[] volNames, int volSize, String snapName);

    Map<String, NorvaVelSnapInfo> querySnapOfVolume(String[] omIps, String volumeName);

    Map<String, NorvaVelVolumeInfo> queryVolumeOfSnap(String[] omIps, String snapshotName);

    NorvaVelPoolInfo queryPoolInfo(String[] omIps, int poolId);

    Map<Integer, NorvaVelPoolInfo> queryAllPoolInfo(String[] omIps);

    NorvaVelBackupInfo createBitmapVolume(String[] omIps, String snapName1, String snapName2,
            String bitmapVolumeName);

    NorvaVelBitmapVolumeInfo queryBitmapVolume(String[] omIps, String bitmapVolumeName);

    Map<String, NorvaVelBitmapVolumeInfo> queryAllBitmapVolume(String[] omIps, int poolId);

    void expandVolume(String[] omIps, String volumeName, int capacity);

    /**
     * Takes only the flag, with no OM address, unlike the methods around it.
     */
    void changeSslSwitch(boolean sslFlag);

    void duplicateVolume(String[] omIps, String nameSrc, String nameDst, int dstPoolId);

    void migrateVolumeCold(String[] omIps, String volumeName, int poolId);

    Map<Integer, NorvaVelPoolInfo> queryPoolType(String[] omIps, String poolType);

    String getNorvaVelIdentifier(String[] omIps);

    /**
     * Get the distributed storage cluster version.
     *
     * @param omIps the IP address list of OM
     * @return distributed storage cluster version
     */
    String getNorvaVelClusterVersion(String[] omIps);

    Map<Integer, NorvaVelVolumeAttachInfo> queryVolumeAttach(String[] omIps, String volumeName);

    NorvaVelAttachResult attachVolume(String[] omIps, String volumeName);

    void detachVolume(String[] omIps, String volumeName);

    void detachVolumeByIp(String[] omIps, String connIp, String volName);

    int initBatchAttachVolume(String[] omIps, int volNum, String volNames);

    void activeSnapshots(String[] omIps, List<SnapshotInfo> snapshotInfos);

    /**
     * Batch form of queryAllVolume. It takes a page number, a page size and a filter
     * map, and returns a response object instead of a Map. The next three methods follow the same
     * pattern for snapshots, bitmap volumes and the snapshots of one volume.
     */
    QueryNorvaVelVolumeBatchResponse queryAllVolumeBatch(String[] omIps, int poolId, int pageNum, int pageSize,
            Map<String, String> volumeInfoPageParam);

    QueryNorvaVelSnapshotBatchResponse queryAllSnapshotBatch(String[] omIps, int poolId, int pageNum, int pageSize,
            Map<String, String> snapPageParam);

    QueryNorvaVelBitmapVolumeBatchResponse queryAllBitmapVolumeBatch(String[] omIps, int poolId, int pageNum,
            int pageSize, Map<String, String> backupUseVolInfoParam);

    QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeBatch(String[] omIps, String volumeName, int curPage,
            int pageSize, Map<String, String> snapPageParam);

    Map<Integer, VbsCliPoolInfo> queryTestAllPoolInfo(String[] omIps, int[] poolIds);

    void createQos(String[] omIps, String qosName, Map<String, Object> qosInfo);

    void deleteQos(String[] omIps, String qosName);

    void setQos(String[] omIps, String qosName, Map<String, Object> qosInfo);

    void associatePoolQos(String[] omIps, String qosName, int poolId);

    /**
     * Argument order is poolId then qosName, the reverse of associatePoolQos. Because the types
     * differ, a swapped call fails to compile rather than passing silently.
     */
    void disassociatePoolQos(String[] omIps, int poolId, String qosName);

    void associateVolumeQos(String[] omIps, String qosName, String volName);

    void disassociateVolumeQos(String[] omIps, String volumeName, String qosName);

    NorvaVelAllQosInfo queryQoSInfo(String[] omIps, int currentPage, int pageSize, Map<String, String> queryParameters);

    NorvaVelQosInfo queryPoolQos(String[] omIps, int poolId, int policyType);

    NorvaVelQosInfo queryVolumeQos(String[] omIps, String volumeName);

    List<Integer> queryQoSAssociatedPool(String[] omIps, String qosName);

    List<Integer> queryQoSDisAssociatedPool(String[] omIps, String qosName, String policyType);

    /**
     * Shares its parameter list with queryQoSAvailableAssociatedVolume below. Both take a QoS
     * name, currentPage and pageSize, and a queryParameters map.
     */
    QueryNorvaVelRetVolumeInfo queryQoSAssociatedVolume(String[] omIps, String qosName, int poolId,
                                                      String type, int currentPage, int pageSize,
                                                      Map<String, String> queryParameters);

    QueryNorvaVelRetVolumeInfo queryQoSAvailableAssociatedVolume(String[] omIps, String qosName, int poolId,
                                                               String type, int currentPage, int pageSize,
                                                               Map<String, String> queryParameters);

    void rollbackSnapshot(String[] omIps, String snapshotName, String volumeName);

    /**
     * Neither this method nor stopEdsProcessPowerOff takes omIps; all input comes through the
     * string map.
     */
    Map<String, Object> serviceCmd(Map<String, String> commandInfo);

    /**
     * Fourteen positional arguments, with several adjacent ints and adjacent Strings. Swapping two
     * of the same type still compiles, so call sites must keep this exact order.
     */
    NorvaVelCreateVolumeInfo createLLDvolume(String[] omIps, String volName, int poolId, int capacity, int thinFlag,
            String imageId, String dataSrcUrl, int imageSize, int offset, short cacheFlag, short encrypted,
            String cmkId, String authCredentials, int replace);

    int queryImgUsingVolNum(String[] omIps, String imageId);

    /**
     * From here through delVolumeFromHostGroup, each create or add method returns an int, while
     * each matching delete returns void.
     */
    int createHost(String[] omIps, String name);

    void deleteHost(String[] omIps, String name);

    int createHostGroup(String[] omIps, String name);

    void deleteHostGroup(String[] omIps, String name);

    int createPort(String[] omIps, String name);

    void deletePort(String[] omIps, String name);

    int addPortToHost(String[] omIps, String hostName, String portName);

    void delPortFromHost(String[] omIps, String hostName, String portName);

    int addLunToHost(String[] omIps, String hostName, String volumeName);

    void delLunFromHost(String[] omIps, String hostName, String volumeName);

    int addHostToHostGroup(String[] omIps, String hostName, String hostGroupName);

    void delHostFromHostGroup(String[] omIps, String hostName, String hostGroupName);

    int addVolumeToHostGroup(String[] omIps, String volName, String hostGroupName);

    void delVolumeFromHostGroup(String[] omIps, String volName, String hostGroupName);

    List<Map<String, Object>> queryHostLunInfo(String[] omIps, String hostName);

    List<Map<String, Object>> queryLunFromHostGroup(String[] omIps, String hostGroupName);

    List<Object> queryIscsiPortalInfo(String[] omIps, String portName);

    void stopEdsProcessPowerOff(Map<String, String> stopInfo);

    int addIscsiUser(String[] omIps, String chapName, String passwd, String iscsiType);

    int delIscsiUser(String[] omIps, String chapName, String iscsiType);

    int addChapUserToPort(String[] omIps, String chapName, String iscsiType, String portName);

    int deleteChapUserFromPort(String[] omIps, String chapName, String iscsiType, String portName);

    int modifyPortChapStatus(String[] omIps, String portName, String chapStatus);

    int queryVbsEncryptFlag(String[] omIps, int poolId);

    String queryEncryptList(String[] omIps);

    /**
     * 重新加载 SSL 上下文（重置 ctx）。
     *
     * @param floatIp   浮动 IP
     * @param confPath  配置路径
     * @param decrypter 证书密码解密器
     */
    default void reloadSslContext(String floatIp, String confPath, CertPwdDecrypter decrypter) {
        // Default body used by every implementation that does not override it. It calls a static
        // method of NorvaVelSSLContext, so the result does not depend on which instance it is called
        // through.
        NorvaVelSSLContext.reloadSslContext(floatIp, confPath, decrypter);
    }
}
