package com.norvavel.stubs.agent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the cluster agent: builds a reply body. Numbers are little-endian unless a caller
 * switches the order (the QoS list records are big-endian).
 */
public final class Out {
    private ByteBuffer buf = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);

    public Out order(ByteOrder order) {
        buf.order(order);
        return this;
    }

    public Out i16(int v) {
        room(2).putShort((short) v);
        return this;
    }

    public Out i32(int v) {
        room(4).putInt(v);
        return this;
    }

    public Out i64(long v) {
        room(8).putLong(v);
        return this;
    }

    /** UTF-8 text cut to n bytes and zero-filled to n bytes. */
    public Out str(String s, int n) {
        return bytes(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8), n);
    }

    /** Data cut or zero-filled to n bytes. */
    public Out bytes(byte[] data, int n) {
        room(n).put(Arrays.copyOf(data, n));
        return this;
    }

    public Out zeros(int n) {
        return bytes(new byte[0], n);
    }

    public int size() {
        return buf.position();
    }

    byte[] toArray() {
        return Arrays.copyOf(buf.array(), buf.position());
    }

    private ByteBuffer room(int n) {
        if (buf.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buf.capacity() * 2, buf.position() + n))
                    .order(buf.order());
            buf.flip();
            bigger.put(buf);
            buf = bigger;
        }
        return buf;
    }
}
