package com.norvavel.stubs.agent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the cluster agent: reads a request body field by field. Reading past the end throws
 * BufferUnderflowException, which the agent answers as a malformed request.
 */
public final class In {
    private final ByteBuffer buf;

    In(byte[] body) {
        this.buf = ByteBuffer.wrap(body);
    }

    /** A fixed n-byte text field: the text up to the first NUL. */
    public String str(int n) {
        byte[] b = bytes(n);
        int end = 0;
        while (end < n && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.UTF_8);
    }

    public byte[] bytes(int n) {
        if (n < 0 || n > buf.remaining()) {
            throw new AgentError(AgentError.MALFORMED);
        }
        byte[] b = new byte[n];
        buf.get(b);
        return b;
    }

    public In skip(int n) {
        bytes(n);
        return this;
    }

    public int u8() {
        return buf.get() & 0xff;
    }

    public short i16be() {
        return buf.order(ByteOrder.BIG_ENDIAN).getShort();
    }

    public short i16le() {
        return buf.order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public int i32be() {
        return buf.order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public int i32le() {
        return buf.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public long i64le() {
        return buf.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public int remaining() {
        return buf.remaining();
    }

    /** Called after the last field: a request longer than its layout is malformed too. */
    public void end() {
        if (buf.hasRemaining()) {
            throw new AgentError(AgentError.MALFORMED);
        }
    }
}
