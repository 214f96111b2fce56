package com.ixvetro.ASN1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for reading and writing DER identifier and length octets.
 */
public class ASN1Utils {

    /** Bit of an identifier octet marking a constructed encoding. */
    static final int CONSTRUCTED = 0x20;

    private ASN1Utils() {}

    /**
     * The object's encoding with its identifier replaced by the
     * context-specific tag given, the constructed bit kept (IMPLICIT tagging).
     *
     * @param o object to tag.
     * @param tag context-specific tag number.
     */
    public static ASN1Object addImplicitTag(ASN1Object o, int tag) {
        return new ASN1GenericPrimitive(o, tag);
    }

    /**
     * Read any element: a universal primitive comes back as its own class,
     * a SEQUENCE as ASN1Sequence, a SET as ASN1Set, any other constructed
     * element as ASN1GenericConstructed and any other primitive as
     * ASN1GenericPrimitive.  Each writes back the bytes read.
     *
     * @param is stream positioned at the element.
     */
    public static ASN1Object inputObject(InputStream is) throws IOException {
        int id = readIdentifier(is);
        byte[] contents = readContents(is, readLength(is));
        InputStream in = new ByteArrayInputStream(encode(id, contents));
        if (id == 0x30)
            return new ASN1Sequence(in);
        if (id == 0x31)
            return new ASN1Set(in);
        if ((id & CONSTRUCTED) != 0)
            return new ASN1GenericConstructed(in);
        if ((id & 0xc0) != 0)
            return new ASN1GenericPrimitive(in);
        switch (id) {
        case 1:
            return new ASN1Boolean(in);
        case 2:
            return new ASN1Integer(in);
        case 3:
            return new ASN1BitString(in);
        case 4:
            return new ASN1OctetString(in);
        case 5:
            return new ASN1Null(in);
        case 6:
            return new ASN1ObjectID(in);
        case 23:
        case 24:
            return new ASN1Date(in);
        default:
            if (ASN1String.isStringTag(id))
                return new ASN1String(in);
            return new ASN1GenericPrimitive(in);
        }
    }

    /**
     * Read an identifier octet.  Tag numbers above 30 are not supported.
     */
    static int readIdentifier(InputStream is) throws IOException {
        int id = is.read();
        if (id < 0)
            throw new EOFException("End of stream before ASN.1 element");
        if ((id & 0x1f) == 0x1f)
            throw new ASN1FormatException("High tag numbers not supported");
        return id;
    }

    /**
     * Read definite length octets.
     */
    static int readLength(InputStream is) throws IOException {
        int b = readByte(is);
        if (b < 0x80)
            return b;
        int n = b & 0x7f;
        if (n == 0)
            throw new ASN1FormatException("Indefinite length not allowed");
        if (n > 4)
            throw new ASN1FormatException("Length too long");
        int len = 0;
        for (int i = 0; i < n; i++)
            len = (len << 8) | readByte(is);
        if (len < 0)
            throw new ASN1FormatException("Negative length");
        return len;
    }

    /**
     * Read exactly len octets.
     */
    static byte[] readContents(InputStream is, int len) throws IOException {
        byte[] buf = new byte[len];
        int off = 0;
        while (off < len) {
            int n = is.read(buf, off, len - off);
            if (n < 0)
                throw new EOFException("End of stream inside ASN.1 element");
            off += n;
        }
        return buf;
    }

    private static int readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0)
            throw new EOFException("End of stream inside ASN.1 length");
        return b;
    }

    /**
     * Number of identifier and length octets for contents of the length given.
     */
    static int headerLength(int len) {
        if (len < 0x80)
            return 2;
        int n = 1;
        while ((len >>>= 8) != 0)
            n++;
        return 2 + n;
    }

    /**
     * Write identifier and length octets.
     */
    static void writeHeader(OutputStream os, int id, int len) throws IOException {
        os.write(id);
        if (len < 0x80) {
            os.write(len);
            return;
        }
        int n = headerLength(len) - 2;
        os.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            os.write(len >>> (8 * i));
    }

    /**
     * A whole encoding from identifier and contents.
     */
    static byte[] encode(int id, byte[] contents) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(contents.length + 6);
        try {
            writeHeader(bos, id, contents.length);
            bos.write(contents);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return bos.toByteArray();
    }
}
