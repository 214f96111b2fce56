package com.ixvetro.utils;

/**
 * Thrown, unchecked, when an object cannot produce its encoding where no
 * checked exception may be declared (e.g. <code>length()</code>).
 */
public class StreamableOutputException extends RuntimeException {

    /**
     * Creates the exception with a message.
     *
     * @param msg the detail message
     */
    public StreamableOutputException(String msg) {
        super(msg);
    }
}
