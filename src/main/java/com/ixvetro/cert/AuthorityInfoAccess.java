package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Where and how to reach the services of an authority:
 * <pre>
 * AuthorityInfoAccessSyntax ::= SEQUENCE SIZE (1..MAX) OF AccessDescription
 *
 * AccessDescription ::= SEQUENCE {
 *     accessMethod     OBJECT IDENTIFIER,
 *     accessLocation   GeneralName }
 * </pre>
 * Access methods are for example {@link PKIX#id_ad_ocsp}.
 */
public class AuthorityInfoAccess implements ASN1Object {

    private Vector methods = new Vector();
    private Vector locations = new Vector();

    /**
     * Construct a list with one access description.
     *
     * @param method The access method
     * @param location The access location
     */
    public AuthorityInfoAccess(ASN1ObjectID method, GeneralName location) {
	addAccessDescription(method, location);
    }

    /**
     * Construct the list from its DER encoding.
     *
     * @param is The stream to read from
     */
    public AuthorityInfoAccess(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Add an access description.
     *
     * @param method The access method
     * @param location The access location
     */
    public void addAccessDescription(ASN1ObjectID method, GeneralName location) {
	methods.addElement(method);
	locations.addElement(location);
    }

    /**
     * Return the number of access descriptions.
     */
    public int size() {
	return methods.size();
    }

    /**
     * Return the access method of the i-th access description.
     *
     * @param i The position of the access description
     */
    public ASN1ObjectID getAccessMethod(int i) {
	return (ASN1ObjectID) methods.elementAt(i);
    }

    /**
     * Return the access location of the i-th access description.
     *
     * @param i The position of the access description
     */
    public GeneralName getAccessLocation(int i) {
	return (GeneralName) locations.elementAt(i);
    }

    /**
     * Read the list from its DER encoding, replacing its contents.
     */
    public void input(InputStream is) throws IOException {
	methods = new Vector();
	locations = new Vector();
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	while (seq.hasMoreData()) {
	    ASN1ConstructedInputStream ad = new ASN1SequenceInputStream(seq);
	    ASN1ObjectID method = new ASN1ObjectID(ad);
	    GeneralName location = new GeneralName(ad);
	    ad.terminate();
	    addAccessDescription(method, location);
	}
	seq.terminate();
    }

    /**
     * Write the DER encoding of the list.
     */
    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    /**
     * Return the length of the DER encoding of the list.
     */
    public int length() {
	return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	for (int i = 0; i < methods.size(); i++) {
	    ASN1Sequence ad = new ASN1Sequence();
	    ad.addElement((ASN1Object) methods.elementAt(i));
	    ad.addElement((ASN1Object) locations.elementAt(i));
	    seq.addElement(ad);
	}
	return seq;
    }

    /**
     * Return a printable form of the list.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("{");
	for (int i = 0; i < methods.size(); i++) {
	    if (i > 0)
		sb.append(",");
	    sb.append(" { accessMethod = ")
		.append(((ASN1ObjectID) methods.elementAt(i)).toStringCompact())
		.append(", accessLocation = ")
		.append(locations.elementAt(i))
		.append(" }");
	}
	return sb.append(" }").toString();
    }
}
