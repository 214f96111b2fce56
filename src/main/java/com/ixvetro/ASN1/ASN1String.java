package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * ASN.1 character string of any of the string types.
 */
public class ASN1String extends ASN1GenericPrimitive {

    /**
     * @param s the text.
     * @param tag universal tag of the string type: 12 UTF8String,
     * 19 PrintableString, 22 IA5String, 20 T61String, 26 VisibleString,
     * 28 UniversalString, 30 BMPString, ...
     */
    public ASN1String(String s, int tag) {
        super(tag);
        if (!isStringTag(tag))
            throw new IllegalArgumentException("Not a string type: " + tag);
        try {
            contents = s.getBytes(charset(tag));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Read a string of any string type from a stream.
     */
    public ASN1String(InputStream is) throws IOException {
        super(is);
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        if (!isStringTag(identifier))
            throw new ASN1FormatException("Not a string type: " + identifier);
    }

    /**
     * Read a string from a stream and return its text.
     */
    public static String inputValue(InputStream is) throws IOException {
        return new ASN1String(is).getValue();
    }

    /**
     * Whether the identifier is that of a universal string type.
     */
    static boolean isStringTag(int id) {
        switch (id) {
        case 12: case 18: case 19: case 20: case 21: case 22:
        case 25: case 26: case 27: case 28: case 30:
            return true;
        default:
            return false;
        }
    }

    private static String charset(int tag) {
        switch (tag) {
        case 12:
            return "UTF-8";
        case 28:
            return "UTF-32BE";
        case 30:
            return "UTF-16BE";
        default:
            return "ISO-8859-1";
        }
    }

    /**
     * The text.
     */
    public String getValue() {
        try {
            return new String(contents, charset(identifier));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String toString() {
        return getValue();
    }
}
