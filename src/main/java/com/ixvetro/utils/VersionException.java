package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown while reading an encoding whose version number is not supported.
 */
public class VersionException extends IOException {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public VersionException(String msg) {
        super(msg);
    }
}
