package com.norvavel.om.client.exception;

/**
 * Internal exception of the API, carrying one of the integer codes of {@link NorvaVelError} or a code the
 * agent answered with. Unchecked, so the interface methods need no throws clause.
 */
public class NorvaVelExcep extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int error;

    public NorvaVelExcep(int error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public NorvaVelExcep(int error, String message) {
        super(message);
        this.error = error;
    }

    public NorvaVelExcep(int error, Throwable cause, String message) {
        super(message, cause);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
