/*
 * Represents ASN.1 NULL: the constructor sets identifier 5 with empty contents, and input reuses
 * the generic read before rejecting any other tag.
 */
package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 NULL.
 */
public class ASN1Null extends ASN1GenericPrimitive {

    /**
     * A NULL.
     */
    public ASN1Null() {
        super(5);
        contents = new byte[0];
    }

    /**
     * Read a NULL from a stream.
     */
    public ASN1Null(InputStream is) throws IOException {
        super(is);
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        checkTag(5);
        // A NULL has zero-length contents, so any contents octet is an error.
        if (contents.length != 0)
            throw new ASN1FormatException("NULL with contents");
    }

    public String toString() {
        return "NULL";
    }
}
