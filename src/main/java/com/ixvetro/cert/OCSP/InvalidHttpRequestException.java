package com.ixvetro.cert.OCSP;

import java.io.IOException;

/** Thrown when an HTTP request entry has an improper format.
    For example, when an unsupported method is requested (any method
    other than POST), or when the Content-Type does not
    have the expected format of "application/ocsp-request".
 */
public class InvalidHttpRequestException extends IOException {

    /**
     * Being an IOException, this passes through methods that declare only IOException.
     */
    public InvalidHttpRequestException() {
        super();
    }

    public InvalidHttpRequestException(String s) {
        super(s);
    }

    /**
     * Only the message text of e is kept; it is not set as the cause.
     */
    public InvalidHttpRequestException(Exception e) {
        this(e.toString());
    }
}
