package com.norvavel.stubs.agent;

import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the cluster agent: QoS policies and their links to pools and volumes. The commands
 * with policy type (3091-3095) and the older ones (1648-1661) both work; with
 * {@link AgentStub#setLegacyQos} the newer ones answer 500001 as an older agent does. An older command
 * reports only the keys an older agent knows.
 */
final class QosCommands {
    private static final List<String> SCHEDULE_KEYS =
            List.of("scheduleType", "dayOfWeek", "startDate", "startTime", "durationTime");

    /** Every key of the commands with policy type, in the order of their list records. */
    private static final List<String> ALL_KEYS = List.of("maxIOPS", "maxMBPS", "burstIOPS", "creditIOPS",
            "IOPSPerGB", "minBaselineIOPS", "readLimitIOPS", "readLimitMBPS", "writeLimitIOPS", "writeLimitMBPS",
            "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS", "policyType", "burstMBPS", "creditMBPS", "qosId");

    /** The keys the older create and set commands accept. */
    private static final List<String> OLD_KEYS = ALL_KEYS.stream()
            .filter(key -> !List.of("policyType", "burstMBPS", "creditMBPS").contains(key))
            .collect(Collectors.toList());

    private static final List<String> CUSTOM_KEYS =
            List.of("readLimitIOPS", "readLimitMBPS", "writeLimitIOPS", "writeLimitMBPS");

    /**
     * Keys of one list record, by [older command][qosType filter 0 custom, 1 by capacity, 2 none]; each
     * record also holds the 5 schedule keys, so its length is 76 + 40 x (keys + 5).
     */
    private static final List<List<List<String>>> RECORD_KEYS = List.of(
            List.of(List.of("readLimitIOPS", "readLimitMBPS", "writeLimitIOPS", "writeLimitMBPS", "qosId",
                            "policyType"),
                    List.of("maxIOPS", "maxMBPS", "burstIOPS", "creditIOPS", "IOPSPerGB", "minBaselineIOPS",
                            "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS", "qosId", "policyType", "burstMBPS",
                            "creditMBPS"),
                    ALL_KEYS),
            List.of(CUSTOM_KEYS,
                    List.of("burstIOPS", "creditIOPS", "maxIOPS", "maxMBPS", "IOPSPerGB", "minBaselineIOPS",
                            "MBPSPerTB", "burstMBPSPerTB", "minBaselineMBPS"),
                    OLD_KEYS.subList(0, 13)));

    /** With no qosType filter, a first record of 14 parameters makes the client read 836-byte records. */
    private static final int U2_PARAM_NUM = 14;

    private static final int U2_RECORD_LENGTH = 836;

    private static final int QOS_INFO_LENGTH = 76;

    private static final int QOS_PARAM_LENGTH = 40;

    private final ClusterState state;

    QosCommands(ClusterState state) {
        this.state = state;
    }

    void register(AgentStub agent) {
        agent.register(3091, call -> create(call, ALL_KEYS));
        agent.register(1648, call -> create(call, OLD_KEYS));
        agent.register(3092, call -> set(call, ALL_KEYS));
        agent.register(1650, call -> set(call, OLD_KEYS));
        agent.register(1649, this::delete);
        agent.register(3093, call -> list(call, false));
        agent.register(1651, call -> list(call, true));
        agent.register(1652, call -> linkPool(call, true));
        agent.register(1653, call -> linkPool(call, false));
        agent.register(1654, call -> linkVolume(call, true));
        agent.register(1655, call -> linkVolume(call, false));
        agent.register(3094, call -> poolQos(call, true));
        agent.register(1656, call -> poolQos(call, false));
        agent.register(1657, this::volumeQos);
        agent.register(1658, call -> volumes(call, true));
        agent.register(1660, call -> volumes(call, false));
        agent.register(1659, this::associatedPools);
        agent.register(3095, call -> disassociatedPools(call, true));
        agent.register(1661, call -> disassociatedPools(call, false));
    }

    /** 3091/1648: s64 name, r64, i32le n, n x {s32 key, i64le value}. */
    private void create(Call call, List<String> known) {
        String name = call.in.str(64);
        Map<String, Long> params = params(call.in, known);
        if (name.isEmpty() || state.qosPolicies.containsKey(name)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        ClusterState.Qos qos = new ClusterState.Qos();
        qos.name = name;
        qos.params.putAll(params);
        qos.createTime = state.nextTime();
        state.qosPolicies.put(name, qos);
    }

    /** 3092/1650: as create; the policy's parameters are replaced. */
    private void set(Call call, List<String> known) {
        String name = call.in.str(64);
        Map<String, Long> params = params(call.in, known);
        ClusterState.Qos qos = ClusterState.must(state.qosPolicies.get(name));
        qos.params.clear();
        qos.params.putAll(params);
    }

    /** The key/value pairs after the name; each key once, from the known keys or the schedule keys. */
    private static Map<String, Long> params(In in, List<String> known) {
        in.skip(64);
        int count = in.i32le();
        if (count < 0 || count > known.size() + SCHEDULE_KEYS.size()) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        Map<String, Long> params = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String key = in.str(32);
            long value = in.i64le();
            if (!(known.contains(key) || SCHEDULE_KEYS.contains(key)) || params.put(key, value) != null) {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
        }
        in.end();
        return params;
    }

    /** 1649: s64 name, r64. The policy's pool and volume links go with it. */
    private void delete(Call call) {
        String name = call.in.str(64);
        call.in.skip(64).end();
        ClusterState.must(state.qosPolicies.remove(name));
        state.pools.values().stream().filter(pool -> name.equals(pool.qosName)).forEach(pool -> pool.qosName = null);
        state.volumes.values().stream().filter(vol -> name.equals(vol.qosName)).forEach(vol -> vol.qosName = null);
    }

    /**
     * 3093/1651: i32le page, i32le pageSize, r64, i32le m, m x {s48 key, i32le len, s128 value} with keys
     * qosName (names containing it) and qosType (0 custom, 1 by capacity) -> R84 of big-endian records.
     */
    private void list(Call call, boolean old) {
        int pageNum = call.in.i32le();
        int pageSize = call.in.i32le();
        call.in.skip(64);
        Map<String, String> filters = filters(call.in);
        call.in.end();
        int qosType = 2;
        Predicate<ClusterState.Qos> keep = qos -> true;
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            String value = filter.getValue();
            if ("qosName".equals(filter.getKey())) {
                keep = keep.and(qos -> qos.name.contains(value));
            } else if ("qosType".equals(filter.getKey()) && value.matches("[01]+")
                    && Integer.parseInt(value) <= 1) {
                qosType = Integer.parseInt(value);
                boolean custom = qosType == 0;
                keep = keep.and(qos -> isCustom(qos) == custom);
            } else {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
        }
        List<ClusterState.Qos> matching = state.qosPolicies.values().stream().filter(keep)
                .sorted((a, b) -> Long.compare(a.createTime, b.createTime)).collect(Collectors.toList());
        List<ClusterState.Qos> page = ClusterState.page(matching, pageNum, pageSize);
        call.out.i32(pageNum).i32(pageSize).i32(matching.size()).zeros(64).i32(page.size());
        List<String> keys = RECORD_KEYS.get(old ? 1 : 0).get(qosType);
        int length = QOS_INFO_LENGTH + QOS_PARAM_LENGTH * (keys.size() + SCHEDULE_KEYS.size());
        if (qosType == 2 && !page.isEmpty() && paramsOf(page.get(0), keys, length).size() == U2_PARAM_NUM) {
            length = U2_RECORD_LENGTH;
        }
        call.out.order(ByteOrder.BIG_ENDIAN);
        for (ClusterState.Qos qos : page) {
            writeQos(call.out, qos, keys, length);
        }
    }

    private static boolean isCustom(ClusterState.Qos qos) {
        return CUSTOM_KEYS.stream().anyMatch(key -> qos.params.getOrDefault(key, 0L) > 0);
    }

    /** The policy's parameters among the keys (then the schedule keys), at most as many as fit in length. */
    private static List<Map.Entry<String, Long>> paramsOf(ClusterState.Qos qos, List<String> keys, int length) {
        return Stream.concat(keys.stream(), SCHEDULE_KEYS.stream()).filter(qos.params::containsKey)
                .map(key -> Map.entry(key, qos.params.get(key)))
                .limit((length - QOS_INFO_LENGTH) / QOS_PARAM_LENGTH).collect(Collectors.toList());
    }

    /** QOSINFO76 (s64 name, i64 createTime, i32 paraNum), the QOSCFG40 pairs (s32 key, i64 value), zeros to length. */
    private static void writeQos(Out out, ClusterState.Qos qos, List<String> keys, int length) {
        int start = out.size();
        List<Map.Entry<String, Long>> params = paramsOf(qos, keys, length);
        out.str(qos.name, 64).i64(qos.createTime).i32(params.size());
        params.forEach(param -> out.str(param.getKey(), 32).i64(param.getValue()));
        out.zeros(length - (out.size() - start));
    }

    /** Fixed QoS filters: i32le m, m x {s48 key, i32le len, s128 value}. */
    private static Map<String, String> filters(In in) {
        int count = in.i32le();
        Map<String, String> filters = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String key = in.str(48);
            in.i32le();
            filters.put(key, in.str(128));
        }
        return filters;
    }

    /** 1652/1653: i32le poolId, s64 qosName, r64. */
    private void linkPool(Call call, boolean associate) {
        int poolId = call.in.i32le();
        String name = call.in.str(64);
        call.in.skip(64).end();
        ClusterState.Pool pool = state.pool(poolId);
        ClusterState.must(state.qosPolicies.get(name));
        pool.qosName = link(pool.qosName, name, associate);
    }

    /** 1654/1655: s96 volName, s64 qosName, r64. */
    private void linkVolume(Call call, boolean associate) {
        String volName = call.in.str(96);
        String name = call.in.str(64);
        call.in.skip(64).end();
        ClusterState.Volume vol = state.volume(volName);
        ClusterState.must(state.qosPolicies.get(name));
        vol.qosName = link(vol.qosName, name, associate);
    }

    /** The new link: associate needs no other policy linked, disassociate needs this one. */
    private static String link(String current, String name, boolean associate) {
        if (associate ? current != null && !current.equals(name) : !name.equals(current)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        return associate ? name : null;
    }

    /** 3094: i32le poolId, i32le policyType, r60; 1656: i32le poolId, r64 -> Q68 of the pool's policy. */
    private void poolQos(Call call, boolean withPolicyType) {
        ClusterState.Pool pool = state.pool(call.in.i32le());
        long policyType = withPolicyType ? call.in.i32le() : 0;
        call.in.skip(withPolicyType ? 60 : 64).end();
        ClusterState.Qos qos = pool.qosName == null ? null : state.qosPolicies.get(pool.qosName);
        if (withPolicyType && qos != null && qos.params.getOrDefault("policyType", 0L) != policyType) {
            qos = null;
        }
        q68(call.out, qos, withPolicyType ? ALL_KEYS : OLD_KEYS);
    }

    /** 1657: s96 volName, r64 -> Q68 of the volume's policy. */
    private void volumeQos(Call call) {
        String volName = call.in.str(96);
        call.in.skip(64).end();
        ClusterState.Volume vol = state.volume(volName);
        q68(call.out, vol.qosName == null ? null : state.qosPolicies.get(vol.qosName), ALL_KEYS);
    }

    /** Q68: r64, QOSINFO76, paraNum x QOSCFG40, little-endian; no policy gives zeros. */
    private static void q68(Out out, ClusterState.Qos qos, List<String> keys) {
        out.zeros(64);
        if (qos == null) {
            out.zeros(QOS_INFO_LENGTH);
        } else {
            writeQos(out, qos, keys,
                    QOS_INFO_LENGTH + QOS_PARAM_LENGTH * paramsOf(qos, keys, Integer.MAX_VALUE).size());
        }
    }

    /**
     * 1658 (volumes linked to the policy) / 1660 (volumes without a policy): s64 qosName, i32le poolId,
     * s32 type, i32le page, i32le pageSize, r64, filters (keyName: names containing it) -> R84 of DETAIL332.
     */
    private void volumes(Call call, boolean associated) {
        String name = call.in.str(64);
        int poolId = call.in.i32le();
        call.in.str(32);
        int pageNum = call.in.i32le();
        int pageSize = call.in.i32le();
        call.in.skip(64);
        Map<String, String> filters = filters(call.in);
        call.in.end();
        ClusterState.must(state.qosPolicies.get(name));
        state.pool(poolId);
        Predicate<ClusterState.Volume> keep = vol -> vol.poolId == poolId
                && (associated ? name.equals(vol.qosName) : vol.qosName == null);
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (!"keyName".equals(filter.getKey())) {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
            keep = keep.and(vol -> vol.name.contains(filter.getValue()));
        }
        List<ClusterState.Volume> matching = ClusterState.sorted(state.volumes.values(), keep);
        List<ClusterState.Volume> page = ClusterState.page(matching, pageNum, pageSize);
        call.out.i32(pageNum).i32(pageSize).i32(matching.size()).zeros(64).i32(page.size());
        for (ClusterState.Volume vol : page) {
            // VOL232, s64 qosName, s36 WWN text (left empty: the VOL232 WWN stands)
            vol.write(call.out);
            call.out.str(vol.qosName, 64).zeros(36);
        }
    }

    /** 1659: s64 qosName, r64 -> R72 (r64, i32 num) of QOSPOOL68 (poolId, s64 qosName). */
    private void associatedPools(Call call) {
        String name = call.in.str(64);
        call.in.skip(64).end();
        ClusterState.must(state.qosPolicies.get(name));
        pools(call.out, pool -> name.equals(pool.qosName));
    }

    /** 3095: s64 qosName, i32le policyType, r60; 1661: s64 qosName, r64 -> R72 of the pools without a policy. */
    private void disassociatedPools(Call call, boolean withPolicyType) {
        String name = call.in.str(64);
        if (withPolicyType) {
            call.in.i32le();
        }
        call.in.skip(withPolicyType ? 60 : 64).end();
        ClusterState.must(state.qosPolicies.get(name));
        pools(call.out, pool -> pool.qosName == null);
    }

    private void pools(Out out, Predicate<ClusterState.Pool> keep) {
        List<ClusterState.Pool> pools = state.pools.values().stream().filter(keep).collect(Collectors.toList());
        out.zeros(64).i32(pools.size());
        pools.forEach(pool -> out.i32(pool.id).str(pool.qosName, 64));
    }
}
