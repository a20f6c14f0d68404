// Stand-in for the cloud SDK: a dedicated storage (DSS) pool, capacities in GB.
package com.huawei.openstack4j.openstack.dss.v1.domain;

public class Pool {

    private final String type;
    private final Integer totalCapacityGb;
    private final Integer provisionedCapacityGb;
    private final Integer usedCapacityGb;

    public Pool(String type, Integer totalCapacityGb, Integer provisionedCapacityGb, Integer usedCapacityGb) {
        this.type = type;
        this.totalCapacityGb = totalCapacityGb;
        this.provisionedCapacityGb = provisionedCapacityGb;
        this.usedCapacityGb = usedCapacityGb;
    }

    public String getType() {
        return type;
    }

    /**
     * The capacities are null unless the pool was read with usage.
     */
    public Integer getTotalCapacityGb() {
        return totalCapacityGb;
    }

    public Integer getProvisionedCapacityGb() {
        return provisionedCapacityGb;
    }

    public Integer getUsedCapacityGb() {
        return usedCapacityGb;
    }
}
