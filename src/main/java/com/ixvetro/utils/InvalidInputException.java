package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when input read from a stream cannot be understood.
 */
public class InvalidInputException extends IOException {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public InvalidInputException(String msg) {
        super(msg);
    }

    /**
     * Creates the exception from the exception that caused it.
     *
     * @param e the cause
     */
    public InvalidInputException(Exception e) {
        super(String.valueOf(e));
    }
}
