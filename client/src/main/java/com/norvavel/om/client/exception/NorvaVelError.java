/*
 * Groups integer status codes as named constants in a class that cannot be instantiated. It has no
 * behavior, so callers can only compare received codes against these values. Codes cluster by
 * leading digits (5101xxxx, 5015xxxx, 605030xx and others), and every value in the class is
 * distinct.
 */
package com.norvavel.om.client.exception;

/**
 * Every field is a static final int with a constant initializer, so Java inlines the value into
 * calling classes at compile time. Changing a number therefore requires recompiling those callers
 * too.
 */
public final class NorvaVelError {

    // VBS
    public static final int INVALID_PARAMETER = 51010010;
    /**
     * The 5101001x block is not declared in numeric order (16 comes before 13), so scan the whole
     * class before choosing a new value.
     */
    public static final int UNSUPPORTED_COMMAND = 51010016;
    public static final int NO_VOLUME_EXIST = 51010013;
    public static final int NO_SNAPSHOT_EXIST = 51010014;
    public static final int NO_POOL_EXIST = 51010015;


    // 请求不通,等待应无响应
    public static final int NO_RESPONSE_ERROR = 50000013;

    // agent
    public static final int AGENT_ERR_NO_AVALIABLE_VBS = 50560010;
    public static final int AGENT_ERR_CMD_NOT_SUPPORT = 50500001;
    public static final int AGENT_CONNECT_ERROR = 50500009;


    public static final int NORVAVEL_API_SSL_CTX_ERROR = 33759762;

    // SOCKET连接超时
    public static final int SOCKET_CONNECT_TIMEOUT = 51010018;
    // SOCKET接收超时
    public static final int SOCKET_READ_TIMEOUT = 51010019;
    // OM没有可用VBS
    public static final int DSW_VBS_UNKNOW_MAJOR_VBS = 50150004;
    // VBS报告内部未知错误
    public static final int DSW_VBS_INTERNAL_UNKOWN_ERROR = 50155007;

    // MSG error
    public static final int MAKE_MSG_ERROR = 51010002;
    public static final int INTERNAL_ERROR = 51010001;
    public static final int PARSE_MSG_ERROR = 51010003;
    public static final int NO_SUCH_ATTRIBUTE_ERROR = 51010004;
    public static final int NO_SUCH_TYPE_ERROR = 51010005;
    public static final int NAME_INVALID_ERROR = 51010006;
    public static final int IP_INVALID_ERROR = 51010007;
    public static final int MSG_FROM_AGENT_INCORRECT = 51010009;
    public static final int HOST_UNREACHABLE = 51010011;
    public static final int COMMUNICATE_AGENT_ERROR = 51010012;
    public static final int NORVAVEL_ERROR = 50000001;

    public static final int UNKNOWN_FAILURE = 51011000;

    public static final int NO_BITMAP_VOLUME_EXIST = 33760011;
    public static final int DSW_VBS_VOLUME_NOT_ATTACH = 50151601;
    public static final int DSW_VBS_VOLUME_HAS_ATTACHED = 50151401;
    public static final int DSW_VBS_CMD_NOT_SUPPORTED = 50150002;

    public static final int LLD_VOL_IMAGE_META_NOT_EXIST = 50151043;
    public static final int DSW_VBS_HANDLE_REQ_TIMEOUT = 50150017;


    public static final int DSW_ERROR_VBS_QUERY_VOLUME_BATCH_EXCEED_MAX = 50150025;


    //SDSKernel
    public static final int INVALID_ENCRYPTFLAG = 51011011;
    public static final int INVALID_ENCRYPTAGRIHM = 51011012;
    /**
     * This is one of four separate not-supported codes, alongside UNSUPPORTED_COMMAND,
     * AGENT_ERR_CMD_NOT_SUPPORT and DSW_VBS_CMD_NOT_SUPPORTED. A check for unsupported commands
     * must test the code its source actually returns.
     */
    public static final int VBS_IS_NOT_SUPPORT_COMMAND = 33623327;


    /**
     * The 605030xx block is also declared out of order: it starts at 60503004, though 60503000 is
     * the lowest value.
     */
    public static final int DSW_EVS_CREATE_VOLUME_FAIL = 60503004;
    public static final int DSW_EVS_HTTP_STASTUS_CODE_ERROR = 60503005;
    public static final int DSW_EVS_API_COMMON_ERROR = 60503000;
    public static final int DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE = 60503001;
    public static final int DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST = 60503002;
    public static final int DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL = 60503007;
    public static final int DSW_EVS_INIT_AUTHORIZE_INFO_FAIL = 60503009;
    public static final int DSW_EVS_GET_OS_CLIENT_FAIL = 60503010;
    public static final int DSW_EVS_GET_VOLUME_LIST_FAIL = 60503011;
    public static final int DSW_EVS_SNAPSHOT_NOT_BELONG_TO_VOLUME = 60503012;

    /**
     * The constructor is private and empty, so no instance is created outside the class, and a
     * subclass could not call it even if the class were not final.
     */
    private NorvaVelError() {
    }

}
