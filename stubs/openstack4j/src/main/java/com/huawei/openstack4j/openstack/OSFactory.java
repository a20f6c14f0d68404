// Stand-in for the cloud SDK: hands out clients of the in-memory cloud.
package com.huawei.openstack4j.openstack;

import com.huawei.openstack4j.api.OSClient;
import com.huawei.openstack4j.core.transport.Config;

public final class OSFactory {

    private OSFactory() {
    }

    /**
     * The in-memory cloud is reached without HTTP, so there is nothing to log.
     */
    public static void enableHttpLoggingFilter(boolean enabled) {
    }

    public static AKSK builderAKSK() {
        return new AKSK();
    }

    /**
     * Collects the access-key credentials. The project and region choose the cloud; any access key, secret key
     * and domain name are accepted.
     */
    public static final class AKSK {
        private String region;
        private String projectId;

        /**
         * Transport settings do not apply to the in-memory cloud.
         */
        public AKSK withConfig(Config config) {
            return this;
        }

        public AKSK credentials(String ak, String sk, String region, String projectId, String domain) {
            this.region = region;
            this.projectId = projectId;
            return this;
        }

        public OSClient.OSClientAKSK authenticate() {
            return new OSClient.OSClientAKSK(InMemoryCloud.of(projectId, region));
        }
    }
}
