package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A constructed element under a context-specific tag: EXPLICIT tagging of
 * one element, or IMPLICIT tagging of a SEQUENCE or SET of them.
 */
public class ASN1GenericConstructed extends ASN1Sequence {

    /**
     * An empty constructed [tag].
     *
     * @param tag context-specific tag number.
     */
    public ASN1GenericConstructed(int tag) {
        this(new Vector(), tag);
    }

    /**
     * EXPLICIT [tag] around one element.
     *
     * @param v the element.
     * @param tag context-specific tag number.
     */
    public ASN1GenericConstructed(ASN1Object v, int tag) {
        this(new Vector(), tag);
        elements.addElement(v);
    }

    /**
     * Constructed [tag] holding the elements given.
     *
     * @param v Vector of ASN1Object.
     * @param tag context-specific tag number.
     */
    public ASN1GenericConstructed(Vector v, int tag) {
        super(0xa0 | tag, v);
    }

    /**
     * Read any constructed element from a stream.
     */
    public ASN1GenericConstructed(InputStream is) throws IOException {
        super(0xa0, null);
        input(is);
    }

    protected boolean accepts(int id) {
        return (id & ASN1Utils.CONSTRUCTED) != 0;
    }
}
