package com.norvavel.stubs.agent;

/**
 * Stand-in for the cluster agent: one received command. A handler reads {@link #in} (after the float IP
 * unless the command was registered as raw) and appends its reply to {@link #out}; the agent puts the
 * return code in front of it as the body's first i32 unless {@link #codeInBody} is cleared.
 */
public final class Call {
    public final int code;
    public final In in;
    /** This node: the local address the connection arrived on. */
    public final String node;
    public final Out out = new Out();
    /** The return code sent as header and result; a handler sets it for an answer with a body and a code. */
    public int status;
    /** False for a reply body that is only {@link #out}, without the leading return code (TLV replies). */
    public boolean codeInBody = true;

    Call(int code, byte[] body, String node) {
        this.code = code;
        this.in = new In(body);
        this.node = node;
    }
}
