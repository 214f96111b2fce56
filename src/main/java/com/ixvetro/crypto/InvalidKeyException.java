package com.ixvetro.crypto;

/**
 * Thrown when a key does not suit the operation it is given to.
 */
public class InvalidKeyException extends Exception {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public InvalidKeyException(String msg) {
        super(msg);
    }
}
