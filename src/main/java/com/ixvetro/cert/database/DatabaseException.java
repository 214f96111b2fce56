package com.ixvetro.cert.database;

/**
 * Thrown when a database operation fails.
 */
public class DatabaseException extends Exception {

    /**
     * Construct the exception with a message.
     *
     * @param msg The reason of the failure
     */
    public DatabaseException(String msg) {
	super(msg);
    }
}
