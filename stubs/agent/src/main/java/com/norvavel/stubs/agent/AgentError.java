package com.norvavel.stubs.agent;

/**
 * Stand-in for the cluster agent: a command failed with a return code. The agent answers it as
 * header = result = code and a body holding only that code.
 */
public final class AgentError extends RuntimeException {
    /** Unknown command code (AGENT_ERR_CMD_NOT_SUPPORT). */
    public static final int CMD_NOT_SUPPORT = 50500001;

    /** The request body does not match the command's layout (MAKE_MSG_ERROR). */
    public static final int MALFORMED = 51010002;

    /** Bad value, a name already in use, or a host, group, port, CHAP user or QoS that does not exist. */
    public static final int INVALID_PARAMETER = 51010010;

    public static final int NO_VOLUME = 51010013;

    public static final int NO_SNAPSHOT = 51010014;

    public static final int NO_POOL = 51010015;

    public static final int NO_BITMAP_VOLUME = 33760011;

    public static final int VOLUME_ATTACHED = 50151401;

    public static final int VOLUME_NOT_ATTACHED = 50151601;

    public static final int IMAGE_NOT_EXIST = 50151043;

    /** The answer the older agents give to the newer QoS and host-port commands. */
    public static final int INVALID_OPERATE = 500001;

    private static final long serialVersionUID = 1L;

    private final int code;

    public AgentError(int code) {
        super("agent return code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
