package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over the contents of the next element of another stream, which
 * must be a SEQUENCE.
 */
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream {

    /**
     * @param is the stream.
     */
    public ASN1SequenceInputStream(InputStream is) throws IOException {
        super(is, 0x30, "SEQUENCE");
    }
}
