package com.huawei.omm.encrypt.kmc.info;

/**
 * The same structure, as NorvaVelKMCUtilInterface.getMkInfoString passes it.
 */
public class FsKMCMkInfo extends KMCMkInfo {
}
