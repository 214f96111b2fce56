package com.ixvetro.utils;

import java.io.InputStream;

/**
 * An input stream over a byte array, like
 * <code>java.io.ByteArrayInputStream</code> but without synchronization.
 * The array is not copied.
 */
public class UnsyncByteArrayInputStream extends InputStream {

    private byte[] buf;
    private int pos;

    /**
     * Creates a stream reading the whole array.
     *
     * @param buf the bytes to read
     */
    public UnsyncByteArrayInputStream(byte[] buf) {
        this.buf = buf;
        pos = 0;
    }

    /**
     * Reads one byte.
     *
     * @return the byte, 0 to 255, or -1 at the end
     */
    public int read() {
        if (pos >= buf.length)
            return -1;
        return buf[pos++] & 0xff;
    }

    /**
     * Reads up to <code>len</code> bytes.
     *
     * @param b the array read into
     * @param off where in <code>b</code> to start
     * @param len the most bytes to read
     * @return the number of bytes read, or -1 at the end
     */
    public int read(byte[] b, int off, int len) {
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return 0;
        if (pos >= buf.length)
            return -1;
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Returns the number of bytes left.
     *
     * @return the bytes left
     */
    public int available() {
        return buf.length - pos;
    }
}
