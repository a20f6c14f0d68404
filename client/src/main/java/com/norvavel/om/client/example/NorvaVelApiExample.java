package com.norvavel.om.client.example;

import com.norvavel.om.client.bean.NorvaVelCreateVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.service.NorvaVelApi;
import com.norvavel.om.client.service.impl.NorvaVelApiRealImpl;

/**
 * Example start: builds the agent client against the agent at 127.0.0.1 (the stand-in of stubs/agent),
 * creates a 10 GiB thin volume in pool 0, queries it and prints what came back.
 * Argument: the path of norvavel-api.properties (default: the one shipped with the client).
 */
public final class NorvaVelApiExample {
    private NorvaVelApiExample() {
    }

    public static void main(String[] args) {
        String configPath = args.length > 0 ? args[0] : "client/src/main/resources/norvavel-api.properties";
        String agentIp = "127.0.0.1";
        String[] ips = {agentIp};
        // The shipped config holds plain passwords, so the decrypter returns the text it is given.
        NorvaVelApi api = new NorvaVelApiRealImpl(agentIp, configPath, encryptedPwd -> encryptedPwd);

        String volName = "example_vol_" + System.currentTimeMillis();
        NorvaVelCreateVolumeInfo created = api.createVolume(ips, volName, 0, 10240, 1);
        System.out.println("created volume " + volName + ", wwn " + created.getWwn());

        NorvaVelVolumeInfo volume = api.queryVolume(ips, volName);
        System.out.println("queried volume: " + volume);
    }
}
