package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An element held as its identifier octet and contents octets.  It is the
 * base of the universal primitive types, and on its own it carries any
 * element under any tag, as IMPLICIT tagging needs.
 */
public class ASN1GenericPrimitive implements ASN1Object {

    /** The identifier octet. */
    protected int identifier;

    /** The contents octets. */
    protected byte[] contents;

    /**
     * For subclasses, which set the contents.
     *
     * @param identifier the identifier octet.
     */
    protected ASN1GenericPrimitive(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Read any element from a stream.
     */
    public ASN1GenericPrimitive(InputStream is) throws IOException {
        input(is);
    }

    /**
     * The contents of an object under the context-specific tag given
     * (IMPLICIT tagging); the constructed bit of the object is kept.
     *
     * @param v object whose contents are taken.
     * @param tag context-specific tag number.
     */
    public ASN1GenericPrimitive(ASN1Object v, int tag) {
        this(v, tag, 2);
    }

    /**
     * The contents of an object under the tag and class given.
     *
     * @param v object whose contents are taken.
     * @param tag tag number.
     * @param tagClass 0 universal, 1 application, 2 context-specific, 3 private.
     */
    public ASN1GenericPrimitive(ASN1Object v, int tag, int tagClass) {
        try {
            ASN1GenericPrimitive p = new ASN1GenericPrimitive(
                new ByteArrayInputStream(Utils.toBytes(v)));
            identifier = (tagClass << 6) | (p.identifier & ASN1Utils.CONSTRUCTED) | tag;
            contents = p.contents;
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Read the element, keeping its identifier and contents.
     */
    public void input(InputStream is) throws IOException {
        identifier = ASN1Utils.readIdentifier(is);
        contents = ASN1Utils.readContents(is, ASN1Utils.readLength(is));
    }

    /**
     * The contents read as the universal type given, as if the element had
     * been written with that tag (the constructed bit kept).
     *
     * @param tag universal tag number.
     *
     * @return an object of the class of that type, as
     * ASN1Utils.inputObject gives it.
     */
    public ASN1Object withTag(int tag) throws IOException {
        int id = (identifier & ASN1Utils.CONSTRUCTED) | tag;
        return ASN1Utils.inputObject(
            new ByteArrayInputStream(ASN1Utils.encode(id, contents)));
    }

    /**
     * Check that the element read has the universal primitive tag given.
     */
    protected void checkTag(int tag) throws ASN1FormatException {
        if (identifier != tag)
            throw new ASN1FormatException("Expected tag " + tag
                                          + ", got identifier " + identifier);
    }

    public void output(OutputStream os) throws IOException {
        ASN1Utils.writeHeader(os, identifier, contents.length);
        os.write(contents);
    }

    public int length() {
        return ASN1Utils.headerLength(contents.length) + contents.length;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ASN1GenericPrimitive))
            return false;
        ASN1GenericPrimitive p = (ASN1GenericPrimitive)o;
        return identifier == p.identifier
            && Utils.areEqual(contents, p.contents);
    }

    public int hashCode() {
        return identifier ^ java.util.Arrays.hashCode(contents);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        sb.append(identifier).append("] ").append(Utils.toHexString(contents));
        return sb.toString();
    }
}
