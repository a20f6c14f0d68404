// Stand-in for the cloud SDK: client transport settings; the in-memory cloud has no transport, so it holds none.
package com.huawei.openstack4j.core.transport;

public final class Config {

    private Config() {
    }

    public static Config newConfig() {
        return new Config();
    }
}
