package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A type and one value of that type:
 * <pre>
 * AttributeTypeAndValue ::= SEQUENCE {
 *     type    OBJECT IDENTIFIER,
 *     value   ANY DEFINED BY type }
 * </pre>
 * A value read from a stream is kept as read, so that it re-encodes to
 * the same bytes.
 */
public class AttributeTypeAndValue implements ASN1Object {

    private ASN1ObjectID type;
    private ASN1Object value;

    /**
     * Construct a type and value pair.
     *
     * @param type The type
     * @param value The value
     */
    public AttributeTypeAndValue(ASN1ObjectID type, ASN1Object value) {
	this.type = type;
	this.value = value;
    }

    /**
     * Construct a type and value pair from its DER encoding.
     *
     * @param is The stream to read from
     */
    public AttributeTypeAndValue(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Return the type.
     */
    public ASN1ObjectID getType() {
	return type;
    }

    /**
     * Return the value.
     */
    public ASN1Object getValue() {
	return value;
    }

    /**
     * Read the pair from its DER encoding.
     */
    public void input(InputStream is) throws IOException {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	type = new ASN1ObjectID(seq);
	value = ASN1Utils.inputObject(seq);
	seq.terminate();
    }

    /**
     * Write the DER encoding of the pair.
     */
    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    /**
     * Return the length of the DER encoding of the pair.
     */
    public int length() {
	return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(type);
	seq.addElement(value);
	return seq;
    }

    /**
     * Return a printable form of the pair.
     */
    public String toString() {
	return new StringBuffer().append(type.toStringCompact()).append(" = ")
	    .append(value).toString();
    }
}
