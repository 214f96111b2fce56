package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An X.509 AlgorithmIdentifier:
 * <pre>
 *   AlgorithmIdentifier ::= SEQUENCE {
 *       algorithm   OBJECT IDENTIFIER,
 *       parameters  ANY DEFINED BY algorithm OPTIONAL }
 * </pre>
 * Two identifiers are equal when their OIDs are equal; the parameters
 * are kept only so that an identifier read from a stream is written back
 * exactly as it was read.
 */
public class AlgorithmIdentifier implements ASN1Object {

    private ASN1ObjectID oid;

    /** The parameters, or null when absent. */
    private ASN1Object params;

    /** The readable name of an AlgID constant, else null. */
    private String name;

    /**
     * Creates one of the AlgID constants, with NULL parameters.
     *
     * @param dotted the algorithm's object identifier
     * @param name the algorithm's readable name
     */
    AlgorithmIdentifier(String dotted, String name) {
        oid = new ASN1ObjectID(dotted);
        params = new ASN1Null();
        this.name = name;
    }

    /**
     * Creates an identifier for an algorithm.  The RSA and digest
     * algorithms of AlgID get NULL parameters, as their specifications
     * require; any other OID gets none.
     *
     * @param oid the algorithm's object identifier
     */
    public AlgorithmIdentifier(ASN1ObjectID oid) {
        this.oid = oid;
        if (known(oid) != null)
            params = new ASN1Null();
        else
            params = null;
    }

    /** The AlgID constant with this OID, or null. */
    private static AlgorithmIdentifier known(ASN1ObjectID oid) {
        for (int i = 0; i < AlgID.all.length; i++) {
            if (AlgID.all[i].oid.equals(oid))
                return AlgID.all[i];
        }
        return null;
    }

    /**
     * Reads an identifier from its DER encoding.
     *
     * @param in the stream holding the encoding
     * @exception IOException the encoding is not an AlgorithmIdentifier
     */
    public AlgorithmIdentifier(InputStream in) throws IOException {
        input(in);
    }

    /**
     * Reads an identifier from its DER encoding.  Parameters are kept as
     * read.
     *
     * @param in the stream holding the encoding
     * @exception IOException the encoding is not an AlgorithmIdentifier
     */
    public void input(InputStream in) throws IOException {
        ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
        oid = new ASN1ObjectID(seq);
        if (seq.hasMoreData())
            params = ASN1Utils.inputObject(seq);
        else
            params = null;
        seq.terminate();
    }

    /**
     * Writes the DER encoding.
     *
     * @param out the stream written to
     * @exception IOException error writing to the stream
     */
    public void output(OutputStream out) throws IOException {
        toASN1Sequence().output(out);
    }

    /**
     * Returns the length of the whole DER encoding.
     *
     * @return the length in bytes
     */
    public int length() {
        return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
        ASN1Sequence seq = new ASN1Sequence();
        seq.addElement(oid);
        if (params != null)
            seq.addElement(params);
        return seq;
    }

    /**
     * Returns the algorithm's object identifier.
     *
     * @return the OID
     */
    public ASN1ObjectID getOID() {
        return oid;
    }

    /**
     * Two identifiers are equal when their OIDs are.
     *
     * @param o the object compared with
     * @return true if <code>o</code> identifies the same algorithm
     */
    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmIdentifier))
            return false;
        return oid.equals(((AlgorithmIdentifier) o).oid);
    }

    /**
     * Returns a hash code consistent with <code>equals</code>.
     *
     * @return the OID's hash code
     */
    public int hashCode() {
        return oid.hashCode();
    }

    /**
     * Returns the algorithm's name, when known, and its OID.
     *
     * @return e.g. "sha1 (1.3.14.3.2.26)"
     */
    public String toString() {
        String dotted = oid.toStringCompact();
        AlgorithmIdentifier k = known(oid);
        if (k == null)
            return dotted;
        return k.name + " (" + dotted + ")";
    }
}
