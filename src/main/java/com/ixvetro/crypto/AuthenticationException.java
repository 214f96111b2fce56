package com.ixvetro.crypto;

/**
 * Thrown when a signature cannot be checked (no key, no signature, unknown algorithm); a signature that merely does not match is not an exception.
 */
public class AuthenticationException extends Exception {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public AuthenticationException(String msg) {
        super(msg);
    }
}
