/*
 * Unchecked exception that pairs a NorvaVelErrorCode with its message; the constructors differ
 * only in how the message is built and whether a cause is kept.
 */
package com.norvavel.om.client.exception;

/**
 * Public exception of the API, carrying a {@link NorvaVelErrorCode}. Unchecked.
 */
public class NorvaVelException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final NorvaVelErrorCode errorCode;

    public NorvaVelException(NorvaVelErrorCode errorCode) {
        // With no message given, the text is the code's name followed by its numeric code in
        // parentheses; a null errorCode throws NullPointerException here.
        super(errorCode.name() + "(" + errorCode.getErrorCode() + ")");
        this.errorCode = errorCode;
    }

    public NorvaVelException(NorvaVelErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public NorvaVelException(NorvaVelErrorCode errorCode, Throwable cause, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public NorvaVelErrorCode getErrorCode() {
        return errorCode;
    }
}
