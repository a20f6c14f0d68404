/*
 * Builds one shared SecureRandom when the class initialises and returns it wrapped in an Optional.
 * The generator is an SP 800-90A CTR DRBG over AES with a 256-bit key, seeded from the platform's
 * strong SecureRandom with prediction resistance enabled. If no strong source exists, class
 * initialisation fails with an internal-error NorvaVelException.
 */
package com.norvavel.om.client.util;

import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public class SecureRandomUtil {
    private static final Logger LOGGER = Logger.getLogger(CommonUtils.class);

    /**
     * This is built once at class load, so every caller shares the same generator.
     */
    private static final SecureRandom SECURE_RANDOM = generateSecureRandom();

    public static Optional<SecureRandom> getSecureRandom() {
        return Optional.of(SECURE_RANDOM);
    }

    private static SecureRandom generateSecureRandom() {
        try {
            LOGGER.info("norvavel-api generate secure random begin.");
            // This serves only as the entropy source, and getInstanceStrong may block while
            // gathering entropy.
            SecureRandom blockingRandom = SecureRandom.getInstanceStrong();
            boolean isPredictionResistant = true;
            BlockCipher cipher = new AESEngine();
            int cipherLen = 256;
            // 384 bits is the seed length for an AES-256 CTR DRBG: a 256-bit key plus a 128-bit
            // block.
            int entropyBitsRequired = 384;
            byte[] nonce = null;
            boolean isForceReseed = false;
            SecureRandom random = new SP800SecureRandomBuilder(blockingRandom, isPredictionResistant)
                    .setEntropyBitsRequired(entropyBitsRequired)
                    .buildCTR(cipher, cipherLen, nonce, isForceReseed);
            LOGGER.info("norvavel-api generate secure random end.");
            return random;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("generate secure random fail.", e);
            throw new NorvaVelException(NorvaVelErrorCode.INTERNAL_ERROR);
        }
    }
}
