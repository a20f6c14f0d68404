package com.norvavel.stubs.agent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the cluster agent: the service commands of command 1829 (0x725), answered from the
 * cluster state. Request body (no float IP): {@code i64le opcode · i16le n · n bytes of items}; an item is
 * {@code u16le T = id<<4 | type · i16le L · V}. The reply body is TLV records from offset 0, each
 * {@code i64le opcode · i16le len · items}, without a leading code; a failed command has an empty body.
 * Opcodes: 0x1001 queryVolume, 0x1002 queryPools, 0x1003 setWriteProtect; any other is 50500001.
 */
final class ServiceCmdCommands {
    /** Type codes shared with the client's ValueType. */
    private static final int ENUM = 1;
    private static final int STRING = 2;
    private static final int ARRAY = 3;
    private static final int BOOL = 5;
    private static final int INTEGER = 7;
    private static final int UINT32 = 10;
    private static final int UINT64 = 11;

    private final ClusterState state;

    ServiceCmdCommands(ClusterState state) {
        this.state = state;
    }

    void handle(Call call) {
        call.codeInBody = false;
        long opcode = call.in.i64le();
        Map<Integer, Object> items = items(call.in.bytes(call.in.i16le()));
        call.in.end();
        if (opcode == 0x1001) {
            queryVolume(call.out, opcode, items);
        } else if (opcode == 0x1002) {
            queryPools(call.out, opcode, items);
        } else if (opcode == 0x1003) {
            setWriteProtect(call.out, opcode, items);
        } else {
            throw new AgentError(AgentError.CMD_NOT_SUPPORT);
        }
    }

    /** Request 1 volName -> 1 volName, 2 poolId, 3 size, 4 status, 5 writeProtect, 6 thin, 7 createTime, 8 wwn. */
    private void queryVolume(Out reply, long opcode, Map<Integer, Object> items) {
        ClusterState.Volume vol = state.volume(text(items.get(1)));
        new Record().str(1, vol.name).i32(2, INTEGER, vol.poolId).i32(3, UINT32, vol.size).i32(4, ENUM, vol.status)
                .i32(5, ENUM, vol.writeProtect).i32(6, BOOL, vol.thinFlag).i64(7, vol.createTime)
                .str(8, HexFormat.of().withUpperCase().formatHex(vol.wwn)).writeTo(reply, opcode);
    }

    /** Request optional 1 poolId (-1 or none = all) -> per pool 1 poolId, 2 poolType, 3 total, 4 used capacity. */
    private void queryPools(Out reply, long opcode, Map<Integer, Object> items) {
        Object poolId = items.getOrDefault(1, -1);
        if (!(poolId instanceof Integer)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        Predicate<Integer> keep = state.poolFilter((Integer) poolId);
        state.pools.values().stream().filter(pool -> keep.test(pool.id))
                .forEach(pool -> new Record().i32(1, INTEGER, pool.id).str(2, pool.type).i64(3, pool.totalCapacity)
                        .i64(4, state.usedCapacity(pool.id)).writeTo(reply, opcode));
    }

    /** Request 1 volName, 2 writeProtect (1 rw, 2 ro) -> 1 volName, 2 writeProtect. */
    private void setWriteProtect(Out reply, long opcode, Map<Integer, Object> items) {
        ClusterState.Volume vol = state.volume(text(items.get(1)));
        Object writeProtect = items.get(2);
        if (!Integer.valueOf(1).equals(writeProtect) && !Integer.valueOf(2).equals(writeProtect)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        vol.writeProtect = (Integer) writeProtect;
        new Record().str(1, vol.name).i32(2, ENUM, vol.writeProtect).writeTo(reply, opcode);
    }

    private static String text(Object value) {
        if (!(value instanceof String)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        return (String) value;
    }

    /** Request items by id: text up to the NUL for STRING/ARRAY, else a number of L = 2, 4 or 8 bytes. */
    private static Map<Integer, Object> items(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, Object> items = new HashMap<>();
        while (buf.hasRemaining()) {
            int tag = buf.getShort() & 0xffff;
            int type = tag & 0xf;
            int length = buf.getShort();
            if (length < 0 || length > buf.remaining()) {
                throw new AgentError(AgentError.MALFORMED);
            }
            Object value;
            if (type == STRING || type == ARRAY) {
                byte[] b = new byte[length];
                buf.get(b);
                value = new In(b).str(length);
            } else if (length == 2) {
                value = (int) buf.getShort();
            } else if (length == 4) {
                value = buf.getInt();
            } else if (length == 8) {
                value = buf.getLong();
            } else {
                throw new AgentError(AgentError.MALFORMED);
            }
            items.put(tag >> 4, value);
        }
        return items;
    }

    /** One reply record: its TLV items, then written with its header. */
    private static final class Record {
        private final Out items = new Out();

        Record str(int id, String value) {
            byte[] b = (value + "\0").getBytes(StandardCharsets.UTF_8);
            items.i16(id << 4 | STRING).i16(b.length).bytes(b, b.length);
            return this;
        }

        Record i32(int id, int type, int value) {
            items.i16(id << 4 | type).i16(4).i32(value);
            return this;
        }

        Record i64(int id, long value) {
            items.i16(id << 4 | UINT64).i16(8).i64(value);
            return this;
        }

        void writeTo(Out out, long opcode) {
            byte[] b = items.toArray();
            out.i64(opcode).i16(b.length).bytes(b, b.length);
        }
    }
}
