package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object with a DER encoding: it reads itself from a stream, writes
 * itself to a stream and knows the length of its encoding.
 */
public interface ASN1Object {

    /**
     * Read the object from a stream, consuming exactly its encoding.
     *
     * @param is stream positioned at the identifier octet of the object.
     */
    public void input(InputStream is) throws IOException;

    /**
     * Write the DER encoding of the object.
     *
     * @param os stream to write to.
     */
    public void output(OutputStream os) throws IOException;

    /**
     * Length of the whole DER encoding, identifier and length octets included.
     */
    public int length();
}
