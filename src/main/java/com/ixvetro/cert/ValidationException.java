package com.ixvetro.cert;

/**
 * Thrown when the status of a certificate cannot be established.
 */
public class ValidationException extends Exception {

    /**
     * Construct the exception with a message.
     *
     * @param msg The reason of the failure
     */
    public ValidationException(String msg) {
	super(msg);
    }
}
