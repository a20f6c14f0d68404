package com.norvavel.om.client.util;

import com.norvavel.om.client.bean.NorvaVelBackupInfo;
import com.norvavel.om.client.bean.NorvaVelBackupInfoReserve;
import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfoReserve;
import com.norvavel.om.client.bean.NorvaVelQosCfgInfo;
import com.norvavel.om.client.bean.NorvaVelQosInfo;
import com.norvavel.om.client.bean.NorvaVelQosInfoReserve;
import com.norvavel.om.client.bean.NorvaVelQosPoolInfo;
import com.norvavel.om.client.bean.NorvaVelQosPoolInfoReserve;
import com.norvavel.om.client.bean.NorvaVelSnapInfo;
import com.norvavel.om.client.bean.NorvaVelSnapInfoReserve;
import com.norvavel.om.client.bean.NorvaVelVolumeAttachInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeDetailInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfoReserve;
import com.norvavel.om.client.bean.VbsCliPoolInfo;
import com.norvavel.om.client.common.Constants;
import com.norvavel.om.client.common.RequestMessage;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.exception.NorvaVelException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds request bodies and decodes the fixed-size records of agent replies. Record strings are UTF-8,
 * zero-filled, and end at the first NUL.
 */
public final class ServiceUtils {
    private static final List<Integer> DELETING_STATUSES = Arrays.asList(Constants.VBS_NODE_STATUS_MARK_DEL,
            Constants.VBS_NODE_STATUS_DELETING, Constants.VBS_NODE_STATUS_DATA_DELETED,
            Constants.VBS_NODE_STATUS_PRE_DEL);

    private ServiceUtils() {
    }

    /**
     * Appends each value by its runtime type: a String as a strLen-byte field, an Integer as 4 bytes, a Short
     * as 2, a Byte as 1 and a Long as 8, numbers in the given order.
     */
    public static void makeRequest(RequestMessage request, ByteOrder order, int strLen, Object... vals) {
        for (Object val : vals) {
            if (val instanceof String) {
                request.addStringToMsgBody((String) val, strLen, order);
            } else if (val instanceof Integer) {
                request.addIntToMsgBody((Integer) val, order);
            } else if (val instanceof Short) {
                request.addShortToMsgBody((Short) val, order);
            } else if (val instanceof Byte) {
                request.addByteToMsgBody((Byte) val, order);
            } else if (val instanceof Long) {
                request.addLongToMsgBody((Long) val, order);
            } else {
                throw new NorvaVelExcep(NorvaVelError.MAKE_MSG_ERROR, "unsupported request value: " + val);
            }
        }
    }

    /**
     * Request timestamp: nanoseconds since the epoch.
     */
    public static long getNanoTime() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }

    /**
     * Copies len bytes from offset off; a range outside src throws NorvaVelExcep(PARSE_MSG_ERROR).
     */
    public static byte[] getSpecifyBytes(byte[] src, int off, int len) {
        if (src == null || off < 0 || len < 0 || off > src.length - len) {
            throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR,
                    "cannot read " + len + " bytes at " + off + " of the message body");
        }
        return Arrays.copyOfRange(src, off, off + len);
    }

    /**
     * Fills a record bean from data: its non-static fields are read in declaration order (the order
     * Class.getDeclaredFields returns), int 4 bytes, long 8, short 2 and byte 1 in the given order, and a byte[]
     * field takes as many raw bytes as the array it was initialised with. Bytes after the last field are ignored;
     * data shorter than the fields throws NorvaVelExcep(PARSE_MSG_ERROR).
     */
    public static void byteArrayToBean(Object bean, byte[] data, ByteOrder order)
            throws IllegalAccessException, InvocationTargetException {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
        try {
            for (Field field : bean.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == int.class) {
                    field.setInt(bean, buffer.getInt());
                } else if (type == long.class) {
                    field.setLong(bean, buffer.getLong());
                } else if (type == short.class) {
                    field.setShort(bean, buffer.getShort());
                } else if (type == byte.class) {
                    field.setByte(bean, buffer.get());
                } else if (type == byte[].class) {
                    buffer.get((byte[]) field.get(bean));
                } else {
                    throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, "unsupported field " + field.getName());
                }
            }
        } catch (BufferUnderflowException e) {
            throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e,
                    data.length + " bytes are too few for " + bean.getClass().getSimpleName());
        }
    }

    /**
     * The text of a zero-filled UTF-8 field, up to the first NUL.
     */
    public static String bytesToString(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * Reads a zero-filled UTF-8 field of len bytes from buffer, up to the first NUL.
     */
    public static String getString(ByteBuffer buffer, int len) {
        byte[] field = new byte[len];
        buffer.get(field);
        return bytesToString(field);
    }

    public static void transReservevolumeInfo(NorvaVelVolumeInfoReserve reserve, NorvaVelVolumeInfo info) {
        info.setVolName(bytesToString(reserve.getVolName()));
        info.setFatherName(bytesToString(reserve.getFatherName()));
        info.setVolSize(reserve.getVolSize());
        info.setStatus(reserve.getStatus());
        info.setRealSize(reserve.getRealSize());
        info.setCreateTime(reserve.getCreateTime());
        info.setPoolId(reserve.getPoolId());
        info.setWwn(wwnToString(reserve.getWwn()));
    }

    public static void transReserveSnapInfo(NorvaVelSnapInfoReserve reserve, NorvaVelSnapInfo info) {
        info.setSnapName(bytesToString(reserve.getSnapName()));
        info.setFatherName(bytesToString(reserve.getFatherName()));
        info.setStatus(reserve.getStatus());
        info.setSnapSize(reserve.getSnapSize());
        info.setRealSize(reserve.getRealSize());
        info.setDeletePriority(reserve.getDeletePriority());
        info.setCreateTime(reserve.getCreateTime());
        info.setPoolId(reserve.getPoolId());
        info.setWwn(wwnToString(reserve.getWwn()));
    }

    public static void transReserveBitMapVolumeInfo(NorvaVelBitmapVolumeInfoReserve reserve,
                                                    NorvaVelBitmapVolumeInfo info) {
        info.setVolName(bytesToString(reserve.getVolName()));
        info.setSnapName1(bytesToString(reserve.getSnapName1()));
        info.setSnapName2(bytesToString(reserve.getSnapName2()));
        info.setVolSize(reserve.getVolSize());
        info.setBitmapSize(reserve.getBitmapSize());
        info.setBlockSize(reserve.getBlockSize());
        info.setStatus(reserve.getStatus());
        info.setCreateTime(reserve.getCreateTime());
        info.setPoolId(reserve.getPoolId());
    }

    public static void transReserveBackupInfo(NorvaVelBackupInfoReserve reserve, NorvaVelBackupInfo info) {
        info.setBitmapSize(reserve.getBitmapSize());
        info.setBlockSize(reserve.getBlockSize());
        info.setVolSize(reserve.getVolSize());
        info.setCreateTime(reserve.getCreateTime());
    }

    public static void transReserveqosInfo(NorvaVelQosInfoReserve reserve, NorvaVelQosInfo info) {
        info.setQosName(bytesToString(reserve.getQosName()));
        info.setCreateTime(reserve.getCreateTime());
        info.setQosParaNum(reserve.getQosParaNum());
    }

    public static void transReserveqosPoolInfo(NorvaVelQosPoolInfoReserve reserve, NorvaVelQosPoolInfo info) {
        info.setPoolId(reserve.getPoolId());
        info.setQosName(bytesToString(reserve.getQosName()));
    }

    public static List<NorvaVelVolumeInfo> byteArrayToVolumeInfoList(byte[] data, ByteOrder order) {
        return byteArrayToInfoList(data, order, Constants.VOLUME_INFO_LENTH, NorvaVelVolumeInfoReserve::new,
                NorvaVelVolumeInfo::new, ServiceUtils::transReservevolumeInfo);
    }

    public static Map<String, NorvaVelVolumeInfo> byteArrayToVolumeInfoMap(byte[] data, ByteOrder order) {
        return byNameMap(byteArrayToVolumeInfoList(data, order), NorvaVelVolumeInfo::getVolName);
    }

    public static List<NorvaVelSnapInfo> byteArrayToSnapInfoList(byte[] data, ByteOrder order) {
        return byteArrayToInfoList(data, order, Constants.SNAP_INFO_LENTH, NorvaVelSnapInfoReserve::new,
                NorvaVelSnapInfo::new, ServiceUtils::transReserveSnapInfo);
    }

    public static Map<String, NorvaVelSnapInfo> byteArrayToSnapInfoMap(byte[] data, ByteOrder order) {
        return byNameMap(byteArrayToSnapInfoList(data, order), NorvaVelSnapInfo::getSnapName);
    }

    public static List<NorvaVelBitmapVolumeInfo> byteArrayToBitmapVolumeInfoList(byte[] data, ByteOrder order) {
        return byteArrayToInfoList(data, order, Constants.NORVAVEL_BITMAP_VOLUME_INFO_LENGTH,
                NorvaVelBitmapVolumeInfoReserve::new, NorvaVelBitmapVolumeInfo::new,
                ServiceUtils::transReserveBitMapVolumeInfo);
    }

    public static Map<String, NorvaVelBitmapVolumeInfo> byteArrayToBitmapVolumeInfoMap(byte[] data,
                                                                                       ByteOrder order) {
        return byNameMap(byteArrayToBitmapVolumeInfoList(data, order), NorvaVelBitmapVolumeInfo::getVolName);
    }

    /**
     * Records of recLen bytes: each fills a new Reserve bean, which trans copies into a new info bean.
     */
    private static <R, I> List<I> byteArrayToInfoList(byte[] data, ByteOrder order, int recLen,
            Supplier<R> reserve, Supplier<I> info, BiConsumer<R, I> trans) {
        List<I> list = new ArrayList<>();
        for (byte[] rec : splitRecords(data, recLen)) {
            I item = info.get();
            trans.accept(fillReserve(reserve.get(), rec, order), item);
            list.add(item);
        }
        return list;
    }

    /**
     * The list keyed by name, in list order; a later entry of the same name replaces an earlier one.
     */
    private static <I> Map<String, I> byNameMap(List<I> list, Function<I, String> name) {
        Map<String, I> map = new LinkedHashMap<>();
        for (I item : list) {
            map.put(name.apply(item), item);
        }
        return map;
    }

    /**
     * PTEST134 records (i16 poolId, i32 retCode, s128 retDesc), keyed by pool id.
     */
    public static Map<Integer, VbsCliPoolInfo> byteArrayToVbsCliPoolInfoMap(byte[] data, ByteOrder order) {
        Map<Integer, VbsCliPoolInfo> map = new LinkedHashMap<>();
        for (byte[] rec : splitRecords(data, Constants.QUERY_TEST_ALL_POOL_INFO_LENGTH)) {
            ByteBuffer buffer = ByteBuffer.wrap(rec).order(order);
            VbsCliPoolInfo info = new VbsCliPoolInfo();
            info.setPoolId(buffer.getShort());
            info.setRetCode(buffer.getInt());
            info.setRetDesc(getString(buffer, Constants.RET_DESC_LENGTH));
            map.put((int) info.getPoolId(), info);
        }
        return map;
    }

    /**
     * ATT148/ATT196 records (i32 id, IP text of entryLen - 132 bytes, s128 devName), keyed by id.
     */
    public static Map<Integer, NorvaVelVolumeAttachInfo> byteArrayToVolumeAttachInfoMap(byte[] data,
            ByteOrder order, String volName, int entryLen) {
        Map<Integer, NorvaVelVolumeAttachInfo> map = new LinkedHashMap<>();
        for (byte[] rec : splitRecords(data, entryLen)) {
            ByteBuffer buffer = ByteBuffer.wrap(rec).order(order);
            NorvaVelVolumeAttachInfo info = new NorvaVelVolumeAttachInfo();
            info.setVolName(volName);
            info.setId(buffer.getInt());
            info.setIp(getString(buffer, entryLen - Constants.INT_BYTE_LENTH - Constants.DEV_NAME));
            info.setDevName(getString(buffer, Constants.DEV_NAME));
            map.put(info.getId(), info);
        }
        return map;
    }

    /**
     * DETAIL332 records: VOL232, s64 qosName, s36 WWN text. A non-empty WWN text replaces the WWN of the VOL232
     * part.
     */
    public static List<NorvaVelVolumeDetailInfo> byteArrayToVolumeDetailInfoList(byte[] data, ByteOrder order) {
        List<NorvaVelVolumeDetailInfo> list = new ArrayList<>();
        for (byte[] rec : splitRecords(data, Constants.VOLUME_DETAIL_INFO_LENGTH)) {
            NorvaVelVolumeDetailInfo info = new NorvaVelVolumeDetailInfo();
            transReservevolumeInfo(fillReserve(new NorvaVelVolumeInfoReserve(), rec, order), info);
            ByteBuffer buffer = ByteBuffer.wrap(rec, Constants.VOLUME_INFO_LENTH,
                    rec.length - Constants.VOLUME_INFO_LENTH);
            info.setQosName(getString(buffer, Constants.QOS_NAME_MAX_BYTES));
            String wwn = getString(buffer, Constants.WWN_LENGTH);
            if (!wwn.isEmpty()) {
                info.setWwn(wwn);
            }
            list.add(info);
        }
        return list;
    }

    /**
     * One QoS record: QOSINFO76, then qosParaNum QOSCFG40 entries. A record cut shorter than its entries (read
     * only for qosParaNum) yields the entries that fit in recLen.
     */
    public static NorvaVelQosInfo byteArrayToQosInfo(byte[] data, ByteOrder order, int recLen) {
        NorvaVelQosInfo info = new NorvaVelQosInfo();
        transReserveqosInfo(fillReserve(new NorvaVelQosInfoReserve(), data, order), info);
        int paraNum = Math.min(info.getQosParaNum(),
                (recLen - Constants.QOS_INFO_LENTH) / Constants.QOS_PARA_INFO_LENTH);
        byte[] cfgArray = getSpecifyBytes(data, Constants.QOS_INFO_LENTH, paraNum * Constants.QOS_PARA_INFO_LENTH);
        info.setQosCfgMap(byteArrayToQosCfgInfoMap(cfgArray, order));
        return info;
    }

    public static List<NorvaVelQosInfo> byteArrayToQosInfoList(byte[] data, ByteOrder order, int recLen) {
        List<NorvaVelQosInfo> list = new ArrayList<>();
        for (byte[] rec : splitRecords(data, recLen)) {
            list.add(byteArrayToQosInfo(rec, order, recLen));
        }
        return list;
    }

    /**
     * QOSCFG40 entries (s32 key, i64 value), keyed by key.
     */
    public static Map<String, NorvaVelQosCfgInfo> byteArrayToQosCfgInfoMap(byte[] data, ByteOrder order) {
        Map<String, NorvaVelQosCfgInfo> map = new LinkedHashMap<>();
        for (byte[] rec : splitRecords(data, Constants.QOS_PARA_INFO_LENTH)) {
            ByteBuffer buffer = ByteBuffer.wrap(rec).order(order);
            NorvaVelQosCfgInfo cfg = new NorvaVelQosCfgInfo();
            cfg.setKey(getString(buffer, Constants.QOS_KEY_NAME_MAX_BYTES));
            cfg.setValue(buffer.getLong());
            map.put(cfg.getKey(), cfg);
        }
        return map;
    }

    public static void filterVolume(Map<String, NorvaVelVolumeInfo> volumes) {
        volumes.values().removeIf(vol -> isInternal(vol.getVolName(), vol.getStatus()));
    }

    public static void filterSnap(Map<String, NorvaVelSnapInfo> snaps) {
        snaps.values().removeIf(snap -> isInternal(snap.getSnapName(), snap.getStatus()));
    }

    public static void filterBitmapVolume(Map<String, NorvaVelBitmapVolumeInfo> bitmapVolumes) {
        bitmapVolumes.values().removeIf(vol -> isInternal(vol.getVolName(), vol.getStatus()));
    }

    /**
     * Number of pages of pageSize that hold total entries, rounded up.
     */
    public static int getPageNum(int total, int pageSize) {
        return total / pageSize + (total % pageSize == 0 ? 0 : 1);
    }

    public static NorvaVelException convertNorvaVelExcep(NorvaVelExcep e) {
        return new NorvaVelException(NorvaVelErrorCode.toEnum(e.getError()), e, e.getMessage());
    }

    /**
     * Any of the three asks for encryption: a security flag other than none, or a key id or credentials. The
     * encrypted path then rejects what is missing, so a volume is never created unencrypted by mistake.
     */
    public static boolean isCreateEncryptedVolume(int encrypted, String cmkId, String authCredentials) {
        return encrypted != Constants.VBS_VOLUME_NO_ENCRYPTED || StringUtils.isNotEmpty(cmkId)
                || StringUtils.isNotEmpty(authCredentials);
    }

    /**
     * Entries the agent keeps for itself: names with the delete or migration-target prefix, and entries being
     * deleted (VBS_NODE_STATUS_MARK_DEL 1, DELETING 2, DATA_DELETED 3, PRE_DEL 10). Migrating (13) and copying
     * (5, 6) entries stay.
     */
    private static boolean isInternal(String name, int status) {
        return StringUtils.startsWithAny(name, Constants.DEL_VOL_PREFIX, Constants.MIG_DST_VOL_PREFIX)
                || DELETING_STATUSES.contains(status);
    }

    private static <T> T fillReserve(T reserve, byte[] record, ByteOrder order) {
        try {
            byteArrayToBean(reserve, record, order);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new NorvaVelExcep(NorvaVelError.PARSE_MSG_ERROR, e, "byte array to java bean error");
        }
        return reserve;
    }

    private static List<byte[]> splitRecords(byte[] data, int recLen) {
        List<byte[]> records = new ArrayList<>();
        for (int off = 0; off + recLen <= data.length; off += recLen) {
            records.add(getSpecifyBytes(data, off, recLen));
        }
        return records;
    }

    /**
     * 16 raw WWN bytes as 32 upper-case hex characters; all zero bytes mean no WWN (null).
     */
    private static String wwnToString(byte[] wwn) {
        String hex = AES256Util.parseByte2HexStr(wwn);
        return Constants.WWN_ALL_ZERO.equals(hex) ? null : hex;
    }
}
