package com.ixvetro.ASN1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over the contents of one constructed element of another stream.
 * It reads no byte of the other stream past that element.  The identifier
 * of the next element inside can be looked at, and retagged, before it is
 * read.
 */
public class ASN1ConstructedInputStream extends InputStream {

    private InputStream in;
    private int remaining;
    private int next = -1;

    /**
     * Open the next element of a stream, which must be constructed.
     *
     * @param is the stream.
     */
    public ASN1ConstructedInputStream(InputStream is) throws IOException {
        int id = ASN1Utils.readIdentifier(is);
        if ((id & ASN1Utils.CONSTRUCTED) == 0)
            throw new ASN1FormatException("Expected a constructed element, got identifier " + id);
        open(is);
    }

    /**
     * Open the next element of a stream, which must be the context-specific
     * constructed element [tag].
     *
     * @param is the stream.
     * @param tag context-specific tag number.
     */
    public ASN1ConstructedInputStream(InputStream is, int tag) throws IOException {
        int id = ASN1Utils.readIdentifier(is);
        if (id != (0xa0 | tag))
            throw new ASN1FormatException("Expected [" + tag + "], got identifier " + id);
        open(is);
    }

    /**
     * For subclasses: open the next element, which must have the identifier given.
     */
    ASN1ConstructedInputStream(InputStream is, int id, String name) throws IOException {
        int got = ASN1Utils.readIdentifier(is);
        if (got != id)
            throw new ASN1FormatException("Expected " + name + ", got identifier " + got);
        open(is);
    }

    private void open(InputStream is) throws IOException {
        in = is;
        remaining = ASN1Utils.readLength(is);
    }

    /**
     * Identifier octet of the next element inside, without reading it.
     *
     * @return the identifier, or -1 when no element is left.
     */
    public int getCurrentIdentifier() throws IOException {
        if (next < 0 && remaining > 0)
            next = readThrough();
        return next;
    }

    /**
     * Tag number of the next element inside, without reading it.
     *
     * @return the tag number, or -1 when no element is left.
     */
    public int getCurrentTag() throws IOException {
        int id = getCurrentIdentifier();
        return id < 0 ? -1 : id & 0x1f;
    }

    /**
     * Have the next element read as if its identifier were the universal
     * tag given, its constructed bit kept (reading IMPLICIT tags).
     *
     * @param tag universal tag number.
     */
    public void setCurrentTag(int tag) throws IOException {
        if (getCurrentIdentifier() < 0)
            throw new EOFException("No element left to retag");
        next = (next & ASN1Utils.CONSTRUCTED) | tag;
    }

    /**
     * Whether any contents are left.
     */
    public boolean hasMoreData() {
        return next >= 0 || remaining > 0;
    }

    /**
     * Close the element: contents left over are an error.
     */
    public void terminate() throws ASN1FormatException {
        if (hasMoreData())
            throw new ASN1FormatException("Unexpected data at end of element");
    }

    private int readThrough() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException("End of stream inside ASN.1 element");
        remaining--;
        return b;
    }

    public int read() throws IOException {
        if (next >= 0) {
            int b = next;
            next = -1;
            return b;
        }
        if (remaining <= 0)
            return -1;
        return readThrough();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (next >= 0) {
            b[off] = (byte)read();
            return 1;
        }
        if (remaining <= 0)
            return -1;
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0)
            throw new EOFException("End of stream inside ASN.1 element");
        remaining -= n;
        return n;
    }

    public int available() {
        return remaining + (next >= 0 ? 1 : 0);
    }
}
