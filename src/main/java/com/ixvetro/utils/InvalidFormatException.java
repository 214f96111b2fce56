package com.ixvetro.utils;

/**
 * Thrown, unchecked, when an object's contents are missing or malformed
 * where no checked exception may be declared.
 */
public class InvalidFormatException extends RuntimeException {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public InvalidFormatException(String msg) {
        super(msg);
    }
}
