package com.norvavel.stubs.agent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the cluster agent: pools and cluster-wide queries (109, 1363, 1365, 1366, 271, 179, 2868,
 * 3090).
 */
final class ClusterCommands {
    private final ClusterState state;

    ClusterCommands(ClusterState state) {
        this.state = state;
    }

    void register(AgentStub agent) {
        agent.register(109, this::queryPool);
        agent.register(1363, this::queryPoolType);
        agent.register(1365, call -> text(call, state.identifier));
        agent.register(1366, call -> text(call, state.clusterVersion));
        agent.register(271, this::queryWwn);
        agent.register(179, this::testPoolStatus);
        agent.register(2868, this::queryVbsEncryptFlag);
        agent.register(3090, this::queryEncryptList);
    }

    /** R14 head: r8, u16 count; the caller's i32 code is put in front by the agent. */
    static void r14(Out out, int count) {
        out.zeros(8).i16(count);
    }

    /** 109: s96 zeros, i32be poolId (-1 = all), r8 -> R14 of POOL44. */
    private void queryPool(Call call) {
        call.in.skip(96);
        int poolId = call.in.i32be();
        call.in.skip(8).end();
        List<ClusterState.Pool> pools = state.pools.values().stream()
                .filter(pool -> poolId == -1 || pool.id == poolId).collect(Collectors.toList());
        writePools(call.out, pools);
    }

    /** 1363: s32 poolType, r32 -> R14 of the POOL44 records of that type. */
    private void queryPoolType(Call call) {
        String type = call.in.str(32);
        call.in.skip(32).end();
        writePools(call.out, state.pools.values().stream().filter(pool -> pool.type.equalsIgnoreCase(type))
                .collect(Collectors.toList()));
    }

    private void writePools(Out out, List<ClusterState.Pool> pools) {
        r14(out, pools.size());
        pools.forEach(pool -> pool.write(out, state));
    }

    /** 1365/1366: r8 -> s128 text. */
    private static void text(Call call, String text) {
        call.in.skip(8).end();
        call.out.str(text, 128);
    }

    /** 271: s96 volume or snapshot name, r8 -> 16 wwn; an unknown name is 51010013. */
    private void queryWwn(Call call) {
        String name = call.in.str(96);
        call.in.skip(8).end();
        ClusterState.Snapshot snap = state.snapshots.get(name);
        call.out.bytes(snap != null ? snap.wwn : state.volume(name).wwn, 16);
    }

    /**
     * 179: i16be n, r16, n x i16be poolId -> s128 desc, i16 n, r16, then per pool i16 poolId, i32 status
     * (0, or 51010015 for an unknown pool), s128 desc.
     */
    private void testPoolStatus(Call call) {
        int count = call.in.i16be();
        call.in.skip(16);
        short[] poolIds = new short[Math.max(count, 0)];
        for (int i = 0; i < poolIds.length; i++) {
            poolIds[i] = call.in.i16be();
        }
        call.in.end();
        call.out.str("success", 128).i16(poolIds.length).zeros(16);
        for (short poolId : poolIds) {
            boolean known = state.pools.containsKey((int) poolId);
            call.out.i16(poolId).i32(known ? 0 : AgentError.NO_POOL).str(known ? "normal" : "pool not exist", 128);
        }
    }

    /** 2868: i32le tenantId, r32 -> ok. */
    private void queryVbsEncryptFlag(Call call) {
        call.in.i32le();
        call.in.skip(32).end();
    }

    /** 3090: i32be subType 0, i32be 0, i32be 0, r8192 -> i32 reserved, i32 len, the encrypt list text. */
    private void queryEncryptList(Call call) {
        if (call.in.i32be() != 0) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        call.in.skip(8 + 8192).end();
        byte[] text = state.encryptList.getBytes(StandardCharsets.UTF_8);
        call.out.i32(0).i32(text.length).bytes(text, text.length);
    }
}
