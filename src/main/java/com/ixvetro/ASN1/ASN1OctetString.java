package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 OCTET STRING.  A constructed one is kept as read.
 */
public class ASN1OctetString extends ASN1GenericPrimitive {

    /**
     * @param v the octets.
     */
    public ASN1OctetString(byte[] v) {
        super(4);
        contents = v;
    }

    /**
     * Read an OCTET STRING from a stream.
     */
    public ASN1OctetString(InputStream is) throws IOException {
        super(is);
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        if ((identifier & ~ASN1Utils.CONSTRUCTED) != 4)
            checkTag(4);
    }

    /**
     * Read an OCTET STRING from a stream and return its octets.
     */
    public static byte[] inputValue(InputStream is) throws IOException {
        ASN1OctetString s = new ASN1OctetString(is);
        s.checkTag(4);
        return s.getValue();
    }

    /**
     * The octets.
     */
    public byte[] getValue() {
        return contents;
    }
}
