/*
 * Builds fixed-layout binary requests for a storage agent, sends them through the
 * MessageDispatcher to the given agent IPs, and turns the binary replies into volume, snapshot,
 * bitmap-volume, attach, pool, LUN and iSCSI portal results. Static helpers check QoS specs,
 * paging and filter input, and write QoS key/value pairs into a request. Every instance query
 * writes the command code and then the float IP before its own fields. A nonzero response header
 * becomes an exception carrying that code. The paged batch queries fall back to fetching the whole
 * list once and slicing it locally when the agent rejects the batch command and no filters were
 * given, and the queryAll methods loop over those pages and merge the results by name.
 */
package com.norvavel.om.client.service;

import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfoReserve;
import com.norvavel.om.client.bean.NorvaVelQueryBatchBase;
import com.norvavel.om.client.bean.NorvaVelSnapInfo;
import com.norvavel.om.client.bean.NorvaVelSnapInfoReserve;
import com.norvavel.om.client.bean.NorvaVelVolumeAttachInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfoReserve;
import com.norvavel.om.client.bean.QueryNorvaVelBitmapVolumeBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelSnapOfVolumeBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelSnapshotBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelVolumeBatchResponse;
import com.norvavel.om.client.bean.VbsCliPoolInfo;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.common.ComparatorBitmap;
import com.norvavel.om.client.common.ComparatorSnapshot;
import com.norvavel.om.client.common.ComparatorVol;
import com.norvavel.om.client.common.Constants;
import com.norvavel.om.client.common.MessageDispatcher;
import com.norvavel.om.client.common.RequestMessage;
import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.service.impl.NorvaVelCommonManager;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.ServiceUtils;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The static validators and QoS serializers use no instance state, so they can be called without
 * an instance. The query methods need the float IP and dispatcher given to the constructor, and
 * each call builds its own request and response, so calls share nothing but those two fields.
 */
public class NorvaVelApiQueryUtils {
    private static final Logger LOGGER = Logger.getLogger(NorvaVelApiQueryUtils.class);

    /**
     * These are the only string forms of policyType that checkQoSValid accepts. The value is
     * compared after String.valueOf, so a Long 0, an Integer 1, "0" and "1" all pass.
     */
    private static final String QOS_POLICYTYPE_NON_SHARED = "0";
    private static final String QOS_POLICYTYPE_SHARED = "1";
    /**
     * Written into every request body right after the command type, before any command-specific
     * field. The agent layouts below assume this field comes first.
     */
    private String norvavelFloatIp;
    /**
     * Carries each built request to the agent IPs and returns the reply whose header and body the
     * query methods parse.
     */
    private MessageDispatcher dispatcher;

    public NorvaVelApiQueryUtils(String norvavelFloatIp,
                               MessageDispatcher dispatcher) {
        this.norvavelFloatIp = norvavelFloatIp;
        this.dispatcher = dispatcher;
    }

    /**
     * Shared by the volume, snapshot, snapshot-of-volume and bitmap batch parsers despite its
     * name. It looks only at the page size echoed back by the agent and rejects anything above
     * MAX_QUERY_VOLUME_BATCH_PAGE_SIZE before the record count is used to size the byte slice.
     */
    public static void checkQueryBatchVolumeRsp(NorvaVelQueryBatchBase batchQueryRsp) {
        int rspPageSize = batchQueryRsp.getPageSize();
        if (rspPageSize > Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE) {
            throw new NorvaVelExcep(50155007, "query batch page size is too large ");
        }
    }

    /**
     * Writes one key/value pair per QoS parameter that passes the filter below, then the schedule
     * pairs when scheduleType is positive. addParamNumToRequest applies the same tests to produce
     * the pair count, so the two must stay in step or the agent would read a count that does not
     * match the pairs.
     */
    public static void addParamDataToRequest(Map<String, Object> qosSpecInfo,
                                             RequestMessage request) {
        for (int i = 0; i < Constants.QOS_VALID_PARAM.size(); i++) {
            Object object = qosSpecInfo.get(Constants.QOS_VALID_PARAM.get(i));
            // A parameter is sent only if it is a Long and nonzero, except policyType, which is
            // sent even when it is 0. An Integer or a String value is skipped without an error, so
            // {maxIOPS: 100} as an Integer writes nothing for that key.
            if (object instanceof Long &&
                    (((Long) object).longValue() != 0 ||
                            "policyType".equals(Constants.QOS_VALID_PARAM.get(i)))) {
                long value = ((Long) object).longValue();
                request.addStringToMsgBody(Constants.QOS_VALID_PARAM.get(i),
                        Constants.QOS_KEY_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);

                // The key goes out as a fixed-width big-endian string of QOS_KEY_NAME_MAX_BYTES
                // and the value as an 8-byte little-endian long. The agent reads them in that
                // order and those byte orders.
                request.addLongToMsgBody(value, ByteOrder.LITTLE_ENDIAN);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("key is " + Constants.QOS_VALID_PARAM.get(i));
                    LOGGER.info("value is " + value);
                }
            }
        }
        // 根据Qos调度策略增加Qos配置数据
        if (isScheduleType(qosSpecInfo)) {
            // Once scheduling is on, every key in QOS_SCHEDULE_PARAM is required. A missing key or
            // a non-Long value, such as an Integer, stops the whole build with INVALID_PARAMETER,
            // possibly after some pairs have already been written to the request.
            for (int i = 0; i < Constants.QOS_SCHEDULE_PARAM.size(); i++) {
                String key = Constants.QOS_SCHEDULE_PARAM.get(i);
                Object object = qosSpecInfo.get(key);
                if (!(object instanceof Long)) {
                    LOGGER.error("Parameter schedule is wrong, key =" + key + ", object=" + object);

                    throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
                }

                // The instanceof test above means this parse just yields the Long's own value.
                long value = Long.parseLong(String.valueOf(object));
                request.addStringToMsgBody(key, Constants.QOS_KEY_NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);

                request.addLongToMsgBody(value, ByteOrder.LITTLE_ENDIAN);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("key is " + key + ", value is " + value);
                }
            }
        }

    }

    /**
     * Writes the pair count as a 4-byte little-endian int. For example, a map with a nonzero Long
     * under two valid keys, policyType 0, and a positive scheduleType gives 3 plus the size of
     * QOS_SCHEDULE_PARAM.
     */
    public static void addParamNumToRequest(Map<String, Object> qosSpecInfo,
                                            RequestMessage request) {
        int paramNum = 0;
        for (int i = 0; i < Constants.QOS_VALID_PARAM.size(); i++) {
            Object object = qosSpecInfo.get(Constants.QOS_VALID_PARAM.get(i));
            if (object instanceof Long &&
                    (((Long) object).longValue() != 0 ||
                            "policyType".equals(Constants.QOS_VALID_PARAM.get(i)))) {
                paramNum = paramNum + 1;
            }
        }
        // The full schedule list is counted without looking at the values. addParamDataToRequest
        // throws if any of those values is missing, so the count never outruns the pairs actually
        // written.
        if (isScheduleType(qosSpecInfo)) {
            paramNum += Constants.QOS_SCHEDULE_PARAM.size();
        }
        request.addIntToMsgBody(paramNum, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A positive scheduleType means the schedule parameters are sent; an absent key means they are
     * not. The value goes through String.valueOf and Integer.parseInt, so a Long, an Integer or a
     * numeric string all work, while non-numeric text throws NumberFormatException rather than
     * NorvaVelExcep.
     */
    private static boolean isScheduleType(Map<String, Object> qosSpecInfo) {
        boolean isSchedule = false;
        Object scheduleType = qosSpecInfo.get("scheduleType");
        if (scheduleType != null) {
            int type = Integer.parseInt(String.valueOf(scheduleType));
            if (type > 0) {
                isSchedule = true;
            }
        }
        return isSchedule;
    }

    /**
     * Picks the byte length of one QoS record in a reply by filter type. The shorter
     * "WITHOUT_POLICYTYPE" sizes are used when isCorrectVbsVersion is false. Any type other than
     * custom, by-capacity or null falls to QOS_ENTIRE_LENGTH_U2 whatever the version flag is.
     */
    public static int getOneQoSInfoLen(int qosType, boolean isCorrectVbsVersion) {
        int oneQoSLen = 0;
        switch (qosType) {
            case Constants.QOS_TYPE_BY_CUSTOM:
                oneQoSLen = isCorrectVbsVersion ? Constants.QOS_ENTIRE_LENGTH_CUSTOM :
                        Constants.QOS_ENTIRE_LENGTH_CUSTOM_WITHOUT_POLICYTYPE;
                break;
            case Constants.QOS_TYPE_BY_CAP:
                oneQoSLen = isCorrectVbsVersion ? Constants.QOS_ENTIRE_LENGTH_BY_CAP :
                        Constants.QOS_ENTIRE_LENGTH_BY_CAP_WITHOUT_POLICYTYPE;
                break;
            case Constants.QOS_TYPE_BY_NULL:
                oneQoSLen = isCorrectVbsVersion ? Constants.QOS_ENTIRE_LENGTH_ALL :
                        Constants.QOS_ENTIRE_LENGTH_ALL_WITHOUT_POLICYTYPE;
                break;
            // A type code that matches none of the three cases, such as one from an unexpected
            // filter, still gets a length rather than an error.
            default:
                oneQoSLen = Constants.QOS_ENTIRE_LENGTH_U2;
                break;
        }
        return oneQoSLen;
    }

    /**
     * 存在大于0的配置项则返回true，存在负数则报错
     */
    private static boolean checkCustomConfig(Map<String, Long> custMap) {
        // An empty map, or one whose values are all 0, gives false. A single positive value is
        // enough for true, but the loop keeps going so that a later negative value still throws.
        boolean isConfiged = false;
        for (Map.Entry<String, Long> en : custMap.entrySet()) {
            if (en.getValue() > 0L) {
                isConfiged = true;
            } else if (en.getValue() < 0L) {
                LOGGER.error(en.getKey() + " parameter invalid.");
                throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
            }
        }
        return isConfiged;
    }

    /**
     * Checks paging bounds first, then one filter keyword against a caller-supplied regex.
     * pageNumber must be at least 1 and itemNumber must be in 1..maxSize. For example, itemNumber
     * 0 or maxSize+1 throws INVALID_PARAMETER before the filter is looked at.
     */
    public static void checkPageParam(int pageNumber, int itemNumber, Map<String, String> searchMap, String filterKey, String regex, int maxSize) {
        if (pageNumber <= 0) {
            LOGGER.error("Parameter pageNumber is invalid.");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        }
        if (itemNumber <= 0 || itemNumber > maxSize) {
            LOGGER.error("Parameter itemNumber is invalid.");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        }

        // With no map, or no value under filterKey, there is nothing to match and the paging
        // checks alone decide the outcome.
        if (searchMap == null || searchMap.get(filterKey) == null) {
            return;
        }

        String keyword = searchMap.get(filterKey);

        // NFKC folds compatibility characters before matching, so a full-width "Ａ" is tested as
        // "A". Only the normalized copy is checked, and the caller's original string is left
        // unchanged.
        String keywordCheck = Normalizer.normalize(keyword, Normalizer.Form.NFKC);

        if (!keywordCheck.matches(regex)) {
            LOGGER.error("Parameter filters is invalid.");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        }
    }

    /**
     * Returns QOS_TYPE_BY_NULL when no qosType filter is given, otherwise the filter parsed as 0
     * or 1. Anything else throws INVALID_PARAMETER.
     */
    public static int checkQoSType(Map<String, String> searchMap) {

        if (searchMap == null || searchMap.get("qosType") == null) {
            return Constants.QOS_TYPE_BY_NULL;
        }
        String keyword = searchMap.get("qosType");

        String keywordCheck = Normalizer.normalize(keyword, Normalizer.Form.NFKC);

        // The regex allows any run of 0s and 1s, so "00" passes and parses to 0. "10" also passes
        // the regex but parses to 10, which the check below rejects. A blank string or " 1" with a
        // space fails here.
        if ("".equals(keywordCheck.trim()) || !keywordCheck.matches("^[0-1]*$")) {
            LOGGER.error("Parameter filters is invalid, the qosType filter is wrong.");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        } else {
            int keywordInt = Integer.parseInt(keywordCheck);

            // This second check is what limits multi-digit strings such as "11" or "101" that the
            // character-class regex lets through.
            if (keywordInt != 0 && keywordInt != 1) {
                LOGGER.error("Parameter filters is invalid, the qosType is neither 0 nor 1.");
                throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
            }

            return keywordInt;
        }
    }

    /**
     * Checks the CHAP user name and the iSCSI type only, for calls that carry no secret.
     */
    public static void checkChapNameAndIscsiType(String chapName, String iscsiType) {
        CommonUtils.checkChapName(chapName);
        CommonUtils.checkIscsiType(iscsiType);
    }

    /**
     * The secret check is given the name too, so the secret is validated against the CHAP name as
     * well as on its own.
     */
    public static void checkChapAccountInfo(String chapName, String chapSecret, String iscsiType) {
        CommonUtils.checkChapName(chapName);
        CommonUtils.checkChapSecret(chapSecret, chapName);
        CommonUtils.checkIscsiType(iscsiType);
    }

    /**
     * Combined guard used before attach queries: the agent IP list is checked, then the name
     * against the given maximum length.
     */
    public static void checkIpAndName(String[] dsaIps, int maxNameLen, String name) {
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(maxNameLen, name);
    }


    /**
     * Checks a QoS create request in order: IPs and name, then policyType if present, then that
     * exactly one of the two parameter groups, by capacity or custom, has a positive value. Every
     * failure is reported as INVALID_PARAMETER.
     */
    public static void checkQoSValid(String[] dsaIps, String qosName, Map<String, Object> qosSpecInfo) {
        // 1、基本参数校验
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.QOS_NAME_LENTH_JAVA, qosName);

        // 1、policyType的范围在0和1之间 2、默认不输入 也可以
        if (qosSpecInfo.containsKey("policyType")) {
            // A key that is present but mapped to null becomes "null" here and is rejected, while
            // a missing key skips the check entirely.
            String policyTypeParam = String.valueOf(qosSpecInfo.get("policyType"));
            // 配置policyType为非法值
            if (!StringUtils.equalsAny(policyTypeParam, QOS_POLICYTYPE_NON_SHARED, QOS_POLICYTYPE_SHARED)) {
                LOGGER.error("Parameter policyType is invalid.");
                throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
            }
        }

        // 2、按容量和自定义两种方式只能配置一种
        Map<String, Long> capaMap = getParaByKeyList(qosSpecInfo, Constants.QOS_PARA_KEY_BY_CAP_FOR_CREATE);
        Map<String, Long> custMap = getParaByKeyList(qosSpecInfo, Constants.QOS_PARA_KEY_CUSTOM);
        // 如果全没配，或者全配了，则报错
        boolean isValidCustomConfig = checkCustomConfig(custMap);
        // Both groups have been parsed into non-negative longs by getParaByKeyList before these
        // checks run, so the negative branch in checkCustomConfig is reached only through direct
        // calls.
        boolean isValidCapacityConfig = checkCustomConfig(capaMap);
        // Equal flags mean both groups are empty or both are set. For example, all-zero custom and
        // capacity values give false == false, and one positive value in each gives true == true,
        // so both throw. Only one group with a positive value passes.
        if (isValidCustomConfig == isValidCapacityConfig) {
            LOGGER.error("Parameter conflict.");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
        }
    }

    /**
     * Builds a map that has every listed key, so later checks never see a missing entry. Absent,
     * null or empty values become 0. Any other value must pass CommonUtils.isLong and be
     * non-negative, so "abc" or "-5" throws INVALID_PARAMETER.
     */
    private static Map<String, Long> getParaByKeyList(Map<String, Object> params, List<String> paraKeyList) {
        Map<String, Long> paraMap = new HashMap<>();
        for (String key : paraKeyList) {
            // String.valueOf is used so a Long, an Integer or a String is handled alike. An empty
            // string counts as unset rather than invalid.
            if (params.get(key) == null || (String.valueOf(params.get(key)).length() == 0)) {
                paraMap.put(key, 0L);
                continue;
            }

            if (!CommonUtils.isLong(String.valueOf(params.get(key)))) {
                throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
            }

            long temp = -1;
            Object tempObj = params.get(key);
            if (tempObj != null) {
                temp = Long.parseLong(tempObj.toString());
            }

            if (temp < 0L) {
                throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER);
            }
            paraMap.put(key, temp);
        }

        return paraMap;
    }



    /**
     * Fetches one volume by name in two round trips: the volume record itself, then its WWN
     * through NorvaVelCommonManager. A failure in either step throws rather than returning partial
     * data. A zero record count becomes NO_VOLUME_EXIST.
     */
    public NorvaVelVolumeInfo queryVolume(String[] dsaIps, String volName) {
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[queryVolume] Start query volume:" + volName);
        }

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_SINGLE_VOLUME_CMD_COMPATIBLE);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // The name goes into a NAME_MAX_BYTES field, followed by the extra 0 argument, which
        // makeRequest writes as a further field after the name.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN,
                Constants.NAME_MAX_BYTES, volName, 0);

        // Eight trailing zero bytes complete the request layout the agent expects after the name
        // field.
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();

        // The header is the transport-level result. Its code is passed through unchanged as the
        // exception code, so callers see the agent's own number.
        if (ret != 0) {
            LOGGER.error("[queryVolume] Query single volume failed, error code:" + ret);
            throw new NorvaVelExcep(ret);
        }


        // The leading int and 8-byte string are read only to move the cursor to the count. 4 + 8 +
        // 2 bytes is why the record slice below starts at offset 14.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);


        response.getStringFromMsgBody(8, ByteOrder.LITTLE_ENDIAN);

        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        // The count is an unsigned 16-bit field, so a raw short of -1 reads as 65535 instead of a
        // negative number.
        int volNum = CommonUtils.unsignedShortToInt(uShort);
        if (volNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_VOLUME_EXIST,
                    "Volume number is 0");
        }

        // Only the first VOLUME_INFO_LENTH bytes are parsed even if the agent reports more than
        // one record, since this is a single-name lookup.
        byte[] volumeArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                Constants.VOLUME_INFO_LENTH);
        NorvaVelVolumeInfo volumeInfo = new NorvaVelVolumeInfo();
        NorvaVelVolumeInfoReserve volumeInfoReserve = new NorvaVelVolumeInfoReserve();
        try {
            ServiceUtils.byteArrayToBean(volumeInfoReserve, volumeArray, ByteOrder.LITTLE_ENDIAN);
        } catch (IllegalAccessException | InvocationTargetException | NorvaVelExcep e) {
            LOGGER.error("[queryVolume] Analyse response message error:", e);
            throw new NorvaVelExcep(
                    NorvaVelError.PARSE_MSG_ERROR,
                    e,
                    "byte array to java bean error");
        }
        ServiceUtils.transReservevolumeInfo(volumeInfoReserve, volumeInfo);


        // A separate request for the WWN. It is only issued after the record parsed successfully,
        // so a missing volume never triggers it.
        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        String wwn = norvavelCommonManager.queryVolumeWWNByName(norvavelFloatIp, dsaIps,
                volName, dispatcher);
        // When the lookup returns the 32-zero string, the bean keeps whatever WWN value the record
        // transfer left in it.
        if (!"00000000000000000000000000000000".equals(wwn)) {
            volumeInfo.setWwn(wwn);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[queryVolume] Query single volume successfully, volumeId:" +
                    volumeInfo.getVolName());
        }
        return volumeInfo;
    }

    /**
     * Same request and reply layout as queryVolume but with the snapshot command and
     * SNAP_INFO_LENTH records. A zero count becomes NO_SNAPSHOT_EXIST.
     */
    public NorvaVelSnapInfo querySnapshot(String[] dsaIps, String snapName) {

        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_SINGLE_SNAP_CMD);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN,
                Constants.NAME_MAX_BYTES, snapName, 0);

        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("Query single snapshot failed, error code:" + ret);
            throw new NorvaVelExcep(ret);
        }


        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);


        response.getStringFromMsgBody(8, ByteOrder.LITTLE_ENDIAN);

        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int snapNum = CommonUtils.unsignedShortToInt(uShort);
        if (snapNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_SNAPSHOT_EXIST,
                    "Snapshot amount is 0");
        }

        byte[] snapArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                Constants.SNAP_INFO_LENTH);
        NorvaVelSnapInfoReserve snapInfoReserve = new NorvaVelSnapInfoReserve();
        NorvaVelSnapInfo snapInfo = new NorvaVelSnapInfo();
        try {
            ServiceUtils.byteArrayToBean(snapInfoReserve, snapArray, ByteOrder.LITTLE_ENDIAN);
        } catch (IllegalAccessException | InvocationTargetException | NorvaVelExcep e) {
            LOGGER.error("Analyse snapshot querying response failed");
            throw new NorvaVelExcep(
                    NorvaVelError.PARSE_MSG_ERROR,
                    e,
                    "byte array to java bean error");
        }
        ServiceUtils.transReserveSnapInfo(snapInfoReserve, snapInfo);

        NorvaVelCommonManager norvavelCommonManager = new NorvaVelCommonManager();
        // The snapshot's WWN is fetched through the same by-name lookup used for volumes, passing
        // the snapshot name.
        String wwn = norvavelCommonManager.queryVolumeWWNByName(norvavelFloatIp, dsaIps,
                snapName, dispatcher);
        if (!"00000000000000000000000000000000".equals(wwn)) {
            snapInfo.setWwn(wwn);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[querySnapshot] Query single snapshot successfully, snapshotId:" +
                    snapInfo.getSnapName());
        }
        return snapInfo;
    }


    /**
     * Returns every volume record the agent lists for one snapshot, keyed by whatever key
     * byteArrayToVolumeInfoMap assigns. An empty result is reported as NO_VOLUME_EXIST, never as
     * an empty map.
     */
    public Map<String, NorvaVelVolumeInfo> queryVolumeOfSnap(String[] dsaIps,
                                                           String snapName) {
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, snapName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_VOLUMES_OF_SNAP_CMD);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Unlike the single queries, the name is written directly with no extra 0 field, so the
        // request is shorter.
        request.addStringToMsgBody(snapName, Constants.NAME_MAX_BYTES,
                ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[queryVolumeOfSnap] Query volumes of snapshot failed, error code:" + ret);
            throw new NorvaVelExcep(ret, "Query volumes of snapshot failed");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        response.getStringFromMsgBody(8, ByteOrder.LITTLE_ENDIAN);

        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int volNum = CommonUtils.unsignedShortToInt(uShort);

        if (volNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_VOLUME_EXIST,
                    "Volume amount is 0");
        }

        // The slice covers exactly volNum records from offset 14. The count is unsigned 16-bit, so
        // at most 65535 records fit in one reply.
        byte[] volumeArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                volNum * Constants.VOLUME_INFO_LENTH);
        Map<String, NorvaVelVolumeInfo> volumeInfoMap = ServiceUtils
                .byteArrayToVolumeInfoMap(volumeArray, ByteOrder.LITTLE_ENDIAN);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(
                    "[queryVolumeOfSnap] Query volumes of snapshot result:" + volumeInfoMap.size());
        }
        return volumeInfoMap;
    }

    /**
     * Unlike the other single queries, this one reports failures as NorvaVelException with a
     * NorvaVelErrorCode. A zero count becomes NO_BITMAP_VOLUME_EXIST. One 324-byte record is read
     * from byte 14.
     */
    public NorvaVelBitmapVolumeInfo queryBitmapVolume(String[] dsaIps, String volName) {
        // The layout matches queryVolume, with the bitmap-volume command and record length.
        LOGGER.info("[queryBitmapVolume] Query specified bitmap volume start");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_SPECIFIED_BITMAP_VOLUME);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN,
                Constants.NAME_MAX_BYTES, volName, 0);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[queryBitmapVolume] Query specified bitmap volume failed");
            // NorvaVelErrorCode.toEnum maps the raw header code to the enum the NorvaVelException
            // constructor needs.
            throw new NorvaVelException(NorvaVelErrorCode.toEnum(ret),
                    "Query specified bitmap volume");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        response.getStringFromMsgBody(8, ByteOrder.LITTLE_ENDIAN);

        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int bitmapVolNum = CommonUtils.unsignedShortToInt(uShort);
        if (bitmapVolNum == 0) {
            throw new NorvaVelException(NorvaVelErrorCode.NO_BITMAP_VOLUME_EXIST,
                    "Bitmap volume numbe is 0");
        }

        byte[] bitmapVolArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                Constants.NORVAVEL_BITMAP_VOLUME_INFO_LENGTH);
        NorvaVelBitmapVolumeInfoReserve norvavelBitmapVolumeInfoReserve = new NorvaVelBitmapVolumeInfoReserve();
        NorvaVelBitmapVolumeInfo norvavelBitmapVolumeInfo = new NorvaVelBitmapVolumeInfo();

        try {
            ServiceUtils.byteArrayToBean(norvavelBitmapVolumeInfoReserve, bitmapVolArray,
                    ByteOrder.LITTLE_ENDIAN);
        } catch (IllegalAccessException | InvocationTargetException | NorvaVelExcep e) {
            LOGGER.error("[queryBitmapVolume] analyse response message error");
            throw new NorvaVelException(
                    NorvaVelErrorCode.PARSE_MSG_ERROR, e, "byte array to java bean error");
        }
        ServiceUtils
                .transReserveBitMapVolumeInfo(norvavelBitmapVolumeInfoReserve, norvavelBitmapVolumeInfo);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(
                    "[queryBitmapVolume] Query specified bitmap volume successfully, result:" + norvavelBitmapVolumeInfo);
        }

        return norvavelBitmapVolumeInfo;
    }

    /**
     * Lists the host attachments of one volume, keyed by an Integer chosen in
     * byteArrayToVolumeAttachInfoMap. No attachments gives an empty immutable map rather than an
     * error, unlike the volume and snapshot queries.
     */
    public Map<Integer, NorvaVelVolumeAttachInfo> queryVolumeAttach(String[] dsaIps, String volName) {
        LOGGER.info("[query Volume Attach] Start to Query volume attach info");
        checkIpAndName(dsaIps, Constants.NAME_LENTH_JAVA, volName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_ATTACH_INFO);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[query Volume Attach] volName:" + volName);
        }

        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);

        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN,
                Constants.NAME_MAX_BYTES, volName);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[queryVolumeAttach] Query volume attach failed, error code:" + ret);
            throw new NorvaVelExcep(ret);
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        // The attachment count is a 4-byte int here, not the unsigned short used by the other list
        // replies, and it is read after one skipped int.
        int attach = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        if (attach == 0) {
            // Collections.emptyMap cannot be modified, so callers that add to the result must copy
            // it first.
            return Collections.emptyMap();
        }

        try {
            // The records start at offset 16. They are first sliced and parsed with the IPv4
            // record length, which the colon test below needs to be able to decide on a re-parse.
            byte[] volumeAttachArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 16,
                    attach * Constants.VOLUME_ATTACH_INFO_LENGTH_V4);
            Map<Integer, NorvaVelVolumeAttachInfo> result = ServiceUtils.byteArrayToVolumeAttachInfoMap(
                    volumeAttachArray, ByteOrder.LITTLE_ENDIAN, volName, Constants.VOLUME_ATTACH_INFO_LENGTH_V4);

            // A single entry whose text contains a colon triggers a re-parse of all attach records
            // at the IPv6 length. The whole reply is treated as one format: attach times
            // VOLUME_ATTACH_INFO_LENGTH_V6 bytes from the same offset 16.
            if (!result.isEmpty() && result.values().stream().anyMatch(attachInfo -> attachInfo.toString().contains(":"))) {
                // 挂载信息中含有 ":" 字符，表示为ipv6地址，需按ipv6条目长度重新解析
                LOGGER.info("there is ipv6, need to parse result again.");
                volumeAttachArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 16,
                        attach * Constants.VOLUME_ATTACH_INFO_LENGTH_V6);
                result = ServiceUtils.byteArrayToVolumeAttachInfoMap(
                        volumeAttachArray, ByteOrder.LITTLE_ENDIAN, volName, Constants.VOLUME_ATTACH_INFO_LENGTH_V6);
            }

            return result;
        } catch (NorvaVelExcep e) {
            LOGGER.error("[queryVolumeAttach] query volume attach fail:", e);
            throw new NorvaVelExcep(
                    NorvaVelError.PARSE_MSG_ERROR,
                    e,
                    "byte array to java bean error");
        }
    }

    /**
     * Asks the agent to test the status of the given pools and returns a result per pool. At most
     * three agent IPs are accepted, and the agent's own return code and description are checked in
     * addition to the header.
     */
    public Map<Integer, VbsCliPoolInfo> queryTestAllPoolInfo(String[] dsaIps, int[] poolIds) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[queryTestAllPoolInfo] Start to query all pool info, pool num : " +
                    poolIds.length);
        }

        CommonUtils.checkIP(dsaIps);
        // This limit is specific to this command. More than three IPs fail with IP_INVALID_ERROR
        // before any request is built.
        if (dsaIps.length > 3) {
            LOGGER.error("only support max three agent node query all pool info");
            throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR,
                    "only support max three agent node query all pool info");
        }
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.TEST_POOL_STATUS);
        int poolNum = poolIds.length;

        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);

        // The request carries a 16-byte field and the pool count as a short. The count is cast, so
        // more than 32767 pools would wrap.
        ServiceUtils.makeRequest(request, ByteOrder.BIG_ENDIAN,
                16, (short) poolNum);

        request.addStringToMsgBody("\0", 16,
                ByteOrder.BIG_ENDIAN);

        for (int poolId : poolIds) {
            // Each id goes out as a big-endian 16-bit value, so only the low 16 bits of an id
            // reach the agent.
            request.addShortToMsgBody((short) poolId, ByteOrder.BIG_ENDIAN);
        }

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[queryTestAllPoolInfo] query test all pool info fail, error code:" +
                    ret);
            throw new NorvaVelExcep(ret);
        }

        int queryRetCode = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        String queryRetDesc = response.getStringFromMsgBody(
                Constants.RET_DESC_LENGTH, ByteOrder.LITTLE_ENDIAN);
        // A zero header with a nonzero body code still fails, carrying the agent's own code and
        // its RET_DESC_LENGTH description text.
        if (queryRetCode != 0) {
            LOGGER.error("query all pool info fail," + queryRetCode + ", " + queryRetDesc);
            throw new NorvaVelExcep(queryRetCode, queryRetDesc);
        }

        // The returned pool count is used as a signed short here. The record slice starts at a
        // fixed offset of 150 and holds poolNumRecv records of QUERY_TEST_ALL_POOL_INFO_LENGTH
        // bytes.
        short poolNumRecv = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        byte[] queryTestAllPoolInfoArray =
                ServiceUtils.getSpecifyBytes(response.getMsgBody(), 150,
                        poolNumRecv * Constants.QUERY_TEST_ALL_POOL_INFO_LENGTH);

        Map<Integer, VbsCliPoolInfo> queryTestAllPoolInfoMap = null;
        try {
            queryTestAllPoolInfoMap = ServiceUtils.byteArrayToVbsCliPoolInfoMap(
                    queryTestAllPoolInfoArray, ByteOrder.LITTLE_ENDIAN);
        } catch (NorvaVelExcep e) {
            LOGGER.error("[queryTestAllPoolInfo] Analyse response message error.");
            throw new NorvaVelExcep(
                    NorvaVelError.PARSE_MSG_ERROR,
                    e,
                    "byte array to java bean error");
        }
        return queryTestAllPoolInfoMap;
    }

    /**
     * Fetches one page of volumes in a pool, optionally filtered. pageNum must be at least 1, and
     * pageSize must pass CommonUtils.checkPageSize. The reply's page number, page size and total
     * are copied into the response together with the parsed records.
     */
    public QueryNorvaVelVolumeBatchResponse queryAllVolumeBatch(String[] dsaIps,
                                                           int poolId,
                                                           int pageNum,
                                                           int pageSize,
                                                           Map<String, String> filters) {
        LOGGER.info("[QueryAllVolumeBatch] Start to query all volume batch");
        CommonUtils.checkIP(dsaIps);

        CommonUtils.checkParameterRange(pageNum,
                1,
                Integer.MAX_VALUE);

        CommonUtils.checkPageSize(pageSize);

        // Filters turn off the local fallback, because queryNorvaVelVolumeBatchMyself cannot apply
        // them. An unsupported-command reply with filters therefore throws.
        int filterNum = filters == null ? 0:filters.size();
        RequestMessage request = new RequestMessage();
        setQueryBatchRequest(request,
                CommandCode.QUERY_VOLUME_BATCH,
                filters,
                poolId,
                pageNum,
                pageSize);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            // Any one of the three not-supported codes, combined with no filters, switches to a
            // full listing paged on the client. Any other nonzero code throws with that code.
            if (((ret == NorvaVelError.AGENT_ERR_CMD_NOT_SUPPORT)
                    || ret == NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED
                    ||  ret == NorvaVelError.UNSUPPORTED_COMMAND)	&& (filterNum == 0)){
                // 调用单独接口返回
                return queryNorvaVelVolumeBatchMyself(dsaIps, poolId, pageNum, pageSize);
            } else {
                LOGGER.error("[QueryAllVolumeBatch] Query volume batch failed, error code:" + ret);
                throw new NorvaVelExcep(ret, "Query volume batch failed");
            }
        }


        QueryNorvaVelVolumeBatchResponse queryVolumeRsp = new QueryNorvaVelVolumeBatchResponse();

        // The first int is skipped. Then come the page number and page size, which
        // checkQueryBatchVolumeRsp limits, then the record count on this page and the total across
        // all pages.
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int rspPageNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        queryVolumeRsp.setPageNum(rspPageNum);

        int rspPageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        queryVolumeRsp.setPageSize(rspPageSize);

        // The page size must be checked before the record count is read, so an oversized reply is
        // rejected before the slice length is computed from it.
        checkQueryBatchVolumeRsp(queryVolumeRsp);

        int rspVolNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int totalNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        queryVolumeRsp.setTotalNum(totalNum);


        // A page with no records throws even though totalNum was already set. queryAllVolume
        // therefore fails on an empty pool instead of returning an empty map.
        if (rspVolNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_VOLUME_EXIST,
                    "Volume numbe is 0");
        }

        // The records start at fixed offset 148, past the five 4-byte ints read above and the
        // further header bytes this code skips.
        byte[] volumeArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 148,
                rspVolNum * Constants.VOLUME_INFO_LENTH);
        List<NorvaVelVolumeInfo> volumeInfoList = ServiceUtils.byteArrayToVolumeInfoList(volumeArray,
                ByteOrder.LITTLE_ENDIAN);

        queryVolumeRsp.setVolumeInfoList(volumeInfoList);
        return queryVolumeRsp;
    }

    /**
     * Lays out the shared batch request in this order: command, float IP, the variadic fields via
     * makeRequest in little-endian, the filter count, 128 zero bytes, then one key/value entry per
     * filter. The varargs are (poolId, pageNum, pageSize) or (volName, pageNum, pageSize).
     */
    private void setQueryBatchRequest(RequestMessage request,
                                      int commandType,
                                      Map<String, String> filters,
                                      Object... objects) {

        int filterNum = filters == null ? 0 : filters.size();
        request.setCommandType(commandType);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // String arguments among the objects take NAME_MAX_BYTES, so a volume name in the
        // snapshot-of-volume query gets the same width as in the single queries.
        ServiceUtils.makeRequest(request, ByteOrder.LITTLE_ENDIAN,
                Constants.NAME_MAX_BYTES, objects);
        request.addIntToMsgBody(filterNum, ByteOrder.LITTLE_ENDIAN);
        // The 128 bytes are written even with no filters, so the fixed part of the request has the
        // same size either way.
        request.addStringToMsgBody("\0", 128, ByteOrder.BIG_ENDIAN);

        if (filterNum == 0) {
            return;
        }

        for (Map.Entry<String,String> entry:filters.entrySet()){
            String key = entry.getKey();
            // Key length is counted in Java chars and must be between 1 and FILTER_KEY_LENGTH.
            // Because the check happens inside the loop, an invalid second filter throws after the
            // first has already been written to the discarded request.
            if (key == null || key.length() == 0 || key.length() > Constants.FILTER_KEY_LENGTH) {
                throw new NorvaVelExcep(
                        NorvaVelError.INVALID_PARAMETER,
                        "filter key is invalid");
            }
            request.addStringToMsgBody(key, Constants.FILTER_KEY_LENGTH, ByteOrder.BIG_ENDIAN);

            String value = entry.getValue();
            if (value == null || value.length() == 0) {
                throw new NorvaVelExcep(
                        NorvaVelError.INVALID_PARAMETER,
                        "filter value is invalid");
            }
            // Each value is written with a length prefix that counts one extra byte. For example,
            // "vol1" writes 5, then "vol1" padded into a 5-byte field.
            request.addIntToMsgBody(value.length() + 1, ByteOrder.LITTLE_ENDIAN);
            request.addStringToMsgBody(value, value.length() + 1, ByteOrder.BIG_ENDIAN);
        }

    }

    // 分页查询卷
    private QueryNorvaVelVolumeBatchResponse queryNorvaVelVolumeBatchMyself(String[] dsaIps, int poolId, int pageNum, int pageSize) {
        // Client-side paging over the full volume list, used when the agent lacks the batch
        // command. The list is fetched in one request, sorted with ComparatorVol so that pages are
        // stable between calls, and one page is sliced from it. totalNum is the size of the
        // fetched and filtered map.
        Map<String, NorvaVelVolumeInfo> volumeMap = queryAllVolumeOnce(dsaIps, poolId);
        int totalNum = volumeMap.size();
        int actualPageNum = 0;
        int pageNumInner = pageNum;
        int startPos = 0;
        if (totalNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_VOLUME_EXIST,
                    "Volume numbe is 0");
        }
        // ServiceUtils.getPageNum supplies the last valid page. A request past it is clamped to
        // that page instead of failing.
        actualPageNum = ServiceUtils.getPageNum(totalNum, pageSize);
        List<NorvaVelVolumeInfo> volumeInfoList = new ArrayList<>(volumeMap.values());
        volumeInfoList.sort(new ComparatorVol());
        // For example, with 25 volumes, pageSize 10 and a last page of 3, a request for page 5
        // becomes page 3 with startPos 20, returning items 20 to 24. A request for page 2 uses
        // startPos 10.
        if (pageNumInner > actualPageNum) {
            startPos = (actualPageNum - 1) * pageSize;
            pageNumInner = actualPageNum;
        } else {
            startPos = (pageNumInner - 1) * pageSize;
        }
        List<NorvaVelVolumeInfo> addVolList = new ArrayList<>();
        int count = 0;
        int index = 0;
        // Items before startPos are skipped, and the scan stops as soon as pageSize items are
        // collected, so a short last page simply ends with the list.
        for (NorvaVelVolumeInfo vol : volumeInfoList) {
            if (index >= startPos) {
                if (index < startPos + pageSize) {
                    addVolList.add(vol);
                    count++;
                }
            }
            if (count >= pageSize || index >= totalNum)
                break;
            index++;
        }

        // The response reports the clamped page number, not the one asked for, so callers can see
        // that an out-of-range page was moved.
        QueryNorvaVelVolumeBatchResponse queryVolumeRsp = new QueryNorvaVelVolumeBatchResponse();
        queryVolumeRsp.setPageNum(pageNumInner);
        queryVolumeRsp.setPageSize(pageSize);
        queryVolumeRsp.setTotalNum(volumeMap.size());
        queryVolumeRsp.setVolumeInfoList(addVolList);
        return queryVolumeRsp;
    }

    // 获取所有卷
    private Map<String, NorvaVelVolumeInfo> queryAllVolumeOnce(String[] dsaIps, int poolId) {
        // Fetches every volume in a pool with the older multi-volume command: one request, no
        // paging, at most 65535 records. The map is returned after ServiceUtils.filterVolume has
        // been applied to it, so whatever that call removes is absent from the totals the fallback
        // reports.
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_MULTI_VOLUME_CMD);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // 跳过96字节的卷名字段
        request.setLength(request.getLength() + Constants.NAME_MAX_BYTES);
        // Advancing both length and position leaves a NAME_MAX_BYTES gap where the name field
        // sits, so that poolId lands at the offset the agent reads.
        request.setPos(request.getPos() + Constants.NAME_MAX_BYTES);
        // Here the pool id is big-endian, while the batch path writes it little-endian through
        // makeRequest.
        request.addIntToMsgBody(poolId, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error(
                    "[queryAllVolume] Query multiple volume failed, error code:" + ret);
            throw new NorvaVelExcep(ret, "Query multiple volume failed");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(8,
                ByteOrder.LITTLE_ENDIAN);
        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int volNum = CommonUtils.unsignedShortToInt(uShort);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[queryAllVolume] volume amount:" + volNum);
        }
        if (volNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_VOLUME_EXIST,
                    "Volume numbe is 0");
        }

        byte[] volumeArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                volNum * Constants.VOLUME_INFO_LENTH);
        Map<String, NorvaVelVolumeInfo> volumeInfoMap = ServiceUtils
                .byteArrayToVolumeInfoMap(volumeArray, ByteOrder.LITTLE_ENDIAN);
        ServiceUtils.filterVolume(volumeInfoMap);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[queryAllVolume] Query multiple volume result:" + volumeInfoMap.size());
        }

        return volumeInfoMap;
    }


    /**
     * Same flow as queryAllVolumeBatch for snapshots in a pool. Records are SNAP_INFO_LENTH bytes
     * from offset 148, and a page with no records throws NO_SNAPSHOT_EXIST.
     */
    public QueryNorvaVelSnapshotBatchResponse queryAllSnapshotBatch(String[] dsaIps,
                                                               int poolId,
                                                               int pageNum,
                                                               int pageSize,
                                                               Map<String, String> filters) {
        LOGGER.info("[QueryAllSnapshotBatch] Start to query all snapshot batch");

        CommonUtils.checkIP(dsaIps);

        CommonUtils.checkParameterRange(pageNum,
                1,
                Integer.MAX_VALUE);
        CommonUtils.checkPageSize(pageSize);

        RequestMessage request = new RequestMessage();
        setQueryBatchRequest(request,
                CommandCode.QUERY_SNAPSHOT_BATCH,
                filters,
                poolId,
                pageNum,
                pageSize);
        int filterSize = (filters == null ? 0 : filters.size());
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            if (((ret == NorvaVelError.AGENT_ERR_CMD_NOT_SUPPORT)
                    || ret == NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED || ret == NorvaVelError.UNSUPPORTED_COMMAND)
                    && (filterSize == 0)) {
                // The fallback already sets the page size it was given, so this second set stores
                // the same value.
                QueryNorvaVelSnapshotBatchResponse querySnapshotRsp = queryNorvaVelSnapshotBatchMyself(dsaIps, poolId, pageNum, pageSize);
                querySnapshotRsp.setPageSize(pageSize);
                return querySnapshotRsp;
            } else {
                LOGGER.error("[QueryAllSnapshotBatch] Query snapshot batch failed, error code:" + ret);
                throw new NorvaVelExcep(ret, "Query snapshot batch failed");
            }
        }


        QueryNorvaVelSnapshotBatchResponse querySnapshotRsp = new QueryNorvaVelSnapshotBatchResponse();

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int rspPageNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        querySnapshotRsp.setPageNum(rspPageNum);

        int rspPageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        querySnapshotRsp.setPageSize(rspPageSize);

        // The same page-size limit as for volumes guards the snapshot slice length.
        NorvaVelApiQueryUtils.checkQueryBatchVolumeRsp(querySnapshotRsp);

        int rspSnapshotNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);


        int totalNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        querySnapshotRsp.setTotalNum(totalNum);

        if (rspSnapshotNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_SNAPSHOT_EXIST,
                    "Snapshot numbe is 0");
        }
        byte[] snapArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 148,
                rspSnapshotNum * Constants.SNAP_INFO_LENTH);
        List<NorvaVelSnapInfo> snapInfoList = ServiceUtils.byteArrayToSnapInfoList(snapArray,
                ByteOrder.LITTLE_ENDIAN);

        querySnapshotRsp.setSnapInfoList(snapInfoList);
        return querySnapshotRsp;
    }

    /**
     * Same client-side paging as the volume fallback, over the full snapshot list sorted with
     * ComparatorSnapshot. Pages past the end are clamped to the last one, and totalNum counts the
     * filtered map.
     */
    private QueryNorvaVelSnapshotBatchResponse queryNorvaVelSnapshotBatchMyself(String[] dsaIps, int poolId, int pageNum, int pageSize) {
        Map<String, NorvaVelSnapInfo> snapshotMap = queryAllSnapshotOnce(dsaIps, poolId);
        int totalNum = snapshotMap.size();
        int actualPageNum = 0;
        int pageNumInner = pageNum;
        int startPos = 0;
        if (totalNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_SNAPSHOT_EXIST,
                    "Snapshot amount is 0");
        }
        actualPageNum = ServiceUtils.getPageNum(totalNum, pageSize);
        List<NorvaVelSnapInfo> snapInfoList = new ArrayList<>(snapshotMap.values());
        snapInfoList.sort(new ComparatorSnapshot());
        if (pageNumInner > actualPageNum) {
            startPos = (actualPageNum - 1) * pageSize;
            pageNumInner = actualPageNum;
        } else {
            startPos = (pageNumInner - 1) * pageSize;
        }
        List<NorvaVelSnapInfo> addSnapList = new ArrayList<>();
        int index = 0;
        int count = 0;
        for (NorvaVelSnapInfo snap : snapInfoList) {
            if (index >= startPos) {
                if (index < startPos + pageSize) {
                    addSnapList.add(snap);
                    count++;
                }
            }
            if (count >= pageSize || index >= totalNum)
                break;
            index++;
        }

        QueryNorvaVelSnapshotBatchResponse querySnapshotRsp = new QueryNorvaVelSnapshotBatchResponse();
        querySnapshotRsp.setPageNum(pageNumInner);
        querySnapshotRsp.setPageSize(pageSize);
        querySnapshotRsp.setTotalNum(snapshotMap.size());
        querySnapshotRsp.setSnapInfoList(addSnapList);
        return querySnapshotRsp;
    }

    // 获取所有快照
    private Map<String, NorvaVelSnapInfo> queryAllSnapshotOnce(String[] dsaIps, int poolId) {
        // Snapshot version of queryAllVolumeOnce. It leaves the same gap before the big-endian
        // poolId, slices snapNum records from offset 14, and returns the map after
        // ServiceUtils.filterSnap.
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_MULTI_SNAP_CMD);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // 跳过96字节的名称字段
        request.setLength(request.getLength() + Constants.NAME_MAX_BYTES);
        request.setPos(request.getPos() + Constants.NAME_MAX_BYTES);
        request.addIntToMsgBody(poolId, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error(
                    "[queryAllSnapshot] Query multiple snapshot failed, error code:" + ret);
            throw new NorvaVelExcep(ret, "Query multiple snapshot failed");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(8,
                ByteOrder.LITTLE_ENDIAN);
        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int snapNum = CommonUtils.unsignedShortToInt(uShort);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("snapshot amount:" + snapNum);
        }

        if (snapNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_SNAPSHOT_EXIST,
                    "Snapshot amount is 0");
        }

        byte[] snapArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                snapNum * Constants.SNAP_INFO_LENTH);
        Map<String, NorvaVelSnapInfo> snapshots = ServiceUtils
                .byteArrayToSnapInfoMap(snapArray, ByteOrder.LITTLE_ENDIAN);
        ServiceUtils.filterSnap(snapshots);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[queryAllSnapshot] Query multiple snapshot result:" + snapshots.size());
        }

        return snapshots;
    }

    /**
     * Pages through the snapshots of one volume. The volume name takes the place of the pool id
     * among the batch fields, and the same unsupported-command fallback applies only when no
     * filters are given.
     */
    public QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeBatch(String[] dsaIps,
                                                             String volName,
                                                             int pageNum,
                                                             int pageSize,
                                                             Map<String, String> filters) {
        LOGGER.info("[QuerySnapofVolumeBatch] Start to query snap of volume batch");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);
        CommonUtils.checkParameterRange(pageNum,
                1,
                Integer.MAX_VALUE);
        CommonUtils.checkPageSize(pageSize);

        RequestMessage request = new RequestMessage();
        setQueryBatchRequest(request,
                CommandCode.QUERY_SNAP_OF_VOLUME_BATCH,
                filters,
                volName,
                pageNum,
                pageSize);
        int filterSize = (filters == null ? 0 : filters.size());
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            if ((ret == NorvaVelError.AGENT_ERR_CMD_NOT_SUPPORT ||
                    ret == NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED || ret == NorvaVelError.UNSUPPORTED_COMMAND) &&
                    filterSize == 0) {
                // The fallback lists all snapshots of the volume through the older command and
                // pages them on the client.
                QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeRsp = queryNorvaVelSnapOfVolumeBatchMyself(dsaIps, volName, pageNum, pageSize);
                querySnapOfVolumeRsp.setPageSize(pageSize);
                return querySnapOfVolumeRsp;
            } else {
                LOGGER.error("[QuerySnapofVolumeBatch] Query snap of volume failed, error code:" + ret);
                throw new NorvaVelExcep(ret, "Query Query snap of volume failed");
            }
        }

        QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolRsp = new QueryNorvaVelSnapOfVolumeBatchResponse();

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int rspPageNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        querySnapOfVolRsp.setPageNum(rspPageNum);

        int rspPageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        querySnapOfVolRsp.setPageSize(rspPageSize);

        NorvaVelApiQueryUtils.checkQueryBatchVolumeRsp(querySnapOfVolRsp);

        int rspSnapNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int totalNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        querySnapOfVolRsp.setTotalNum(totalNum);

        // No snapshots on the page ends in NO_SNAPSHOT_EXIST. querySnapOfVolume therefore fails
        // for a volume without snapshots rather than returning an empty map.
        if (rspSnapNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_SNAPSHOT_EXIST,
                    "BitmapVolume numbe is 0");
        }
        byte[] snapArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 148,
                rspSnapNum * Constants.SNAP_INFO_LENTH);
        List<NorvaVelSnapInfo> snapInfoList = ServiceUtils.byteArrayToSnapInfoList(snapArray,
                ByteOrder.LITTLE_ENDIAN);


        querySnapOfVolRsp.setSnapInfoList(snapInfoList);
        return querySnapOfVolRsp;
    }

    // 分页查询快照列表
    private QueryNorvaVelSnapOfVolumeBatchResponse queryNorvaVelSnapOfVolumeBatchMyself(String[] dsaIps, String volName, int pageNum,
                                                                                 int pageSize) {

        // Same slicing as the other fallbacks, with ComparatorSnapshot ordering. The total is the
        // size of the filtered map from querySnapOfVolumeOnce.
        Map<String, NorvaVelSnapInfo> snapInfoMap = querySnapOfVolumeOnce(dsaIps, volName);

        int totalNum = snapInfoMap.size();
        int actualPageNum = 0;
        int startPos = 0;
        if (totalNum == 0) {
            throw new NorvaVelExcep(NorvaVelError.NO_SNAPSHOT_EXIST,
                    "Snapshot amount is 0");
        } else {
            actualPageNum = ServiceUtils.getPageNum(totalNum, pageSize);
            List<NorvaVelSnapInfo> snapInfoList = new ArrayList<>(snapInfoMap.values());
            ComparatorSnapshot snapshotComparator = new ComparatorSnapshot();
            int pageNumInner = pageNum;
            snapInfoList.sort(snapshotComparator);
            if (pageNumInner > actualPageNum) {
                startPos = (actualPageNum - 1) * pageSize;
                pageNumInner = actualPageNum;
            } else {
                startPos = (pageNumInner - 1) * pageSize;
            }
            List<NorvaVelSnapInfo> addSnapList = new ArrayList<>();
            int index = 0;
            int count = 0;
            for (NorvaVelSnapInfo snap : snapInfoList) {
                if (index >= startPos) {
                    if (index < startPos + pageSize) {
                        addSnapList.add(snap);
                        count++;
                    }
                }
                if (count >= pageSize || index >= totalNum)
                    break;
                index++;
            }
            QueryNorvaVelSnapOfVolumeBatchResponse querySnapOfVolumeRsp = new QueryNorvaVelSnapOfVolumeBatchResponse();
            querySnapOfVolumeRsp.setPageNum(pageNumInner);
            querySnapOfVolumeRsp.setPageSize(pageSize);
            querySnapOfVolumeRsp.setTotalNum(snapInfoMap.size());
            querySnapOfVolumeRsp.setSnapInfoList(addSnapList);
            return querySnapOfVolumeRsp;
        }
    }

    // 获取快照列表
    private Map<String, NorvaVelSnapInfo> querySnapOfVolumeOnce(String[] dsaIps, String volName) {
        // The volume name is written directly into a NAME_MAX_BYTES field. The reply uses the
        // 14-byte header and unsigned count, and the result is passed through
        // ServiceUtils.filterSnap before it is returned.
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_SNAPS_OF_VOLUME_CMD);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(volName, Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error(
                    "[querySnapOfVolume] Query snapshots of volume failed, error code:" + ret);
            throw new NorvaVelExcep(ret, "Query snapshots of volume failed");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        response.getStringFromMsgBody(8,
                ByteOrder.LITTLE_ENDIAN);
        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int snapNum = CommonUtils.unsignedShortToInt(uShort);
        if (snapNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_SNAPSHOT_EXIST,
                    "Snapshot amount is 0");
        }

        byte[] snapArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                snapNum * Constants.SNAP_INFO_LENTH);
        Map<String, NorvaVelSnapInfo> snapshots = ServiceUtils
                .byteArrayToSnapInfoMap(snapArray, ByteOrder.LITTLE_ENDIAN);
        ServiceUtils.filterSnap(snapshots);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(
                    "[querySnapOfVolume] Query snapshots of volume result:" + snapshots.size());
        }

        return snapshots;
    }

    /**
     * Bitmap-volume version of the paged batch query. Records are
     * NORVAVEL_BITMAP_VOLUME_INFO_LENGTH bytes from offset 148, and an empty page throws
     * NO_BITMAP_VOLUME_EXIST.
     */
    public QueryNorvaVelBitmapVolumeBatchResponse queryAllBitmapVolumeBatch(String[] dsaIps,
                                                                       int poolId,
                                                                       int pageNum,
                                                                       int pageSize,
                                                                       Map<String, String> filters) {
        LOGGER.info("[QueryAllBitmapBatch] Start to query all bitmap batch");
        CommonUtils.checkIP(dsaIps);

        CommonUtils.checkParameterRange(pageNum,
                1,
                Integer.MAX_VALUE);
        CommonUtils.checkPageSize(pageSize);

        RequestMessage request = new RequestMessage();
        setQueryBatchRequest(request,
                CommandCode.QUERY_BITMAP_BATCH,
                filters,
                poolId,
                pageNum,
                pageSize);
        int filterNum = filters == null ? 0:filters.size();
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            if (((ret == NorvaVelError.AGENT_ERR_CMD_NOT_SUPPORT)
                    || ret == NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED	|| ret == NorvaVelError.UNSUPPORTED_COMMAND)
                    && (filterNum == 0)){
                // Fallback when the agent rejects the batch command and no filters were given. The
                // full bitmap list is paged locally with ComparatorBitmap ordering.
                return queryNorvaVelBitmapVolumeBatchMyself(dsaIps, poolId, pageNum, pageSize);
            } else {
                LOGGER.error("[QueryAllBitmapBatch] Query bitmap batch failed, error code:" + ret);
                throw new NorvaVelExcep(ret, "Query bitmap batch failed");
            }
        }


        QueryNorvaVelBitmapVolumeBatchResponse queryBitmapRsp = new QueryNorvaVelBitmapVolumeBatchResponse();

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int rspPageNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        queryBitmapRsp.setPageNum(rspPageNum);

        int rspPageSize = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        queryBitmapRsp.setPageSize(rspPageSize);

        NorvaVelApiQueryUtils.checkQueryBatchVolumeRsp(queryBitmapRsp);

        int rspBitmapNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        int totalNum = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        queryBitmapRsp.setTotalNum(totalNum);

        if (rspBitmapNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_BITMAP_VOLUME_EXIST,
                    "BitmapVolume numbe is 0");
        }

        byte[] bitmapArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 148,
                rspBitmapNum * Constants.NORVAVEL_BITMAP_VOLUME_INFO_LENGTH);

        List<NorvaVelBitmapVolumeInfo> bitmapInfoList = ServiceUtils
                .byteArrayToBitmapVolumeInfoList(bitmapArray, ByteOrder.LITTLE_ENDIAN);

        queryBitmapRsp.setBitmapInfoList(bitmapInfoList);
        return queryBitmapRsp;
    }

    /**
     * Same clamp-and-slice paging as the volume fallback. A page number past the end is reported
     * back as the last page.
     */
    private QueryNorvaVelBitmapVolumeBatchResponse queryNorvaVelBitmapVolumeBatchMyself(String[] dsaIps, int poolId,
                                                                                  int pageNum, int pageSize) {
        Map<String, NorvaVelBitmapVolumeInfo> bitmapVolumeMap = queryAllBitmapVolumeOnce(dsaIps, poolId);
        int totalNum = bitmapVolumeMap.size();
        int actualPageNum = 0;
        int startPos = 0;
        if (totalNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_BITMAP_VOLUME_EXIST, "Bitmap volume number is 0");
        }
        int pageNumInner = pageNum;
        actualPageNum = ServiceUtils.getPageNum(totalNum, pageSize);
        List<NorvaVelBitmapVolumeInfo> volumeInfoList = new ArrayList<>(bitmapVolumeMap.values());
        volumeInfoList.sort(new ComparatorBitmap());
        if (pageNumInner > actualPageNum) {
            startPos = (actualPageNum - 1) * pageSize;
            pageNumInner = actualPageNum;
        } else {
            startPos = (pageNumInner - 1) * pageSize;
        }
        List<NorvaVelBitmapVolumeInfo> addVolList = new ArrayList<>();
        int index = 0;
        int count = 0;
        for (NorvaVelBitmapVolumeInfo vol : volumeInfoList) {
            if (index >= startPos) {
                if (index < startPos + pageSize) {
                    addVolList.add(vol);
                    count++;
                }
            }
            if (count >= pageSize || index >= totalNum)
                break;
            index++;
        }
        QueryNorvaVelBitmapVolumeBatchResponse queryBitmapRsp = new QueryNorvaVelBitmapVolumeBatchResponse();
        queryBitmapRsp.setPageNum(pageNumInner);
        queryBitmapRsp.setPageSize(pageSize);
        queryBitmapRsp.setTotalNum(bitmapVolumeMap.size());
        queryBitmapRsp.setBitmapInfoList(addVolList);
        return queryBitmapRsp;
    }

    // 获取所有位图卷
    private Map<String, NorvaVelBitmapVolumeInfo> queryAllBitmapVolumeOnce(String[] dsaIps, int poolId){
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_ALL_BITMAP_VOLUME);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        // Unlike the volume and snapshot full listings, the name field is filled by writing a
        // zero-byte string rather than by skipping positions. poolId still follows it big-endian.
        request.addStringToMsgBody("\0", Constants.NAME_MAX_BYTES, ByteOrder.BIG_ENDIAN);
        request.addIntToMsgBody(poolId, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 8, ByteOrder.BIG_ENDIAN);
        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);

        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error("[queryBitmapVolume] Query specified bitmap volume failed");
            throw new NorvaVelExcep(ret, "Query specified bitmap volume");
        }

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);

        response.getStringFromMsgBody(8,
                ByteOrder.LITTLE_ENDIAN);

        short uShort = response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN);
        int bitmapVolNum = CommonUtils.unsignedShortToInt(uShort);
        if (bitmapVolNum == 0) {
            throw new NorvaVelExcep(
                    NorvaVelError.NO_BITMAP_VOLUME_EXIST,
                    "Bitmap volume numbe is 0");
        }

        byte[] bitmapVolArray = ServiceUtils.getSpecifyBytes(response.getMsgBody(), 14,
                bitmapVolNum * Constants.NORVAVEL_BITMAP_VOLUME_INFO_LENGTH);

        Map<String, NorvaVelBitmapVolumeInfo> norvavelBitmapVolumeInfoMap = ServiceUtils
                .byteArrayToBitmapVolumeInfoMap(bitmapVolArray, ByteOrder.LITTLE_ENDIAN);
        // The map returned is the one passed to ServiceUtils.filterBitmapVolume, so the fallback
        // totals reflect that filtering.
        ServiceUtils.filterBitmapVolume(norvavelBitmapVolumeInfoMap);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[queryBitmapVolume] Query specified bitmap volume successfully, " +
                    " result:" + norvavelBitmapVolumeInfoMap);
        }
        return norvavelBitmapVolumeInfoMap;
    }

    /**
     * Lists the LUNs mapped to a host group as maps with "lunName" (String) and "lunId" (Short, as
     * read). A zero count returns an empty list rather than throwing.
     */
    public List<Map<String, Object>> queryLunFromHostGroup(String[] dsaIps,
                                                           String hostGroupName) {
        CommonUtils.checkIP(dsaIps);
        // The name is limited to 31 characters and written into a 32-byte field.
        CommonUtils.checkNameValid(31, hostGroupName);

        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_LUN_FROM_HOST_GROUP);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(hostGroupName, 32,
                ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error(
                    "[queryLunFromHostGroup] query lun from host group failed, error code:" + ret);
            throw new NorvaVelExcep(ret, "query lun from host group failed");
        }
        List<Map<String, Object>> lunList = new ArrayList<>();

        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN); // vbs return code
        response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN); // vbs return desc
        int num = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN); // lun num
        // Each entry is read in sequence from the cursor: a 96-byte name, a 2-byte id, then 64
        // reserved bytes that must still be consumed to reach the next entry.
        for (int i = 0; i < num; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("lunName", response.getStringFromMsgBody(96, ByteOrder.LITTLE_ENDIAN));
            map.put("lunId", response.getShortFromMsgBody(ByteOrder.LITTLE_ENDIAN));
            response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN); // reserve
            lunList.add(map);
        }
        return lunList;
    }

    /**
     * Returns one string per portal reported by the agent: the IP, a colon, the port, a comma,
     * then the target IQN. A zero count gives an empty list.
     */
    public List<Object> queryIscsiPortalInfo(String[] dsaIps, String portName) {
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.PORTAL_NAME_NEW_MAX_LEN, portName);
        RequestMessage request = new RequestMessage();
        request.setCommandType(CommandCode.QUERY_ISCSI_IQN_AND_PORTAL_INFO);
        request.addIpToMsgBody(norvavelFloatIp, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody(portName, Constants.PORTAL_NAME_NEW_SIZE, ByteOrder.BIG_ENDIAN);
        request.addStringToMsgBody("\0", 64, ByteOrder.BIG_ENDIAN);

        ResponseMessage response = dispatcher.sendMessageToAgent(dsaIps, request);
        int ret = response.getHeader();
        if (ret != 0) {
            LOGGER.error(
                    "[queryIscsiPortalInfo] get iscsi portal info failed, error code:" + ret);
            throw new NorvaVelExcep(ret, "get iscsi portal info failed");
        }

        List<Object> portal = new ArrayList<>();
        response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);// 错误码

        int num = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);// portal信息条目个数
        response.getStringFromMsgBody(32,
                ByteOrder.LITTLE_ENDIAN);// 预留

        String portalInfo;
        // Each entry is 256 bytes of IQN, 64 of IP, a 4-byte port and 8 reserved bytes, all read
        // in sequence from the cursor.
        for (int i = 0; i < num; i++) {
            String targetIqn = response.getStringFromMsgBody(256, ByteOrder.LITTLE_ENDIAN);
            String ip = response.getStringFromMsgBody(64, ByteOrder.LITTLE_ENDIAN);
            int port = response.getIntegerFromMsgBody(ByteOrder.LITTLE_ENDIAN);
            response.getStringFromMsgBody(8, ByteOrder.LITTLE_ENDIAN);

            portalInfo = ip + ":" + String.valueOf(port) + "," + targetIqn;
            portal.add(portalInfo);
        }
        return portal;
    }

    /**
     * Collects every volume in a pool by requesting batch pages of the maximum size until the
     * reported total is covered, keyed by volume name. A later page overwrites an earlier entry
     * with the same name. An empty pool throws from the first batch call.
     */
    public Map<String, NorvaVelVolumeInfo> queryAllVolume(String[] dsaIps, int poolId) {
        LOGGER.info("[queryAllVolume] Query all volume start");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);


        int totalNum = 0;
        int totalPage = 0;
        int currentQueryPage = 1;
        Map<String, NorvaVelVolumeInfo> queryVolMap = new HashMap<>();

       do {
           // Filters are null, so each page may come from the agent's batch command or from the
           // local fallback.
           QueryNorvaVelVolumeBatchResponse batchVolQueryRsp = queryAllVolumeBatch(
                   dsaIps,
                   poolId,
                   currentQueryPage,
                   Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE,
                   null);
           List<NorvaVelVolumeInfo> volumeInfos = batchVolQueryRsp.getVolumeInfoList();
           for (NorvaVelVolumeInfo vol : volumeInfos) {
               queryVolMap.put(vol.getVolName(), vol);
           }
           totalNum = batchVolQueryRsp.getTotalNum();
           // The page count is recomputed from the newest total each time. For example, a total of
           // 250 with a page size of 100 gives 2 plus 1 for the remainder, so pages 1 to 3 are
           // fetched.
           if (totalNum % Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE == 0) {
               totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE;
           } else {
               totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE + 1;
           }
           ++currentQueryPage;
       } while(currentQueryPage <= totalPage);
       return queryVolMap;
    }

    /**
     * Bitmap-volume version of queryAllVolume. Pages are requested until the total is covered,
     * results are merged by volume name, and an empty pool throws NO_BITMAP_VOLUME_EXIST.
     */
    public Map<String, NorvaVelBitmapVolumeInfo> queryAllBitmapVolume(String[] dsaIps, int poolId) {
        LOGGER.info("[queryBitmapVolume] Query specified bitmap volume start");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);


        int totalNum = 0;
        int totalPage = 0;
        int currentQueryPage = 1;
        Map<String, NorvaVelBitmapVolumeInfo> queryBitmapMap = new HashMap<>();

        do {
            QueryNorvaVelBitmapVolumeBatchResponse batchBitmapVolQueryRsp = queryAllBitmapVolumeBatch(
                    dsaIps,
                    poolId,
                    currentQueryPage,
                    Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE,
                    null);
            List<NorvaVelBitmapVolumeInfo> bitmapInfos = batchBitmapVolQueryRsp.getBitmapInfoList();
            for (NorvaVelBitmapVolumeInfo bitmap : bitmapInfos) {
                queryBitmapMap.put(bitmap.getVolName(), bitmap);
            }
            totalNum = batchBitmapVolQueryRsp.getTotalNum();
            if (totalNum % Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE == 0) {
                totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE;
            } else {
                totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE + 1;
            }
            ++currentQueryPage;
        } while(currentQueryPage <= totalPage);
        return queryBitmapMap;
    }

    /**
     * Snapshot version of the page loop, keyed by snapshot name. A pool without snapshots throws
     * from the first batch call.
     */
    public Map<String, NorvaVelSnapInfo> queryAllSnapshot(String[] dsaIps, int poolId) {
        LOGGER.info("[queryAllSnapshot] Query all snapshot start");
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkParameterRange(poolId, 0, Constants.MAX_POOL_ID);


        int totalNum = 0;
        int totalPage = 0;
        int currentQueryPage = 1;
        Map<String, NorvaVelSnapInfo> querySnapMap = new HashMap<>();

        do {
            QueryNorvaVelSnapshotBatchResponse batchSnapQueryRsp = queryAllSnapshotBatch(
                    dsaIps,
                    poolId,
                    currentQueryPage,
                    Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE,
                    null);
            List<NorvaVelSnapInfo> snapshotInfos = batchSnapQueryRsp.getSnapInfoList();
            for (NorvaVelSnapInfo snap:snapshotInfos) {
                querySnapMap.put(snap.getSnapName(), snap);
            }
            totalNum = batchSnapQueryRsp.getTotalNum();
            if (totalNum % Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE == 0) {
                totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE;
            } else {
                totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE + 1;
            }
            ++currentQueryPage;
        } while(currentQueryPage <= totalPage);
        return querySnapMap;
    }

    /**
     * Gathers all snapshots of one volume through querySnapOfVolumeBatch pages, keyed by snapshot
     * name. Unlike the pool-wide loops it does not check a pool id.
     */
    public Map<String, NorvaVelSnapInfo> querySnapOfVolume(String[] dsaIps, String volName) {
        CommonUtils.checkIP(dsaIps);
        CommonUtils.checkNameValid(Constants.NAME_LENTH_JAVA, volName);

        int totalNum = 0;
        int totalPage = 0;
        int currentQueryPage = 1;
        Map<String, NorvaVelSnapInfo> querySnapOfVolMap = new HashMap<>();

        do {
            QueryNorvaVelSnapOfVolumeBatchResponse batchSnapOfVolQueryRsp = querySnapOfVolumeBatch(
                    dsaIps,
                    volName,
                    currentQueryPage,
                    Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE,
                    null);
            List<NorvaVelSnapInfo> snapInfos = batchSnapOfVolQueryRsp.getSnapInfoList();
            for (NorvaVelSnapInfo snap:snapInfos) {
                querySnapOfVolMap.put(snap.getSnapName(), snap);
            }
            // The total comes from each reply, so if snapshots are added between pages the loop
            // may run further. A total that shrinks below the current page stops it.
            totalNum = batchSnapOfVolQueryRsp.getTotalNum();
            if (totalNum % Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE == 0) {
                totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE;
            } else {
                totalPage = totalNum/Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE + 1;
            }
            ++currentQueryPage;
        } while(currentQueryPage <= totalPage);
        return querySnapOfVolMap;
    }
}
