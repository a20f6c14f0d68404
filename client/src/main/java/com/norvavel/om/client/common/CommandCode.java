/*
 * Holds named int codes for operations on volumes, snapshots, bitmap volumes, pools, QoS, hosts,
 * host groups and iSCSI ports and users, and has no behavior of its own. Each one is a public
 * static final int set from a literal, so Java treats it as a compile-time constant and copies its
 * value into every class that reads it. After a value changes, those classes must be recompiled to
 * pick it up. No two constants here share a value, so each value maps back to exactly one name.
 */
package com.norvavel.om.client.common;

public class CommandCode {
    public static final int AGENT_QUERY_VERSION = 0x9;

    /**
     * Every code in this group is odd, and most sit two apart (0x51, 0x53, 0x55). Order in the
     * file does not follow value: CHANGE_RW_PROTECT_CMD is 0xf77 while its neighbours lie between
     * 0x51 and 0x79, and 0x59, 0x5b and 0x6f are not used at all.
     */
    public static final int CREATE_VOLUME_CMD_COMPATIBLE = 0x51;
    public static final int DELETE_VOLUME_CMD_COMPATIBLE = 0x53;
    public static final int QUERY_SINGLE_VOLUME_CMD_COMPATIBLE = 0x55;
    public static final int QUERY_MULTI_VOLUME_CMD = 0x57;
    public static final int CHANGE_RW_PROTECT_CMD = 0xf77;
    public static final int CREATE_SNAP_CMD_COMPATIBLE = 0x5d;
    public static final int DELETE_SNAP_CMD_COMPATIBLE = 0x5f;
    public static final int QUERY_SINGLE_SNAP_CMD = 0x61;
    public static final int QUERY_MULTI_SNAP_CMD = 0x63;
    public static final int CREATE_DUP_SNAP_CMD = 0x65;
    public static final int CREATE_VOLUME_FROM_SNAP_CMD = 0x67;
    public static final int QUERY_SNAPS_OF_VOLUME_CMD = 0x69;
    public static final int QUERY_VOLUMES_OF_SNAP_CMD = 0x6b;
    public static final int QUERY_SINGLE_POOL_CMD = 0x6d;
    public static final int CREATE_FULL_VOLUME_CMD = 0x71;
    public static final int CREATE_BITMAP_VOLUME_CMD = 0x73;
    public static final int QUERY_SPECIFIED_BITMAP_VOLUME = 0x75;
    public static final int QUERY_ALL_BITMAP_VOLUME = 0x77;
    public static final int UPDATE_VOLUME = 0x79;
    /**
     * QUERY_ATTACH_INFO, at 0xab, is declared with the attach codes but lies well above them in
     * value. DETACH_VOLUME_BY_IP at 0x8c follows 0x8b directly, breaking the two-step spacing.
     */
    public static final int QUERY_ATTACH_INFO = 0xab;
    public static final int ATTACH_VOLUME = 0x89;
    public static final int DETACH_VOLUME = 0x8b;
    public static final int DETACH_VOLUME_BY_IP = 0x8c;
    public static final int TEST_POOL_STATUS = 0xb3;
    public static final int BATCH_ATTACH_VOLUME = 0xf53;
    public static final int DUPLICATE_VOLUME_CMD = 0x551;
    public static final int MIGRATE_VOLUME_COLD_CMD = 0x552;
    public static final int QUERY_POOL_TYPE_CMD = 0x553;
    public static final int GET_NORVAVEL_IDENTIFIER = 0x555;
    public static final int GET_NORVAVEL_CLUSTER_VERSION = 0x556;
    public static final int QUERY_VOLUME_BATCH = 0x570;
    public static final int QUERY_SNAPSHOT_BATCH = 0x573;
    public static final int QUERY_BITMAP_BATCH = 0x576;
    public static final int QUERY_SNAP_OF_VOLUME_BATCH = 0x577;
    public static final int ACTIVE_SNAPSHOTS = 0x57c;
    public static final int ROLLBACK_SNAPSHOT = 0x604;
    public static final int CREATE_LLD_VOLUME = 0x605;
    public static final int QUERY_LLD_USING_IMAGE = 0x606;
    /**
     * The QoS codes form one unbroken run from 0x670 through 0x67d, which is 14 values. Their
     * policy-type variants further down use a separate run, 0xC13 to 0xC17.
     */
    public static final int CREATE_QOS_CMD = 0x670;
    public static final int DELETE_QOS_CMD = 0x671;
    public static final int SET_QOS_CMD = 0x672;
    public static final int QUERY_ALL_QOS_CMD = 0x673;
    public static final int ASSOCIATE_QOS_POOL = 0x674;
    public static final int DISASSOCIATE_QOS_POOL = 0x675;
    public static final int ASSOCIATE_QOS_VOLUME = 0x676;
    public static final int DISASSOCIATE_QOS_VOLUME = 0x677;
    public static final int QUERY_POOL_QOS_CMD = 0x678;
    public static final int QUERY_VOLUME_QOS_CMD = 0x679;
    public static final int QUERY_ASSOCIATED_VOLUME_WITH_QOS_CMD = 0x67a;
    public static final int QUERY_ASSOCIATED_POOL_WITH_QOS_CMD = 0x67b;
    public static final int QUERY_DISASSOCIATED_VOLUME_WITH_QOS_CMD = 0x67c;
    public static final int QUERY_DISASSOCIATED_POOL_WITH_QOS_CMD = 0x67d;

    public static final int CREATE_ENCRYPTED_VOLUME = 0xb1;

    public static final int QUERY_VOLUME_WWN_BY_VOLNAME = 0x10f;

    public static final int CREATE_ISCSI_PORT_CMD = 0x370;
    public static final int DELETE_ISCSI_PORT_CMD = 0x371;
    public static final int CREATE_HOST_CMD = 0x380;
    public static final int DELETE_HOST_CMD = 0x381;
    public static final int ADD_PORT_TO_HOST = 0x384;
    /**
     * Each _EXP code is its base code plus 0xb000: 0x384 + 0xb000 = 0xb384, and 0x385 + 0xb000 =
     * 0xb385.
     */
    public static final int ADD_PORT_TO_HOST_EXP = 0xb384;
    public static final int DEL_PORT_FROM_HOST = 0x385;
    public static final int DEL_PORT_FROM_HOST_EXP = 0xb385;
    public static final int ADD_LUN_TO_HOST = 0x390;
    public static final int DEL_LUN_FROM_HOST = 0x392;
    public static final int CREATE_HOST_GROUP_CMD = 0x3a0;
    public static final int DELETE_HOST_GROUP_CMD = 0x3a1;
    public static final int ADD_HOST_TO_HOST_GROUP = 0x3a3;
    public static final int DELETE_HOST_FROM_HOST_GROUP = 0x3a4;
    public static final int QUERY_LUN_FROM_HOST_GROUP = 0x3a6;
    public static final int ADD_LUN_TO_HOST_GROUP = 0x3a7;
    public static final int DELETE_LUN_FROM_HOST_GROUP = 0x3a8;
    /**
     * Its value, 0x393, sits just after DEL_LUN_FROM_HOST (0x392), even though it is declared
     * after the host-group codes in the 0x3a0 range.
     */
    public static final int QUERY_HOST_ALL_LUN = 0x393;

    public static final int QUERY_ISCSI_IQN_AND_PORTAL_INFO = 0x835;

    public static final int CFG_MSG_HANDLE_CMD = 0x700;

    public static final int SYSTEM_EDS_POWEROFF_CMD = 0x702;

    public static final int CREATE_VOLUME_CMD = 0x710;
    public static final int CREATE_SNAP_CMD = 0x714;
    public static final int DELETE_SNAP_CMD = 0x716;
    public static final int CFG_VBS_CUSTOM_CMD = 0x725;

    /**
     * Each of these two repeats an earlier code plus 0x700: 0x79 + 0x700 = 0x779 for
     * UPDATE_VOLUME, and 0x67 + 0x700 = 0x767 for CREATE_VOLUME_FROM_SNAP_CMD.
     */
    public static final int UPDATE_VOLUME_CFG = 0x779;
    public static final int CREATE_VOLUME_FROM_SNAP_CMD_CFG = 0x767;

    public static final int ADD_ISCSI_USER_CMD = 0x10a;
    public static final int DEL_ISCSI_USER_CMD = 0x10c;
    /**
     * The port CHAP codes 0x375 to 0x377 fall between the iSCSI port codes (0x370, 0x371) and
     * CREATE_HOST_CMD (0x380). The user codes 0x10a and 0x10c sit near QUERY_VOLUME_WWN_BY_VOLNAME
     * at 0x10f.
     */
    public static final int ISCSI_ADD_USER_TO_PORT_CMD = 0x376;
    public static final int ISCSI_DELETE_CHAP_FROM_PORT_CMD = 0x377;
    public static final int DA_TYPE_ISCSI_MODIFY_PORT_CHAP = 0x375;
    public static final int QUERY_VBS_ENCRYPT_FLAG = 0xb34;

    /**
     * 0xC12 sits just below the policy-type run that follows. An uppercase C gives the same value
     * as the lowercase hex digits used elsewhere.
     */
    public static final int DA_TYPE_VBS_COMMON = 0xC12;

    public static final int CREATE_QOS_WITH_POLICY_TYPE_CMD = 0xC13;
    public static final int SET_QOS_WITH_POLICY_TYPE_CMD = 0xC14;
    public static final int QUERY_ALL_QOS_WITH_POLICY_TYPE_CMD = 0xC15;
    public static final int QUERY_POOL_QOS_WITH_POLICY_TYPE_CMD = 0xC16;
    public static final int QUERY_DISASSOCIATED_POOL_WITH_QOS_AND_POLICYTYPE_CMD = 0xC17;
}
