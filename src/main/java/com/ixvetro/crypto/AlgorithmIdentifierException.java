package com.ixvetro.crypto;

/**
 * Thrown when an algorithm identifier names an algorithm that is not supported.
 */
public class AlgorithmIdentifierException extends Exception {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public AlgorithmIdentifierException(String msg) {
        super(msg);
    }
}
