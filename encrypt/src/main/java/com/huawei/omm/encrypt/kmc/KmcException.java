/*
 * RuntimeException carrying a KMC error code beside its message; getErrorCode returns the code
 * given when it was constructed.
 */
package com.huawei.omm.encrypt.kmc;

/**
 * KMC failure with its error code.
 */
public class KmcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public KmcException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
