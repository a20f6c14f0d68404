/*
 * Shared values for the client: port and timeout settings, byte widths of fields in binary message
 * structures, name length limits, status and type codes, SSL configuration item names and QoS
 * parameter key lists. Several QoS record lengths are computed at class initialization from those
 * lists: each is a fixed header length plus one fixed-size entry per key, so adding or removing a
 * key changes the matching length. Static fields are initialized in textual order, and a derived
 * length cannot refer to a list declared below it.
 */
package com.norvavel.om.client.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants
 */
public class Constants {
    // 默认使用的本地API端口号
    public static final int API_PORT = 10520;

    // 限制读消息时间
    public static final int CHANNEL_TIME_OUT = 3000;

    // 限制读消息时间
    public static final int CHANNEL_READ_TIME_OUT = 30000;

    // 发送消息重试次数
    public static final int SEND_MESSAGE_RETRY_TIME = 3;

    // 探测EVS API可用性sleep时间
    public static final int CHECK_EVS_API_SLEEP_TIME = 1;

    /**
     * Retry count kept beside the sleep value above for the EVS API probe.
     */
    public static final int CHECK_EVS_API_RETRY_TIME = 500;

    // 系统数据类型长度固定值
    public static final int INT_BYTE_LENTH = 4;

    /**
     * These widths match Java's primitive sizes: Long.BYTES is 8, Short.BYTES is 2 and Byte.BYTES
     * is 1, as Integer.BYTES is 4 above.
     */
    public static final int LONG_BYTE_LENTH = 8;

    public static final int SHORT_BYTE_LENTH = 2;

    public static final int BYTE_BYTE_LENTH = 1;

    // kmc default domain id
    public static final int KMCDOMAIN_100 = 100;

    // 迁移副本新建时数据起始位置
    public static final int DEFAULT_COPY_START_POS = 0;

    // IP地址长度
    public static final int IP_LENGTH = 16;

    // dev_name长度
    public static final int DEV_NAME = 128;

    // 系统名字长度
    public static final int NAME_MAX_BYTES = 96;

    // 合法LUN权限，可读写
    public static final int LUN_RW_RIGHT_MIN = 1;

    // 合法LUN权限，只读
    public static final int LUN_RW_RIGHT_MAX = 2;

    /**
     * Byte size of a QoS name buffer; QOS_NAME_LENTH_JAVA below allows one less, 63.
     */
    public static final int QOS_NAME_MAX_BYTES = 64;

    /**
     * Byte size of a QoS key name buffer; QOS_KEY_NAME_JAVA derives 31 from it.
     */
    public static final int QOS_KEY_NAME_MAX_BYTES = 32;

    // 特殊字符补位
    public static final String ZERO_FILLER = "\0";

    // 系统名字Java长度
    public static final int QOS_KEY_NAME_JAVA = QOS_KEY_NAME_MAX_BYTES - 1;

    /**
     * 96 - 1 = 95, the same upper bound as the {1,95} quantifier in NAME_RULE; changing
     * NAME_MAX_BYTES moves this value but not the regex.
     */
    public static final int NAME_LENTH_JAVA = NAME_MAX_BYTES - 1;

    /**
     * 64 - 1 = 63.
     */
    public static final int QOS_NAME_LENTH_JAVA = QOS_NAME_MAX_BYTES - 1;

    // 主机名长度
    public static final int HOST_NAME_LENGTH_JAVA = 31;

    /**
     * Buffer size one above HOST_NAME_LENGTH_JAVA (31 against 32), the same pattern as the name
     * sizes above.
     */
    public static final int HOST_NAME_SIZE = 32;

    // 老版本引用端口名称长度
    public static final int PORTAL_NAME_LENGTH_JAVA = 127;

    // 新版本引用端口名称长度
    public static final int PORTAL_NAME_NEW_MAX_LEN = 223;

    /**
     * Portal name buffer sizes: the old length of 127 fits in 128 bytes, and the new length of 223
     * fits in 256.
     */
    public static final int PORTAL_NAME_ORIGIN_SIZE = 128;

    public static final int PORTAL_NAME_NEW_SIZE = 256;

    /**
     * Length cap for a portal name alias.
     */
    public static final int PORTAL_NAME_ALIAS_MAX_LEN = 32;

    // LUN映射升级时，portal名称格式
    public static final int IS_NEW_INTERFACE = 1;

    // shellmsg中poolType长度
    public static final int POOL_TYPE_LENGTH_JAVA = 32;

    // shellmsg中chap长度
    public static final int CHAP_NAME_SIZE = 128;

    // 磁盘POOL ID最大值
    public static final int MAX_POOL_ID = 127;

    // 单次查询AppObject返回的对象的最大数目
    public static final int MAX_QUERY_NUM = 20000;

    /**
     * Lower and upper limits for a VBS volume size; 268435456 is 2 to the 28th power.
     */
    public static final int VBS_VOLUME_SIZE_LOWER_LIMIT = 64;

    public static final int VBS_VOLUME_SIZE_UPPER_LIMIT = 268435456;

    // 裸设备卷引导块偏移量 0K
    public static final int VBS_LLD_VOLUME_OFFSET_0 = 0;

    // 裸设备卷引导块偏移量 4K
    public static final int VBS_LLD_VOLUME_OFFSET_4K = 4096;

    // 裸设备卷磁盘初始化结束位置 1M
    public static final int VBS_LLD_VOLUME_OFFSET_1M = 1048576;

    // 单页最大返回卷名称数量
    public static final int MAX_QUERY_VOLUME_BATCH_PAGE_SIZE = 65000;

    // ret code success
    public static final int RET_SUCCESS = 0;

    // qoscondition table 字段长度
    public static final int CREATE_TIME_LENTH = 8;

    /**
     * Widths of qoscondition table fields: the pool ID and the QoS parameter key take 4 bytes
     * each, and a parameter value takes 8.
     */
    public static final int POOL_ID_LENTH = 4;

    public static final int QOS_PARA_LENTH = 4;

    public static final int QOS_PARA_VALUE_LENTH = 8;

    // pool信息字段相关长度 字节
    public static final int POOL_TOTAL_CAPACITY_LENTH = 8;

    /**
     * Total, used and allocated capacity are each 8-byte fields, the same width as
     * LONG_BYTE_LENTH.
     */
    public static final int POOL_USED_CAPACITY_LENTH = 8;

    public static final int POOL_ALLOCATE_CAPACITY_LENTH = 8;

    /**
     * Default pool ID 0 lies inside the range 0 to MAX_POOL_ID (127).
     */
    public static final int DEFAULT_POOL_ID = 0;

    // VBS Volume 信息结构体中字段长度, 单位字节
    public static final int VBS_WWN_LENTH = 16;

    /**
     * Volume and parent names take 96 bytes, the same as NAME_MAX_BYTES; size, status and real
     * size are 4-byte fields like INT_BYTE_LENTH.
     */
    public static final int VOLUME_NAME_LENTH = 96;

    public static final int VOLUME_FATHER_NAME_LENTH = 96;

    public static final int VOLUME_SIZE_LENTH = 4;

    public static final int VOLUME_STATUS_LENTH = 4;

    public static final int VOLUME_REAL_SIZE_LENTH = 4;

    /**
     * Snapshot fields mirror the volume fields: 96-byte names and 4-byte numeric fields.
     */
    public static final int SNAP_NAME_LENTH = 96;

    public static final int SNAP_FATHER_NAME_LENTH = 96;

    public static final int SNAP_STATUS_LENTH = 4;

    public static final int SNAP_SIZE_LENTH = 4;

    public static final int SNAP_REAL_SIZE_LENTH = 4;

    public static final int SNAP_DELETE_PRIORITY_LENTH = 4;

    // UDS头部返回包中字段长度
    public static final int RET_CODE_LENTH = 4;

    /**
     * The return count is 2 bytes, the width of SHORT_BYTE_LENTH.
     */
    public static final int RET_NUM_LENTH = 2;

    /**
     * Equals RET_CODE_LENTH 4 plus RET_NUM_LENTH 2, giving 6, but is written as a literal, so it
     * must be changed together with those two.
     */
    public static final int RESPONSE_PREFIX = 6;

    /**
     * Bitmap size and block size are 4-byte fields; the filter key is 48 bytes, the same as
     * QOS_SEARCH_KEY.
     */
    public static final int BITMAP_SIZE_LENGTH = 4;

    public static final int BLOCK_SIZE_LENGTH = 4;

    public static final int FILTER_KEY_LENGTH = 48;

    /**
     * Named literals whose value is the number in the name.
     */
    public static final int NUM0 = 0;

    public static final int NUM1 = 1;

    public static final int NUM2 = 2;

    public static final int NUM3 = 3;

    public static final int NUM4 = 4;

    public static final int NUM5 = 5;

    public static final int NUM7 = 7;

    public static final int NUM8 = 8;

    public static final int NUM9 = 9;

    public static final int NUM10 = 10;

    public static final int NUM14 = 14;

    public static final int NUM15 = 15;

    public static final int NUM16 = 16;

    public static final int NUM32 = 32;

    public static final int NUM48 = 48;

    public static final int NUM60 = 60;

    public static final int NUM64 = 64;

    public static final int NUM128 = 128;

    public static final int NUM256 = 256;

    public static final int NUM512 = 512;

    public static final int NUM50000 = 50000;

    public static final int NUM255 = 255;

    /**
     * Cap of 64 on the count used when creating a consistent snapshot.
     */
    public static final int MAX_SIZE_FOR_CREATE_CONSISTENT_SNAPSHOT = 64;

    /**
     * Fixed part of a QoS record in bytes; each QOS_ENTIRE_LENGTH_* value adds QOS_PARA_INFO_LENTH
     * (40) for every parameter key.
     */
    public static final int QOS_INFO_LENTH = 76;

    /**
     * QoS search key is 48 bytes and search value 128 bytes.
     */
    public static final int QOS_SEARCH_KEY = 48;

    public static final int QOS_SEARCH_VALUE = 128;

    public static final int QOS_POOL_INFO_LENGTH = 68;

    public static final int QOS_PARA_INFO_LENTH = 40;

    public static final int VOLUME_INFO_LENTH = 232;

    public static final int WWN_LENGTH = 36;

    public static final int RET_DESC_LENGTH = 128;

    public static final int VOLUME_DETAIL_INFO_LENGTH = 332;

    /**
     * The IPv4 and IPv6 attach records differ by 48 bytes (148 against 196).
     */
    public static final int VOLUME_ATTACH_INFO_LENGTH_V4 = 148;

    public static final int VOLUME_ATTACH_INFO_LENGTH_V6 = 196;

    public static final int QUERY_TEST_ALL_POOL_INFO_LENGTH = 134;

    public static final int SNAP_INFO_LENTH = 236;

    public static final int POOL_INFO_LENTH = 44;

    public static final int NORVAVEL_BACKUP_INFO_LENGTH = 20;

    public static final int NORVAVEL_BITMAP_VOLUME_INFO_LENGTH = 324;

    public static final String WWN_ALL_ZERO = "00000000000000000000000000000000";

    // SSL configuration item names
    public static final String SSL_USE_SSL = "ssl.useSSL";

    public static final String SSL_PROTOCOL = "ssl.protocol";

    public static final String SSL_SESSION_TIMEOUT = "ssl.session.tomeout";

    public static final String SSL_SESSION_CACHE_SIZE = "ssl.session.cache.size";

    /**
     * The self key store and the trust key store each have path, type, format and password items;
     * the self side also has a certificate password item.
     */
    public static final String SSL_SELF_KS_PATH = "ssl.self.ks.path";

    public static final String SSL_SELF_KS_TYPE = "ssl.self.ks.type";

    public static final String SSL_SELF_KS_FORMAT = "ssl.self.ks.format";

    public static final String SSL_SELF_KS_PASSWD = "ssl.self.ks.passwd";

    public static final String SSL_SELF_CERT_PASSED = "ssl.self.cert.passwd";

    public static final String SSL_TRUST_KS_PATH = "ssl.trust.ks.path";

    public static final String SSL_TRUST_KS_TYPE = "ssl.trust.ks.type";

    public static final String SSL_TRUST_KS_PASSWD = "ssl.trust.ks.passwd";

    public static final String SSL_TRUST_KS_FORMAT = "ssl.trust.ks.format";

    /**
     * Separate port items for SSL and non-SSL agent connections.
     */
    public static final String SSL_AGENT_PORT = "ssl.agent.port";

    public static final String NORMAL_AGENT_PORT = "normal.agent.port";

    public static final int MIGRATE_COLD_FLAG = 0;

    public static final int BASE = 1000000;

    /**
     * Full QoS key list with 17 entries; its size feeds QOS_ENTIRE_LENGTH_ALL. Arrays.asList
     * returns a fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> QOS_VALID_PARAM =
            Arrays.asList("maxIOPS", "maxMBPS", "burstIOPS", "creditIOPS", "IOPSPerGB",
                    "minBaselineIOPS", "readLimitIOPS", "readLimitMBPS", "writeLimitIOPS", "writeLimitMBPS",
                    "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS", "policyType",
                    "burstMBPS", "creditMBPS", "qosId");

    /**
     * The same keys minus policyType, qosId, burstMBPS and creditMBPS, leaving 13 entries.
     */
    public static final List<String> QOS_VALID_PARAM_WITHOUT_POLICYTYPE =
            Arrays.asList("maxIOPS", "maxMBPS", "burstIOPS", "creditIOPS", "IOPSPerGB",
                    "minBaselineIOPS", "readLimitIOPS", "readLimitMBPS", "writeLimitIOPS", "writeLimitMBPS",
                    "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS");

    /**
     * Five schedule keys, added to the key count in every QOS_ENTIRE_LENGTH_* value.
     */
    public static final List<String> QOS_SCHEDULE_PARAM =
            Arrays.asList("scheduleType", "dayOfWeek", "startDate", "startTime", "durationTime");

    /**
     * Same text as the first entry of QOS_SCHEDULE_PARAM.
     */
    public static final String QOS_PARA_KEY_SCHEDULE_TYPE = "scheduleType";

    /**
     * 14 keys, mixing read and write limits with capacity keys; its size feeds
     * QOS_ENTIRE_LENGTH_U2.
     */
    public static final List<String> QOS_VALID_PARAM_U2 = Collections.unmodifiableList(
            Arrays.asList("burstIOPS", "creditIOPS", "readLimitIOPS", "readLimitMBPS",
                    "writeLimitIOPS", "writeLimitMBPS", "maxIOPS", "maxMBPS", "IOPSPerGB", "minBaselineIOPS",
                    "qosId", "policyType", "burstMBPS", "creditMBPS"));

    /**
     * 12 keys for create; unlike the query list below it has no policyType.
     */
    public static final List<String> QOS_PARA_KEY_BY_CAP_FOR_CREATE =
            Collections.unmodifiableList(Arrays.asList("maxIOPS", "maxMBPS", "burstIOPS", "creditIOPS",
                    "IOPSPerGB", "minBaselineIOPS", "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS", "qosId",
                    "burstMBPS", "creditMBPS"));

    /**
     * 13 keys: the create list plus policyType.
     */
    public static final List<String> QOS_PARA_KEY_BY_CAP_FOR_QUERY =
            Collections.unmodifiableList(Arrays.asList("maxIOPS", "maxMBPS", "burstIOPS", "creditIOPS",
                    "IOPSPerGB", "minBaselineIOPS", "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS", "qosId",
                    "policyType", "burstMBPS", "creditMBPS"));

    /**
     * 9 keys, without qosId, policyType, burstMBPS or creditMBPS.
     */
    public static final List<String> QOS_PARA_KEY_BY_CAP_FOR_QUERY_WITHOU_POLICYTYPE =
            Collections.unmodifiableList(Arrays.asList("burstIOPS", "creditIOPS",
                    "maxIOPS", "maxMBPS", "IOPSPerGB", "minBaselineIOPS", "MBPSPerTB", "burstMBPSPerTB",
                    "minBaselineMBPS"));

    /**
     * Only the four read and write limit keys.
     */
    public static final List<String> QOS_PARA_KEY_CUSTOM = Collections
            .unmodifiableList(Arrays.asList("readLimitIOPS", "readLimitMBPS", "writeLimitIOPS", "writeLimitMBPS"));

    /**
     * 6 keys: the custom limits plus qosId and policyType.
     */
    public static final List<String> QOS_PARA_KEY_CUSTOM_FOR_QUERY =
            Collections.unmodifiableList(Arrays.asList("readLimitIOPS", "readLimitMBPS", "writeLimitIOPS",
                    "writeLimitMBPS", "qosId", "policyType"));

    /**
     * 4 keys, the same contents as QOS_PARA_KEY_CUSTOM.
     */
    public static final List<String> QOS_PARA_KEY_CUSTOM_FOR_QUERY_WITHOUT_POLICYTYPE =
            Collections.unmodifiableList(Arrays.asList("readLimitIOPS", "readLimitMBPS",
                    "writeLimitIOPS", "writeLimitMBPS"));

    /**
     * 76 + 40 * (13 + 5) = 796. These sums are not compile-time constants, so they are computed
     * when the class initializes.
     */
    public static final int QOS_ENTIRE_LENGTH_BY_CAP = QOS_INFO_LENTH
            + (QOS_PARA_INFO_LENTH * (QOS_PARA_KEY_BY_CAP_FOR_QUERY.size() + QOS_SCHEDULE_PARAM
            .size()));

    /**
     * 76 + 40 * (9 + 5) = 636.
     */
    public static final int QOS_ENTIRE_LENGTH_BY_CAP_WITHOUT_POLICYTYPE = QOS_INFO_LENTH
            + (QOS_PARA_INFO_LENTH * (QOS_PARA_KEY_BY_CAP_FOR_QUERY_WITHOU_POLICYTYPE.size()
            + QOS_SCHEDULE_PARAM
            .size()));

    /**
     * 76 + 40 * (6 + 5) = 516.
     */
    public static final int QOS_ENTIRE_LENGTH_CUSTOM = QOS_INFO_LENTH
            + (QOS_PARA_INFO_LENTH * (QOS_PARA_KEY_CUSTOM_FOR_QUERY.size() + QOS_SCHEDULE_PARAM
            .size()));

    /**
     * 76 + 40 * (4 + 5) = 436.
     */
    public static final int QOS_ENTIRE_LENGTH_CUSTOM_WITHOUT_POLICYTYPE = QOS_INFO_LENTH
            + (QOS_PARA_INFO_LENTH * (QOS_PARA_KEY_CUSTOM_FOR_QUERY_WITHOUT_POLICYTYPE.size()
            + QOS_SCHEDULE_PARAM
            .size()));

    /**
     * 76 + 40 * (14 + 5) = 836.
     */
    public static final int QOS_ENTIRE_LENGTH_U2 =
            QOS_INFO_LENTH + QOS_PARA_INFO_LENTH * (QOS_VALID_PARAM_U2.size() + QOS_SCHEDULE_PARAM
                    .size());

    /**
     * 76 + 40 * (17 + 5) = 956.
     */
    public static final int QOS_ENTIRE_LENGTH_ALL =
            QOS_INFO_LENTH + QOS_PARA_INFO_LENTH * (QOS_VALID_PARAM.size() + QOS_SCHEDULE_PARAM
                    .size());

    /**
     * 76 + 40 * (13 + 5) = 796, the same as QOS_ENTIRE_LENGTH_BY_CAP, because both lists have 13
     * keys.
     */
    public static final int QOS_ENTIRE_LENGTH_ALL_WITHOUT_POLICYTYPE =
            QOS_INFO_LENTH + QOS_PARA_INFO_LENTH * (QOS_VALID_PARAM_WITHOUT_POLICYTYPE.size()
                    + QOS_SCHEDULE_PARAM
                    .size());

    /**
     * QoS type codes run from 0 to 3.
     */
    public static final int QOS_TYPE_BY_CUSTOM = 0;

    public static final int QOS_TYPE_BY_CAP = 1;

    public static final int QOS_TYPE_BY_NULL = 2;

    public static final int QOS_TYPE_BY_U2 = 3;

    /**
     * Accepts 1 to 95 characters from letters, digits, underscore, hyphen and dot; \w already
     * covers the underscore.
     */
    public static final String NAME_RULE = "^[\\w\\-_.]{1,95}$";

    /**
     * Node status codes are not contiguous: 1, 2, 3, 10 and 13.
     */
    public static final int VBS_NODE_STATUS_PRE_DEL = 10;

    public static final int VBS_NODE_STATUS_MARK_DEL = 1;

    public static final int VBS_NODE_STATUS_DELETING = 2;

    public static final int VBS_NODE_STATUS_DATA_DELETED = 3;

    public static final int VBS_NODE_STATUS_DST_MIGRATING = 13;

    /**
     * Both prefixes contain a character that NAME_RULE rejects (* or +), so a prefixed name fails
     * that pattern.
     */
    public static final String DEL_VOL_PREFIX = "del_**_";

    public static final String MIG_DST_VOL_PREFIX = "mig_dst_++_";

    // 最大卷个数
    public static final int MAX_VOL_NUM = 512;

    // 卷加密
    public static final int VBS_VOLUME_NO_ENCRYPTED = 0;

    // 卷加密
    public static final int VBS_VOLUME_ENCRYPTED = 1;

    // 卷加密
    public static final int VBS_VOLUME_ENCRYPTED_256 = 2;

    // 卷加密
    public static final int VBS_VOLUME_SM4 = 3;

    public static final int CMK_ID_LENGTH = 37;

    public static final int AUTH_CREDENTIALS_LENGTH = 16385;

    public static final int IMAGEID_MAX_LENTH = 549;

    public static final int IMAGEID_REALLY_MAX_LENTH = 547;

    public static final int DATA_SRC_URL_MAX_LENTH = 4128;

    /**
     * HTTP status 200, the standard OK code.
     */
    public static final int HTTP_SUCCESSFUL_RETCODE = 200;

    /**
     * Status codes 0, 1, 5, 6 and 10.
     */
    public static final int NORVAVEL_VOLUME_CREATE_SUCCESS_STATUS = 0;

    public static final int NORVAVEL_MAR_DEL_STATUS = 1;

    public static final int NORVAVEL_DST_DUPLICATE_SNAPSHOT_STATUS = 5;

    public static final int NORVAVEL_DST_DUPLICATE_VOLUME_STATUS = 6;

    public static final int NORVAVEL_VOLUME_DELETING_STATUS = 10;

    public static final String NORVAVEL_CLUSTER_VERSION = "3.31";

    public static final String TEMP_MASTER_VOLUME_NAME = "temp-";

    public static final String SUFFIX_DUPLICATE_VOLUME = "-old";

    public static final String CREATE_VOLUME_FROM_VOLUME_FLAG = "create_volume_from_volume";

    public static final String SRC_SNAPSHOT_ID = "src_snapshot_id";

    public static final String MASTER_SNAPSHOT_FLAG = "is_master_snapshot";

    public static final String MASTER_VOLUME_FLAG = "is_master_volume";

    /**
     * At 1000 volumes per page, MAX_VOLUME_NUMBER_IN_ONE_POOL (640000) takes 640 pages.
     */
    public static final int  QUERY_VOLUME_ONE_PAGE_SIZE = 1000;

    public static final int MAX_VOLUME_NUMBER_IN_ONE_POOL = 640000;
    
    public static final int MAX_VOLUME_OF_SNAPSHOT = 2048;

    /**
     * Multiplier from GB to MB; for example, 10 GB gives 10240 MB.
     */
    public static final int MB_FOR_PER_GB = 1024;

    // CM服务器地址IP长度
    public static final int CM_SERVER_ADDR_IP_LENTH = 640;

    public static final String PYTHON_SCRIPT_DECRYPT = "norvavel_python_script.sh";

    public static final String NORVAVEL_API_LIB_DIR = "/norvavel_api/lib";

    /**
     * jna.library.path is the system property that JNA searches for native libraries.
     */
    public static final String JNA_LIB_PATH = "jna.library.path";

    /**
     * Defaults are held as strings, the same form as the configuration values they stand for.
     */
    public static final String SSL_SESSION_TIMEOUT_DEFAULT = "60";

    public static final String SSL_SESSION_CACHE_SIZE_DEFAULT = "20480";

    public static final String NORVAVEL_API_FILE =
            "/opt/omm/oms/workspace/webapps/norvavel/WEB-INF/norvavel-api.properties";

    public static final int DA_QUERY_ENCRYPT_LIST = 0;

    // 默认消息长度
    public static final int COMMON_MESSAGE_LENGTH = 8192;
}
