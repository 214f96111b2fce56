package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when an object cannot produce its encoding.
 */
public class OutputGenerationException extends IOException {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public OutputGenerationException(String msg) {
        super(msg);
    }
}
