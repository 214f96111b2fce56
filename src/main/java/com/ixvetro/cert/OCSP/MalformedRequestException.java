package com.ixvetro.cert.OCSP;

import java.io.IOException;

/** Thrown when a received data packet cannot be interpreted.
 */
public class MalformedRequestException extends IOException {

    public MalformedRequestException() {
        super();
    }

    public MalformedRequestException(String s) {
        super(s);
    }

    /**
     * Only the message text of e is kept; it is not set as the cause.
     */
    public MalformedRequestException(Exception e) {
        this(e.toString());
    }
}
