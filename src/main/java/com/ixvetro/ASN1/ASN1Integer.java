package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * ASN.1 INTEGER.
 */
public class ASN1Integer extends ASN1GenericPrimitive {

    private BigInteger value;

    /**
     * @param v the value.
     */
    public ASN1Integer(long v) {
        this(BigInteger.valueOf(v));
    }

    /**
     * @param v the value.
     */
    public ASN1Integer(BigInteger v) {
        super(2);
        value = v;
        contents = v.toByteArray();
    }

    /**
     * Read an INTEGER from a stream.
     */
    public ASN1Integer(InputStream is) throws IOException {
        super(is);
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        checkTag(2);
        if (contents.length == 0)
            throw new ASN1FormatException("Empty INTEGER");
        value = new BigInteger(contents);
    }

    /**
     * Read an INTEGER from a stream and return its value.
     */
    public static BigInteger inputValue(InputStream is) throws IOException {
        return new ASN1Integer(is).getValue();
    }

    /**
     * The value.
     */
    public BigInteger getValue() {
        return value;
    }

    /**
     * The value as an int.
     */
    public int intValue() {
        return value.intValue();
    }

    public String toString() {
        return value.toString();
    }
}
