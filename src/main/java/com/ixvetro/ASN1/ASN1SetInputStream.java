package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over the contents of the next element of another stream, which
 * must be a SET.
 */
public class ASN1SetInputStream extends ASN1ConstructedInputStream {

    /**
     * @param is the stream.
     */
    public ASN1SetInputStream(InputStream is) throws IOException {
        super(is, 0x31, "SET");
    }
}
