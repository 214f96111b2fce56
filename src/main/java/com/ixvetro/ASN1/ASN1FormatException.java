package com.ixvetro.ASN1;

import java.io.IOException;

/**
 * Thrown when an encoding does not have the expected form.
 */
public class ASN1FormatException extends IOException {

    /**
     * @param s description of the problem.
     */
    public ASN1FormatException(String s) {
        super(s);
    }
}
