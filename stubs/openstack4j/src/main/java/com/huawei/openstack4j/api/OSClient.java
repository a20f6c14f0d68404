// Stand-in for the cloud SDK: the authenticated client, bound to one project's in-memory cloud.
package com.huawei.openstack4j.api;

import com.huawei.openstack4j.openstack.InMemoryCloud;

public final class OSClient {

    private OSClient() {
    }

    /**
     * A client authenticated by access key and secret key (OSFactory.builderAKSK()).
     */
    public static final class OSClientAKSK {
        private final InMemoryCloud cloud;

        public OSClientAKSK(InMemoryCloud cloud) {
            this.cloud = cloud;
        }

        public InMemoryCloud.BlockStorage blockStorage() {
            return cloud.new BlockStorage();
        }

        public InMemoryCloud.Evs evs() {
            return cloud.new Evs();
        }

        public InMemoryCloud.Dss dss() {
            return cloud.new Dss();
        }
    }
}
