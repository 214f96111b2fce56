package com.ixvetro.crypto;

/**
 * Thrown when a signature cannot be computed (no key, unknown algorithm, engine failure).
 */
public class SignatureException extends Exception {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public SignatureException(String msg) {
        super(msg);
    }
}
