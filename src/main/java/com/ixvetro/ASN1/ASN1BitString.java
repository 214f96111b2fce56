package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 BIT STRING: an octet giving the unused bits of the last octet,
 * then the bits.
 */
public class ASN1BitString extends ASN1GenericPrimitive {

    /**
     * @param bits the bits, all of the last octet used.
     */
    public ASN1BitString(byte[] bits) {
        this(bits, 0);
    }

    /**
     * @param bits the bits.
     * @param unusedBits number of unused bits at the end of the last octet.
     */
    public ASN1BitString(byte[] bits, int unusedBits) {
        super(3);
        contents = new byte[bits.length + 1];
        contents[0] = (byte)unusedBits;
        System.arraycopy(bits, 0, contents, 1, bits.length);
    }

    /**
     * Read a BIT STRING from a stream.
     */
    public ASN1BitString(InputStream is) throws IOException {
        super(is);
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        checkTag(3);
        if (contents.length == 0 || contents[0] > 7
            || (contents.length == 1 && contents[0] != 0))
            throw new ASN1FormatException("Bad BIT STRING");
    }

    /**
     * Read a BIT STRING from a stream and return its bits.
     */
    public static byte[] inputValue(InputStream is) throws IOException {
        return new ASN1BitString(is).getValue();
    }

    /**
     * The bits, without the unused-bits octet.
     */
    public byte[] getValue() {
        byte[] v = new byte[contents.length - 1];
        System.arraycopy(contents, 1, v, 0, v.length);
        return v;
    }

    /**
     * Number of unused bits at the end of the last octet.
     */
    public int getUnusedBits() {
        return contents[0];
    }
}
