package com.ixvetro.ASN1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ASN.1 SEQUENCE.  One built with addElement is encoded from its elements;
 * one read from a stream writes back exactly the bytes read, and parses its
 * elements only when they are asked for.
 */
public class ASN1Sequence implements ASN1Object {

    /** The identifier octet. */
    protected int identifier;

    /** The elements, null while a read encoding is not parsed. */
    protected Vector elements;

    /** The encoding read from a stream, null once elements change. */
    protected byte[] encoding;

    /**
     * An empty sequence.
     */
    public ASN1Sequence() {
        this(new Vector());
    }

    /**
     * A sequence of the elements given.
     *
     * @param v Vector of ASN1Object.
     */
    public ASN1Sequence(Vector v) {
        this(0x30, v);
    }

    /**
     * Read a whole SEQUENCE from a stream.
     */
    public ASN1Sequence(InputStream is) throws IOException {
        identifier = 0x30;
        input(is);
    }

    /**
     * For subclasses: a constructed element with the identifier given.
     */
    protected ASN1Sequence(int identifier, Vector v) {
        this.identifier = identifier;
        elements = v;
    }

    /**
     * Whether an element with this identifier may be read.
     */
    protected boolean accepts(int id) {
        return id == identifier;
    }

    public void input(InputStream is) throws IOException {
        int id = ASN1Utils.readIdentifier(is);
        if (!accepts(id))
            throw new ASN1FormatException("Expected identifier " + identifier
                                          + ", got " + id);
        identifier = id;
        encoding = ASN1Utils.encode(id, ASN1Utils.readContents(is, ASN1Utils.readLength(is)));
        elements = null;
    }

    /**
     * Add an element at the end.
     */
    public void addElement(ASN1Object o) {
        elements().addElement(o);
        encoding = null;
    }

    /**
     * The elements, in order.
     */
    public Vector elements() {
        if (elements == null) {
            elements = new Vector();
            try {
                ASN1ConstructedInputStream is =
                    new ASN1ConstructedInputStream(new ByteArrayInputStream(encoding));
                while (is.hasMoreData())
                    elements.addElement(ASN1Utils.inputObject(is));
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return elements;
    }

    /**
     * The elements in the order they are written.
     */
    protected Vector outputOrder() {
        return elements;
    }

    private int contentLength() {
        int n = 0;
        for (Enumeration e = outputOrder().elements(); e.hasMoreElements();)
            n += ((ASN1Object)e.nextElement()).length();
        return n;
    }

    public void output(OutputStream os) throws IOException {
        if (encoding != null) {
            os.write(encoding);
            return;
        }
        Vector v = outputOrder();
        ASN1Utils.writeHeader(os, identifier, contentLength());
        for (Enumeration e = v.elements(); e.hasMoreElements();)
            ((ASN1Object)e.nextElement()).output(os);
    }

    public int length() {
        if (encoding != null)
            return encoding.length;
        int n = contentLength();
        return ASN1Utils.headerLength(n) + n;
    }

    public String toString() {
        return elements().toString();
    }
}
