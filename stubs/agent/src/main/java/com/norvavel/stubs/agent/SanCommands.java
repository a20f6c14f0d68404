package com.norvavel.stubs.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cluster agent: SAN mapping (hosts, host groups, initiator ports, LUN maps, portals),
 * iSCSI CHAP users and the EDS power-off (1794). With {@link AgentStub#setLegacyHostPort} the
 * extended port commands 45956/45957 answer 500001 and the client falls back to 900/901.
 */
final class SanCommands {
    private static final int HOST_NAME_MAX = 31;

    private final ClusterState state;

    SanCommands(ClusterState state) {
        this.state = state;
    }

    void register(AgentStub agent) {
        agent.register(896, call -> create(call, state.hosts, new ClusterState.Host()));
        agent.register(897, this::deleteHost);
        agent.register(928, call -> create(call, state.hostGroups, new ClusterState.HostGroup()));
        agent.register(929, call -> delete(call, state.hostGroups));
        agent.register(880, call -> port(call, true));
        agent.register(881, call -> port(call, false));
        agent.register(45956, call -> hostPorts(call, true, true));
        agent.register(45957, call -> hostPorts(call, true, false));
        agent.register(900, call -> hostPorts(call, false, true));
        agent.register(901, call -> hostPorts(call, false, false));
        agent.register(912, call -> luns(call, state.hosts, true));
        agent.register(914, call -> luns(call, state.hosts, false));
        agent.register(935, call -> luns(call, state.hostGroups, true));
        agent.register(936, call -> luns(call, state.hostGroups, false));
        agent.register(931, call -> groupHosts(call, true));
        agent.register(932, call -> groupHosts(call, false));
        agent.register(915, this::queryHostLuns);
        agent.register(934, this::queryGroupLuns);
        agent.register(2101, this::queryPortals);
        agent.register(266, this::addChapUser);
        agent.register(268, this::deleteChapUser);
        agent.register(886, call -> chapOfPort(call, true));
        agent.register(887, call -> chapOfPort(call, false));
        agent.register(885, this::modifyPortChapStatus);
        agent.registerRaw(1794, this::powerOff);
    }

    /** 896/928: s96 name, ts, r8. A resend with the same request time is a success. */
    private <T extends ClusterState.LunOwner> void create(Call call, Map<String, T> names, T created) {
        String name = call.in.str(96);
        long ts = call.in.i64le();
        call.in.skip(8).end();
        T old = names.get(name);
        if (old != null && old.requestTime == ts) {
            return;
        }
        if (old != null || name.isEmpty() || name.length() > HOST_NAME_MAX) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        created.name = name;
        created.requestTime = ts;
        names.put(name, created);
    }

    /** 897: as 929; a deleted host leaves its ports and groups. */
    private void deleteHost(Call call) {
        String name = delete(call, state.hosts);
        state.ports.values().stream().filter(port -> name.equals(port.hostName)).forEach(port -> port.hostName = null);
        state.hostGroups.values().forEach(group -> group.hosts.remove(name));
    }

    /** 929: s96 name, r8. */
    private String delete(Call call, Map<String, ? extends ClusterState.LunOwner> names) {
        String name = call.in.str(96);
        call.in.skip(8).end();
        ClusterState.must(names.remove(name));
        return name;
    }

    /** 880/881: s128 short name, u8 0, r32, u8 1 (the 256-byte name is used), s256 name, r30. */
    private void port(Call call, boolean create) {
        String shortName = call.in.str(128);
        call.in.skip(1 + 32);
        int marker = call.in.u8();
        String longName = call.in.str(256);
        call.in.skip(30).end();
        String name = marker == 1 ? longName : shortName;
        if (!create) {
            ClusterState.must(state.ports.remove(name));
            return;
        }
        if (name.isEmpty() || state.ports.containsKey(name)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        ClusterState.Port port = new ClusterState.Port();
        port.name = name;
        state.ports.put(name, port);
    }

    /**
     * 45956/45957: s32 host, i16be n, u8 1, r63, n x s256 port, r128; 900/901: s32 host, i16be n, r64,
     * n x s128 port, r64. Adds or removes the initiator ports of a host.
     */
    private void hostPorts(Call call, boolean extended, boolean add) {
        String hostName = call.in.str(32);
        int count = call.in.i16be();
        call.in.skip(64);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(call.in.str(extended ? 256 : 128));
        }
        call.in.skip(extended ? 128 : 64).end();
        ClusterState.must(state.hosts.get(hostName));
        for (String name : names) {
            ClusterState.Port port = ClusterState.must(state.ports.get(name));
            if (add ? port.hostName != null : !hostName.equals(port.hostName)) {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
        }
        names.forEach(name -> state.ports.get(name).hostName = add ? hostName : null);
    }

    /**
     * 912/914 (host) and 935/936 (host group): s32 name, i16be n, r64, n x {s96 volName, i16be lunId}, r64.
     * Mapping gives the volume the smallest free LUN id from 1 (the request's id is not used).
     */
    private void luns(Call call, Map<String, ? extends ClusterState.LunOwner> owners, boolean add) {
        String name = call.in.str(32);
        int count = call.in.i16be();
        call.in.skip(64);
        List<String> volNames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            volNames.add(call.in.str(96));
            call.in.i16be();
        }
        call.in.skip(64).end();
        Map<String, Short> luns = ClusterState.must(owners.get(name)).luns;
        for (String volName : volNames) {
            state.volume(volName);
            if (luns.containsKey(volName) == add) {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
        }
        for (String volName : volNames) {
            if (add) {
                short lunId = 1;
                while (luns.containsValue(lunId)) {
                    lunId++;
                }
                luns.put(volName, lunId);
            } else {
                luns.remove(volName);
            }
        }
    }

    /** 931/932: s32 group, i16be n, r64, n x s32 host, r64. */
    private void groupHosts(Call call, boolean add) {
        String groupName = call.in.str(32);
        int count = call.in.i16be();
        call.in.skip(64);
        List<String> hostNames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            hostNames.add(call.in.str(32));
        }
        call.in.skip(64).end();
        ClusterState.HostGroup group = ClusterState.must(state.hostGroups.get(groupName));
        for (String hostName : hostNames) {
            ClusterState.must(state.hosts.get(hostName));
            if (group.hosts.contains(hostName) == add) {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
        }
        hostNames.forEach(add ? group.hosts::add : group.hosts::remove);
    }

    /** 915: s32 host, r64 -> i32 num, r64, LUN162 (s96 volName, i16 lunId, r64) each. */
    private void queryHostLuns(Call call) {
        String hostName = call.in.str(32);
        call.in.skip(64).end();
        Map<String, Short> luns = ClusterState.must(state.hosts.get(hostName)).luns;
        call.out.i32(luns.size()).zeros(64);
        writeLuns(call.out, luns);
    }

    /** 934: s32 group, r64 -> s64 desc, i32 num, LUN162 each. */
    private void queryGroupLuns(Call call) {
        String groupName = call.in.str(32);
        call.in.skip(64).end();
        Map<String, Short> luns = ClusterState.must(state.hostGroups.get(groupName)).luns;
        call.out.str("success", 64).i32(luns.size());
        writeLuns(call.out, luns);
    }

    private static void writeLuns(Out out, Map<String, Short> luns) {
        luns.forEach((volName, lunId) -> out.str(volName, 96).i16(lunId).zeros(64));
    }

    /** 2101: s256 port, r64 -> i32 num, r32, PORTAL332 (s256 target IQN, s64 ip, i32 port, r8) each. */
    private void queryPortals(Call call) {
        String portName = call.in.str(256);
        call.in.skip(64).end();
        ClusterState.must(state.ports.get(portName));
        call.out.i32(state.portals.size()).zeros(32);
        state.portals.forEach(portal -> call.out.str(portal.targetIqn, 256).str(portal.ip, 64).i32(portal.port)
                .zeros(8));
    }

    /** 266: s128 chapName, i32be iscsiType, i32be kmcDomain, i32be keyId, i32be length, 256 bytes cipher text. */
    private void addChapUser(Call call) {
        String name = call.in.str(128);
        int iscsiType = call.in.i32be();
        int domain = call.in.i32be();
        int keyId = call.in.i32be();
        int length = call.in.i32be();
        byte[] cipher = call.in.bytes(256);
        call.in.end();
        String key = ClusterState.chapKey(name, iscsiType);
        if (name.isEmpty() || length < 1 || length > cipher.length || state.chapUsers.containsKey(key)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        ClusterState.Chap chap = new ClusterState.Chap();
        chap.name = name;
        chap.iscsiType = iscsiType;
        chap.kmcDomain = domain;
        chap.keyId = keyId;
        chap.cipherText = Arrays.copyOf(cipher, length);
        state.chapUsers.put(key, chap);
    }

    /** 268: s128 chapName, i32be iscsiType, r8. The user leaves the ports it was on. */
    private void deleteChapUser(Call call) {
        String name = call.in.str(128);
        int iscsiType = call.in.i32be();
        call.in.skip(8).end();
        String key = ClusterState.chapKey(name, iscsiType);
        ClusterState.must(state.chapUsers.remove(key));
        state.ports.values().forEach(port -> port.chapUsers.remove(key));
    }

    /** 886/887: s128 chapName, i32be iscsiType, s128 short port name, u8 1, s256 port name, r63. */
    private void chapOfPort(Call call, boolean add) {
        String name = call.in.str(128);
        int iscsiType = call.in.i32be();
        String shortName = call.in.str(128);
        int marker = call.in.u8();
        String longName = call.in.str(256);
        call.in.skip(63).end();
        String key = ClusterState.chapKey(name, iscsiType);
        ClusterState.must(state.chapUsers.get(key));
        ClusterState.Port port = ClusterState.must(state.ports.get(marker == 1 ? longName : shortName));
        if (add ? !port.chapUsers.add(key) : !port.chapUsers.remove(key)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
    }

    /** 885: s128 short port name, u8 chapStatus (0 off, 1 on), u8 1, s256 port name, r63. */
    private void modifyPortChapStatus(Call call) {
        String shortName = call.in.str(128);
        int chapStatus = call.in.u8();
        int marker = call.in.u8();
        String longName = call.in.str(256);
        call.in.skip(63).end();
        ClusterState.Port port = ClusterState.must(state.ports.get(marker == 1 ? longName : shortName));
        if (chapStatus > 1) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        port.chapStatus = chapStatus;
    }

    /** 1794 (no float IP): s640 lsId. Records the power-off request for this node. */
    private void powerOff(Call call) {
        String lsId = call.in.str(640);
        call.in.end();
        state.powerOffs.add(new String[] {call.node, lsId});
    }
}
