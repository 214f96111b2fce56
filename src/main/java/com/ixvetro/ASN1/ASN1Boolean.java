package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 BOOLEAN; DER writes true as 0xFF.
 */
public class ASN1Boolean extends ASN1GenericPrimitive {

    /**
     * @param v the value.
     */
    public ASN1Boolean(boolean v) {
        super(1);
        contents = new byte[] { (byte)(v ? 0xff : 0) };
    }

    /**
     * Read a BOOLEAN from a stream.
     */
    public ASN1Boolean(InputStream is) throws IOException {
        super(is);
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        checkTag(1);
        if (contents.length != 1)
            throw new ASN1FormatException("BOOLEAN must have one octet");
    }

    /**
     * Read a BOOLEAN from a stream and return its value.
     */
    public static boolean inputValue(InputStream is) throws IOException {
        return new ASN1Boolean(is).getValue();
    }

    /**
     * The value.
     */
    public boolean getValue() {
        return contents[0] != 0;
    }

    public String toString() {
        return String.valueOf(getValue());
    }
}
