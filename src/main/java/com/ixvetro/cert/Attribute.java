package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An attribute: a type and a set of values.
 * <pre>
 * Attribute ::= SEQUENCE {
 *     type     OBJECT IDENTIFIER,
 *     values   SET OF ANY DEFINED BY type }
 * </pre>
 * Values read from a stream are kept as read, so that each re-encodes to
 * the same bytes.
 */
public class Attribute implements ASN1Object {

    private ASN1ObjectID type;
    private Vector values = new Vector();

    /**
     * Construct an attribute with one value.
     *
     * @param type The attribute type
     * @param value The value
     */
    public Attribute(ASN1ObjectID type, ASN1Object value) {
	this.type = type;
	values.addElement(value);
    }

    /**
     * Construct an attribute from its DER encoding.
     *
     * @param is The stream to read from
     */
    public Attribute(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Return the attribute type.
     */
    public ASN1ObjectID getType() {
	return type;
    }

    /**
     * Return the values, a Vector of ASN1Object.
     */
    public Vector getValues() {
	return values;
    }

    /**
     * Read the attribute from its DER encoding.
     */
    public void input(InputStream is) throws IOException {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	type = new ASN1ObjectID(seq);
	values = new Vector();
	ASN1ConstructedInputStream set = new ASN1SetInputStream(seq);
	while (set.hasMoreData())
	    values.addElement(ASN1Utils.inputObject(set));
	set.terminate();
	seq.terminate();
    }

    /**
     * Write the DER encoding of the attribute.
     */
    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    /**
     * Return the length of the DER encoding of the attribute.
     */
    public int length() {
	return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(type);
	seq.addElement(new ASN1Set((Vector) values.clone()));
	return seq;
    }

    /**
     * Return a printable form of the attribute.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("{ type = ")
	    .append(type.toStringCompact()).append(", values = {");
	for (int i = 0; i < values.size(); i++) {
	    if (i > 0)
		sb.append(",");
	    sb.append(" ").append(values.elementAt(i));
	}
	return sb.append(" } }").toString();
    }
}
