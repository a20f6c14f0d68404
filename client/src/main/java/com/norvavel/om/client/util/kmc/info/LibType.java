/*
 * Lists the files that NorvavelApiKMCUtil copies before native initialisation, each with a target
 * folder, a file name and a source subfolder. The seven libraries are copied to the jar path, and
 * the two key-store files to fixed folders under the default directory. The source subfolder is
 * used only when kmcParentDir is not the default.
 */
package com.norvavel.om.client.util.kmc.info;

import com.norvavel.om.client.util.CommonUtils;

import java.io.File;

/**
 * lib枚举
 *
 */
public enum LibType {
    /**
     * getJarPath() is evaluated once, when the enum class is initialised.
     */
    FSB_KMC_TOOL(CommonUtils.getJarPath(),
            "libfsbKmcTool.so", File.separator + "lib"),
    FSB_SDP(CommonUtils.getJarPath(),
            "libfsbSdp.so", File.separator + "lib"),
    FSB_KMC(CommonUtils.getJarPath(),
            "libfsbKmc.so", File.separator + "lib"),
    SSL(CommonUtils.getJarPath(),
            "libssl.so.1.1", File.separator + "lib"),
    CRYPTO(CommonUtils.getJarPath(),
            "libcrypto.so.1.1", File.separator + "lib"),
    SECUREC(CommonUtils.getJarPath(),
            "libsecurec.so", File.separator + "lib"),
    OMM_KMCA(CommonUtils.getJarPath(),
            "libomm_kmca.so", File.separator + "lib"),
    /**
     * These targets match NorvavelApiKMCUtil's default primary and standby key-store paths.
     */
    PRIMARY_KEY("/opt/norvavel/agent/conf/kmc/conf",
            "primary_ks.key", "/kmc/conf"),
    STANDBY_KEY("/opt/norvavel/agent/conf/kmc/bkp",
            "standby_ks.key", "/kmc/bkp");

    private String path;
    private String subDir;
    private String name;

    /**
     * Arguments come as path, name, subDir, so FSB_SDP gets the name libfsbSdp.so and the subDir
     * "/lib".
     */
    LibType(String path, String name, String subDir) {
        this.path = path;
        this.name = name;
        this.subDir = subDir;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getSubDir() {
        return subDir;
    }
}
