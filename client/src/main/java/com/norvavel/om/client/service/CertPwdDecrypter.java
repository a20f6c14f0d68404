package com.norvavel.om.client.service;

/**
 * 证书密码解密器接口.
 */
@FunctionalInterface
public interface CertPwdDecrypter {

    /**
     * 解密证书密码.
     *
     * @param encryptedPwd 待解密的证书密码
     * @return 明文证书密码
     */
    String decrypt(String encryptedPwd);
}
