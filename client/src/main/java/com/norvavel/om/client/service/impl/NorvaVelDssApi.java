/*
 * Wraps a NorvaVelDssApiRealImpl so that callers of the NorvaVelApi interface get its
 * NorvaVelExcep failures either converted by ServiceUtils.convertNorvaVelExcep or left
 * unconverted, as chosen once at construction. Each constructor first builds the real
 * implementation. It then either binds that implementation into a JDK dynamic proxy, whose handler
 * converts failures, or uses it directly as apiImpl. Every overridden interface method makes a
 * single call to apiImpl with its arguments unchanged, so validation, behavior and results all
 * come from the real implementation. Four further public methods call the real implementation
 * directly and do their own conversion. Both fields are final and set only in the constructors, so
 * the conversion choice cannot change after construction.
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
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.service.NorvaVelApi;
import com.norvavel.om.client.util.ServiceUtils;
import com.huawei.openstack4j.api.OSClient;
import com.huawei.openstack4j.openstack.storage.block.domain.CinderVolume;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * Facade over NorvaVelDssApiRealImpl. Interface methods forward to apiImpl. The extra public methods
 * go to dssRealImpl and convert their own exceptions.
 */
public class NorvaVelDssApi implements NorvaVelApi
{
    /**
     * This is kept alongside apiImpl because setNorvavelFloatIp, getVolumeIdByVolumeName,
     * getVolumeInfoByVolumeName and getOsClient are called on the real implementation directly.
     * Those four always convert a NorvaVelExcep, whatever flag was passed to the constructor.
     */
    private final NorvaVelDssApiRealImpl dssRealImpl;
    
    /**
     * This is either the converting proxy around dssRealImpl or dssRealImpl itself, fixed at
     * construction. Every NorvaVelApi method in this class goes through it, so the constructor flag
     * decides whether NorvaVelExcep is converted for all of them.
     */
    private final NorvaVelApi apiImpl;
    
    /**
     * Converts NorvaVelExcep everywhere and behaves the same as the three-argument constructor
     * called with true: createRealImpl converts a construction failure, and apiImpl is always the
     * proxy.
     */
    public NorvaVelDssApi(String ip, Map<String, String> cloudAuthorizedInfo)
    {
        this.dssRealImpl = createRealImpl(ip, cloudAuthorizedInfo, true);
        // dssRealImpl has to be assigned before bind runs, since bind reads its runtime class to
        // get the class loader and interfaces for the proxy.
        this.apiImpl = new NorvaVelDssApiProxy().bind(this.dssRealImpl);
    }
    
    /**
     * For example, new NorvaVelDssApi(ip, info, false) makes apiImpl the very object stored in
     * dssRealImpl, so a NorvaVelExcep from queryVolume reaches the caller as is, while
     * getVolumeIdByVolumeName still converts through its own try/catch.
     */
    public NorvaVelDssApi(String ip, Map<String, String> cloudAuthorizedInfo,
        boolean needConvertNorvaVelExcep)
    {
        this.dssRealImpl = createRealImpl(ip, cloudAuthorizedInfo, needConvertNorvaVelExcep);
        // When the flag is false, callers receive NorvaVelExcep from interface methods unconverted.
        // The four extra methods still convert, since they bypass apiImpl.
        this.apiImpl =
            (needConvertNorvaVelExcep) ? new NorvaVelDssApiProxy().bind(this.dssRealImpl)
                : this.dssRealImpl;
    }
    
    /**
     * Keeps construction-time conversion in one place for both constructors; if the real
     * implementation cannot be built, the exception leaves the calling constructor and no instance
     * of this class is produced.
     */
    private NorvaVelDssApiRealImpl createRealImpl(String ip, Map<String, String> cloudAuthorizedInfo,
        boolean needConvertNorvaVelExcep)
    {
        try
        {
            return new NorvaVelDssApiRealImpl(ip, cloudAuthorizedInfo);
        }
        catch (NorvaVelExcep e)
        {
            // Construction failures follow the same flag as later calls. Callers that opted out of
            // conversion get the NorvaVelExcep itself. Because this method declares no throws clause
            // and rethrows e, NorvaVelExcep must be an unchecked exception.
            throw (needConvertNorvaVelExcep) ? ServiceUtils.convertNorvaVelExcep(e) : e;
        }
    }

    /**
     * This always converts a NorvaVelExcep, even when the instance was built with
     * needConvertNorvaVelExcep false, because it calls dssRealImpl directly.
     */
    public final void setNorvavelFloatIp(String ip)
    {
        try
        {
            // The address is set on dssRealImpl, which is the same object that apiImpl is or
            // wraps, so later interface calls reach an object that already holds the change,
            // whichever path the constructor chose.
            dssRealImpl.setNorvavelFloatIp(ip);
        }
        catch (NorvaVelExcep e)
        {
            // The value returned by convertNorvaVelExcep is thrown from a method with no throws
            // clause, so its declared type must be unchecked.
            throw ServiceUtils.convertNorvaVelExcep(e);
        }
    }

    /**
     * The name is forwarded unchanged, so null or empty names get whatever handling the real
     * implementation gives them; only the conversion of a NorvaVelExcep happens here.
     */
    public String getVolumeIdByVolumeName(String volName)
    {
        try
        {
            return dssRealImpl.getVolumeIdByVolumeName(volName);
        }
        catch (NorvaVelExcep e)
        {
            throw ServiceUtils.convertNorvaVelExcep(e);
        }
    }

    /**
     * Returns the OpenStack4j CinderVolume model that the real implementation finds for the name,
     * using the same try/catch conversion as the other direct methods.
     */
    public CinderVolume getVolumeInfoByVolumeName(String volName)
    {
        try
        {
            return dssRealImpl.getVolumeInfoByVolumeName(volName);
        }
        catch (NorvaVelExcep e)
        {
            throw ServiceUtils.convertNorvaVelExcep(e);
        }
    }

    /**
     * Hands out the AK/SK client returned by the real implementation, so requests made with it
     * bypass both this facade and the proxy's conversion.
     */
    public OSClient.OSClientAKSK getOsClient()
    {
        try
        {
            return dssRealImpl.getOsClient();
        }
        catch (NorvaVelExcep e)
        {
            throw ServiceUtils.convertNorvaVelExcep(e);
        }
    }

    /**
     * Like every interface method below, this goes through apiImpl, so a NorvaVelExcep thrown here
     * is converted only when the constructor's flag was true.
     */
    @Override
    public void changeSslSwitch(boolean sslSwitch)
    {
        apiImpl.changeSslSwitch(sslSwitch);
    }
    /**
     * This overload adds securityVolFlag, cmkId and domainId to the five-argument form below. Each
     * overload is a distinct interface method, so the proxy dispatches each one through its own
     * Method object.
     */
    @Override
    public NorvaVelCreateVolumeInfo createVolume(String[] dsaIps, String volName, int poolId,
        int volSize, int isThin, int securityVolFlag, String cmkId, String domainId)
    {
        return apiImpl.createVolume(dsaIps, volName, poolId, volSize, isThin, securityVolFlag, cmkId, domainId);
    }
    /**
     * mkId and domainId are passed on without checks; whatever makes this volume encrypted lives
     * in the real implementation.
     */
    @Override
    public NorvaVelCreateVolumeInfo createEncryptedVolume(String[] dsaIps, String volName, int poolId, int volSize, int isThin,
        String mkId, String domainId)
    {
        return apiImpl.createEncryptedVolume(dsaIps, volName, poolId, volSize, isThin, mkId, domainId);
    }
    @Override
    public NorvaVelCreateVolumeInfo createVolume(String[] dsaIps, String volName, int poolId, int volSize, int isThin)
    {
        return apiImpl.createVolume(dsaIps, volName, poolId, volSize, isThin);
    }
    /**
     * This form has no cascadeFlag; any default for cascading is decided by the real
     * implementation, not here.
     */
    @Override
    public void deleteVolume(String[] dsaIps, String volName)
    {
        apiImpl.deleteVolume(dsaIps, volName);
    }
    @Override
    public void deleteVolume(String[] dsaIps, String volName, int cascadeFlag)
    {
        apiImpl.deleteVolume(dsaIps, volName, cascadeFlag);
    }
    @Override
    public NorvaVelVolumeInfo queryVolume(String[] dsaIps, String volName)
    {
        return apiImpl.queryVolume(dsaIps, volName);
    }
    /**
     * The map is returned exactly as the implementation produced it; this facade adds no copy and
     * no filtering by poolId.
     */
    @Override
    public Map<String, NorvaVelVolumeInfo> queryAllVolume(String[] dsaIps, int poolId)
    {
        return apiImpl.queryAllVolume(dsaIps, poolId);
    }
    @Override
    public void changeWriteProtect(String[] dsaIps, String volName, int writePermission)
    {
        apiImpl.changeWriteProtect(dsaIps, volName, writePermission);
    }
    @Override
    public void createSnapshot(String[] dsaIps, String snapName, String volName, int smartFlag)
    {
        apiImpl.createSnapshot(dsaIps, snapName, volName, smartFlag);
    }
    @Override
    public void deleteSnapshot(String[] dsaIps, String snapName)
    {
        apiImpl.deleteSnapshot(dsaIps, snapName);
    }
    @Override
    public NorvaVelSnapInfo querySnapshot(String[] dsaIps, String snapName)
    {
        return apiImpl.querySnapshot(dsaIps, snapName);
    }
    @Override
    public Map<String, NorvaVelSnapInfo> queryAllSnapshot(String[] dsaIps, int poolId)
    {
        return apiImpl.queryAllSnapshot(dsaIps, poolId);
    }
    @Override
    public void duplicateSnapshot(String[] dsaIps, String srcSnapName, String tgtSnapName, int dstVolPoolId,
        int createVolumeFlag, int smartFlag)
    {
        apiImpl.duplicateSnapshot(dsaIps, srcSnapName, tgtSnapName, dstVolPoolId, createVolumeFlag, smartFlag);
    }
    @Override
    public void duplicateVolume(String[] dsaIps, String srcVolName, String tgtVolName, int dstPoolId)
    {
        apiImpl.duplicateVolume(dsaIps, srcVolName, tgtVolName, dstPoolId);
    }
    @Override
    public void migrateVolumeCold(String[] dsaIps, String volName, int poolId)
    {
        apiImpl.migrateVolumeCold(dsaIps, volName, poolId);
    }
    /**
     * Takes an array of names with one size and one snapshot and returns nothing, unlike
     * createVolumeFromSnap below, which takes a single name and returns creation info.
     */
    @Override
    public void createVolumesFromSnap(String[] dsaIps, String[] volName, int size, String snapshotName)
    {
        apiImpl.createVolumesFromSnap(dsaIps, volName, size, snapshotName);
    }
    @Override
    public NorvaVelCreateVolumeInfo createVolumeFromSnap(String[] dsaIps, String volName, int size, String snapName)
    {
        return apiImpl.createVolumeFromSnap(dsaIps, volName, size, snapName);
    }
    @Override
    public Map<String, NorvaVelSnapInfo> querySnapOfVolume(String[] dsaIps, String volName)
    {
        return apiImpl.querySnapOfVolume(dsaIps, volName);
    }
    @Override
    public Map<String, NorvaVelVolumeInfo> queryVolumeOfSnap(String[] dsaIps, String snapName)
    {
        return apiImpl.queryVolumeOfSnap(dsaIps, snapName);
    }
    @Override
    public NorvaVelPoolInfo queryPoolInfo(String[] dsaIps, int poolId)
    {
        return apiImpl.queryPoolInfo(dsaIps, poolId);
    }
    @Override
    public Map<Integer, NorvaVelPoolInfo> queryAllPoolInfo(String[] dsaIps)
    {
        return apiImpl.queryAllPoolInfo(dsaIps);
    }
    /**
     * The argument order here is snapName then volName, the reverse of createVolumeFromSnap above,
     * and the facade keeps that order when forwarding.
     */
    @Override
    public void createFullVolumeFromSnap(String[] dsaIps, String snapName, String volName)
    {
        apiImpl.createFullVolumeFromSnap(dsaIps, snapName, volName);
    }
    /**
     * originalSnap and snap are forwarded in the order given, so swapping them at the call site
     * would reach the implementation swapped.
     */
    @Override
    public NorvaVelBackupInfo createBitmapVolume(String[] dsaIps, String originalSnap, String snap, String bitmapName)
    {
        return apiImpl.createBitmapVolume(dsaIps, originalSnap, snap, bitmapName);
    }
    @Override
    public NorvaVelBitmapVolumeInfo queryBitmapVolume(String[] dsaIps, String bmpVolName)
    {
        return apiImpl.queryBitmapVolume(dsaIps, bmpVolName);
    }
    @Override
    public Map<String, NorvaVelBitmapVolumeInfo> queryAllBitmapVolume(String[] dsaIps, int poolId)
    {
        return apiImpl.queryAllBitmapVolume(dsaIps, poolId);
    }
    @Override
    public void expandVolume(String[] dsaIps, String volName, int size)
    {
        apiImpl.expandVolume(dsaIps, volName, size);
    }
    @Override
    public Map<Integer, NorvaVelPoolInfo> queryPoolType(String[] dsaIps, String cryAlgorithm)
    {
        return apiImpl.queryPoolType(dsaIps, cryAlgorithm);
    }
    @Override
    public String getNorvaVelIdentifier(String[] dsaIps)
    {
        return apiImpl.getNorvaVelIdentifier(dsaIps);
    }
    @Override
    public String getNorvaVelClusterVersion(String[] dsaIps)
    {
        return apiImpl.getNorvaVelClusterVersion(dsaIps);
    }
    @Override
    public Map<Integer, NorvaVelVolumeAttachInfo> queryVolumeAttach(String[] dsaIps, String volumeName)
    {
        return apiImpl.queryVolumeAttach(dsaIps, volumeName);
    }
    @Override
    public NorvaVelAttachResult attachVolume(String[] dsaIps, String volumeName)
    {
        return apiImpl.attachVolume(dsaIps, volumeName);
    }
    /**
     * The poolId array is handed on as the same reference, so the implementation sees any later
     * change the caller makes to it.
     */
    @Override
    public Map<Integer, VbsCliPoolInfo> queryTestAllPoolInfo(String[] dsaIps, int[] poolId)
    {
        return apiImpl.queryTestAllPoolInfo(dsaIps, poolId);
    }
    @Override
    public void detachVolume(String[] dsaIps, String volumeName)
    {
        apiImpl.detachVolume(dsaIps, volumeName);
    }
    @Override
    public void detachVolumeByIp(String[] dsaIps, String detachLocalIp, String volumeName)
    {
        apiImpl.detachVolumeByIp(dsaIps, detachLocalIp, volumeName);
    }
    /**
     * volNum and volNames are passed separately; this facade does not check that the count matches
     * the names in the string.
     */
    @Override
    public int initBatchAttachVolume(String[] dsaIps, int volNum, String volNames)
    {
        return apiImpl.initBatchAttachVolume(dsaIps, volNum, volNames);
    }
    @Override
    public void activeSnapshots(String[] dsaIps, List<SnapshotInfo> snapshotsInfo)
    {
        apiImpl.activeSnapshots(dsaIps, snapshotsInfo);
    }

    @Override
    public QueryNorvaVelVolumeBatchResponse queryAllVolumeBatch(String[] dsaIps, int poolId, int pageNum,
            int pageSize, Map<String, String> queryParams)
    {
        // pageNum, pageSize and queryParams are passed through without checks. Any bounds or paging
        // rules are left to the implementation.
        return apiImpl.queryAllVolumeBatch(dsaIps, poolId,pageNum,pageSize,queryParams);
    }
    /**
     * Same unchecked pass-through of paging values and query parameters as queryAllVolumeBatch
     * above.
     */
    @Override
    public QueryNorvaVelSnapshotBatchResponse queryAllSnapshotBatch(String[] dsaIps,int poolId, int pageNum,
            int pageSize, Map<String, String> queryParams){
        return apiImpl.queryAllSnapshotBatch(dsaIps, poolId, pageNum, pageSize, queryParams);
    }
    @Override
    public QueryNorvaVelBitmapVolumeBatchResponse queryAllBitmapVolumeBatch(String[] dsaIps,int poolId,int pageNum,
            int pageSize, Map<String, String> queryParams){
        return apiImpl.queryAllBitmapVolumeBatch(dsaIps, poolId, pageNum, pageSize, queryParams);
    }
    /**
     * curPage takes the place of pageNum in the other batch queries and is forwarded in the same
     * position.
     */
    @Override
    public QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeBatch(String[] dsaIps,String volumename,int curPage,
            int pageSize, Map<String, String> queryParams){
        return apiImpl.querySnapOfVolumeBatch(dsaIps,volumename,curPage,pageSize,queryParams);
    }

    /**
     * The spec map is forwarded by reference with Object values, so the real implementation
     * decides which keys and value types it accepts.
     */
    @Override
    public void createQos(String[] dsaIps, String qosName, Map<String, Object> qosSpecInfo) {
        apiImpl.createQos(dsaIps, qosName, qosSpecInfo);
    }
    @Override
    public void deleteQos(String[] dsaIps, String qosName) {
        apiImpl.deleteQos(dsaIps, qosName);
    }
    @Override
    public void setQos(String[] dsaIps, String qosName, Map<String, Object> qosSpecInfo) {
        apiImpl.setQos(dsaIps, qosName, qosSpecInfo);
    }
    @Override
    public void associatePoolQos(String[] dsaIps, String qosName, int poolId) {
        apiImpl.associatePoolQos(dsaIps, qosName, poolId);
    }
    /**
     * poolId comes before qosName here, the reverse of associatePoolQos, and the order is kept
     * when forwarding.
     */
    @Override
    public void disassociatePoolQos(String[] dsaIps, int poolId, String qosName) {
        apiImpl.disassociatePoolQos(dsaIps, poolId, qosName);
    }
    @Override
    public void associateVolumeQos(String[] dsaIps, String qosName, String volName) {
        apiImpl.associateVolumeQos(dsaIps, qosName, volName);
    }
    /**
     * volName comes before qosName here, the reverse of associateVolumeQos above.
     */
    @Override
    public void disassociateVolumeQos(String[] dsaIps, String volName, String qosName) {
        apiImpl.disassociateVolumeQos(dsaIps, volName, qosName);
    }
    @Override
    public NorvaVelAllQosInfo queryQoSInfo(String[] dsaIps, int currentPage, int pageSize,
            Map<String, String> queryParams) {
        return apiImpl.queryQoSInfo(dsaIps, currentPage, pageSize, queryParams);
    }
    @Override
    public NorvaVelQosInfo queryPoolQos(String[] dsaIps, int poolId, int policyType) {
        return apiImpl.queryPoolQos(dsaIps, poolId, policyType);
    }
    @Override
    public NorvaVelQosInfo queryVolumeQos(String[] dsaIps, String volName) {
        return apiImpl.queryVolumeQos(dsaIps, volName);
    }
    @Override
    public List<Integer> queryQoSAssociatedPool(String[] dsaIps, String qosName) {
        return apiImpl.queryQoSAssociatedPool(dsaIps, qosName);
    }
    /**
     * policyType is a String here, while queryPoolQos takes it as an int; each is passed on in its
     * declared type.
     */
    @Override
    public List<Integer> queryQoSDisAssociatedPool(String[] dsaIps, String qosName, String policyType) {
        return apiImpl.queryQoSDisAssociatedPool(dsaIps, qosName, policyType);
    }
    @Override
    public QueryNorvaVelRetVolumeInfo queryQoSAssociatedVolume(String[] dsaIps, String qosName, int poolId,
            String policyType, int currentPage, int pageSize, Map<String, String> queryParams) {
        return apiImpl.queryQoSAssociatedVolume(dsaIps, qosName, poolId, policyType, currentPage, pageSize,
                queryParams);
    }
    
    @Override
    public QueryNorvaVelRetVolumeInfo queryQoSAvailableAssociatedVolume(String[] dsaIps, String qosName, int poolId,
            String policyType, int currentPage, int pageSize, Map<String, String> queryParams) {
        return apiImpl.queryQoSAvailableAssociatedVolume(dsaIps, qosName, poolId, policyType, currentPage,
                pageSize, queryParams);
    }

    @Override
    public void rollbackSnapshot(String[] dsaIps, String snapshotName, String volName) {
        apiImpl.rollbackSnapshot(dsaIps, snapshotName, volName);
    }
    /**
     * Takes no dsaIps and only a command-argument map; the shape of both the map and the returned
     * result is defined by the real implementation.
     */
    @Override
    public Map<String, Object> serviceCmd(Map<String, String> cmdArgs) {
        return apiImpl.serviceCmd(cmdArgs);
    }
    
    /**
     * All fourteen arguments are forwarded in their declared order, including the two short flags,
     * so any change to the interface signature must be mirrored here position for position.
     */
    @Override
    public NorvaVelCreateVolumeInfo createLLDvolume(String[] dsaIps, String volName, int poolId, int volSize,
            int isThin, String imageId, String imageUselibrbdUrl, int imageUselibrbdSize, int offset, short bCacheFlag,
            short encrypted, String cmkId, String authCredentials, int replace) {
        return apiImpl.createLLDvolume(dsaIps, volName, poolId, volSize, isThin, imageId, imageUselibrbdUrl,
        imageUselibrbdSize, offset, bCacheFlag, encrypted, cmkId, authCredentials, replace);
    }
    
    @Override
    public int queryImgUsingVolNum(String[] dsaIps, String imageId) {
        return apiImpl.queryImgUsingVolNum(dsaIps, imageId);
    }
    @Override
    public List<Object> queryIscsiPortalInfo(String[] dsaIps, String portName) {
        return apiImpl.queryIscsiPortalInfo(dsaIps, portName);
    }
    @Override
    public List<Map<String, Object>> queryLunFromHostGroup(String[] dsaIps, String hostgroupName) {
        return apiImpl.queryLunFromHostGroup(dsaIps, hostgroupName);
    }
    @Override
    public List<Map<String, Object>> queryHostLunInfo(String[] dsaIps, String hostName) {
        return apiImpl.queryHostLunInfo(dsaIps, hostName);
    }
    @Override
    public void delVolumeFromHostGroup(String[] dsaIps, String volumeName, String hostGroupName) {
        apiImpl.delVolumeFromHostGroup(dsaIps, volumeName, hostGroupName);
    }
    @Override
    public int createHost(String[] dsaIps, String hostName) {
        return apiImpl.createHost(dsaIps, hostName);
    }
    @Override
    public void deleteHost(String[] dsaIps, String hostName) {
        apiImpl.deleteHost(dsaIps, hostName);
    }
    @Override
    public int createHostGroup(String[] dsaIps, String hostgroupName) {
        return apiImpl.createHostGroup(dsaIps, hostgroupName);
    }
    @Override
    public void deleteHostGroup(String[] dsaIps, String hostgroupName) {
        apiImpl.deleteHostGroup(dsaIps, hostgroupName);
    }
    @Override
    public int createPort(String[] dsaIps, String portName) {
        return apiImpl.createPort(dsaIps, portName);
    }
    @Override
    public void deletePort(String[] dsaIps, String portName) {
        apiImpl.deletePort(dsaIps, portName);
    }
    @Override
    public int addPortToHost(String[] dsaIps, String hostName, String portName) {
        return apiImpl.addPortToHost(dsaIps, hostName, portName);
    }
    @Override
    public void delPortFromHost(String[] dsaIps, String hostName, String portName) {
        apiImpl.delPortFromHost(dsaIps, hostName, portName);
    }
    @Override
    public int addVolumeToHostGroup(String[] dsaIps, String volumeName, String hostgroupName) {
        return apiImpl.addVolumeToHostGroup(dsaIps, volumeName, hostgroupName);
    }
    @Override
    public void delHostFromHostGroup(String[] dsaIps, String hostName, String hostgroupName) {
        apiImpl.delHostFromHostGroup(dsaIps, hostName, hostgroupName);
    }
    @Override
    public int addHostToHostGroup(String[] dsaIps, String hostName, String hostgroupName) {
        return apiImpl.addHostToHostGroup(dsaIps, hostName, hostgroupName);
    }
    @Override
    public int addLunToHost(String[] dsaIps, String hostName, String volumeName) {
        return apiImpl.addLunToHost(dsaIps, hostName, volumeName);
    }
    @Override
    public void delLunFromHost(String[] dsaIps, String hostName, String volumeName) {
        apiImpl.delLunFromHost(dsaIps, hostName, volumeName);
    }
    /**
     * Like serviceCmd, this takes only a map and no dsaIps array, and it returns nothing.
     */
    @Override
    public void stopEdsProcessPowerOff(Map<String, String> computeInfo) {
        apiImpl.stopEdsProcessPowerOff(computeInfo);
    }
    /**
     * The password string is passed to the implementation exactly as received.
     */
    @Override
    public int addIscsiUser(String[] dsaIps, String userName, String passwd, String iscsiType) {
        return apiImpl.addIscsiUser(dsaIps, userName, passwd, iscsiType);
    }
    @Override
    public int delIscsiUser(String[] dsaIps, String userName, String iscsiType) {
        return apiImpl.delIscsiUser(dsaIps, userName, iscsiType);
    }
    @Override
    public int addChapUserToPort(String[] dsaIps, String userName, String iscsiType, String portName) {
        return apiImpl.addChapUserToPort(dsaIps, userName, iscsiType, portName);
    }
    @Override
    public int deleteChapUserFromPort(String[] dsaIps, String userName, String iscsiType, String portName) {
        return apiImpl.deleteChapUserFromPort(dsaIps, userName, iscsiType, portName);
    }
    @Override
    public int modifyPortChapStatus(String[] dsaIps, String portName, String chapStatus) {
        return apiImpl.modifyPortChapStatus(dsaIps, portName, chapStatus);
    }
    /**
     * Returns the int the implementation reports for the pool; this facade does not interpret it.
     */
    @Override
    public int queryVbsEncryptFlag(String[] dsaIps, int poolId) {
        return apiImpl.queryVbsEncryptFlag(dsaIps, poolId);
    }
    @Override
    public String queryEncryptList(String[] dsaIps) {
        return apiImpl.queryEncryptList(dsaIps);
    }

    // Dynamic proxy that turns a NorvaVelExcep thrown by the wrapped implementation into its converted form.
    private static class NorvaVelDssApiProxy implements InvocationHandler
    {
        /**
         * Assigned by bind before the proxy exists, then read by invoke on every call. Each
         * constructor creates a new handler, so each handler serves one real implementation.
         */
        private NorvaVelApi api;

        /**
         * Stores the target and returns a proxy whose every interface call runs through invoke
         * below.
         */
        public NorvaVelApi bind(NorvaVelApi api)
        {
            this.api = api;

            // The proxy is defined in the target class's own loader, so the interface types it
            // implements are the ones visible to that class.
            ClassLoader loader = api.getClass().getClassLoader();
            // Only the interfaces that the runtime class declares directly are used, not those it
            // inherits from a superclass. If NorvaVelDssApiRealImpl got NorvaVelApi through a parent
            // class, the cast below would fail with a ClassCastException. The proxy also exposes
            // nothing outside those interfaces, so setNorvavelFloatIp and the other extra methods
            // stay reachable only through dssRealImpl.
            Class<?>[] interfaces = api.getClass().getInterfaces();
            // The cast succeeds only when NorvaVelApi is among the directly declared interfaces
            // collected above.
            return (NorvaVelApi)Proxy.newProxyInstance(loader, interfaces, this);
        }

        /**
         * The JDK proxy also routes equals, hashCode and toString here, so those calls reach the
         * real implementation as well.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                // args is null for methods with no parameters, and Method.invoke treats null as an
                // empty argument list. A void method returns null here, which the proxy discards.
                return method.invoke(api, args);
            }
            catch (InvocationTargetException e)
            {
                // getCause returns what the target method threw; the instanceof test is false for
                // a null cause, so only a real NorvaVelExcep gets converted.
                boolean isNorvaVelExcep = (e.getCause() instanceof NorvaVelExcep);
                // Reflection wraps whatever the target throws in InvocationTargetException, so the
                // cause is rethrown instead of the wrapper. A NorvaVelExcep becomes its converted
                // form, and any other cause passes through unchanged. A checked cause that the
                // interface method does not declare reaches the caller as an
                // UndeclaredThrowableException, as the proxy mechanism requires.
                throw (isNorvaVelExcep) ? ServiceUtils.convertNorvaVelExcep((NorvaVelExcep)e.getCause()) : e.getCause();
            }
        }
    }
}
