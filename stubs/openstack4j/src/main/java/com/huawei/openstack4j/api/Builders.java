// Stand-in for the cloud SDK: entry point for building create requests.
package com.huawei.openstack4j.api;

import com.huawei.openstack4j.model.storage.block.Volume;
import com.huawei.openstack4j.model.storage.block.VolumeSnapshot;

public final class Builders {

    private Builders() {
    }

    public static Volume.Builder volume() {
        return new Volume.Builder();
    }

    public static VolumeSnapshot.Builder volumeSnapshot() {
        return new VolumeSnapshot.Builder();
    }
}
