// Stand-in for the cloud SDK: a snapshot as the block-storage service returns it.
package com.huawei.openstack4j.openstack.storage.block.domain;

import com.huawei.openstack4j.model.storage.block.Volume;
import com.huawei.openstack4j.model.storage.block.VolumeSnapshot;

import java.util.Date;
import java.util.Map;

public class CinderVolumeSnapshot extends VolumeSnapshot {

    public CinderVolumeSnapshot(String id, String name, String volumeId, int size, Volume.Status status,
                                Map<String, String> metadata, Date created) {
        super(id, name, volumeId, size, status, metadata, created);
    }
}
