// Stand-in for the cloud SDK: a volume as the block-storage service returns it.
package com.huawei.openstack4j.openstack.storage.block.domain;

import com.huawei.openstack4j.model.storage.block.Volume;

import java.util.Date;
import java.util.Map;

public class CinderVolume extends Volume {

    public CinderVolume(String id, String name, int size, Status status, Map<String, String> metadata, Date created) {
        super(id, name, size, status, metadata, created);
    }
}
