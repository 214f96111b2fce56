package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An X.509 extension:
 * <pre>
 * Extension ::= SEQUENCE {
 *     extnID      OBJECT IDENTIFIER,
 *     critical    BOOLEAN DEFAULT FALSE,
 *     extnValue   OCTET STRING }
 * </pre>
 * The value is kept as the contents of extnValue, the DER encoding of the
 * extension's own structure. Subclasses set it when they are built from
 * their fields, and decode it into their fields while
 * <code>isDecoded</code> is false.
 */
public class X509Extension implements ASN1Object {

    private ASN1ObjectID type;
    private boolean critical = false;
    private byte[] value;

    /**
     * True when the fields of a subclass match the value; an extension read
     * from a stream starts with false.
     */
    protected boolean isDecoded = false;

    /**
     * Construct a non-critical extension of the given type, without a value.
     *
     * @param type The extension type
     */
    public X509Extension(ASN1ObjectID type) {
	this(type, false);
    }

    /**
     * Construct an extension of the given type, without a value.
     *
     * @param type The extension type
     * @param critical Whether the extension is critical
     */
    public X509Extension(ASN1ObjectID type, boolean critical) {
	this.type = type;
	this.critical = critical;
	isDecoded = true;
    }

    /**
     * Construct an extension with the given value.
     *
     * @param type The extension type
     * @param critical Whether the extension is critical
     * @param value The contents of extnValue
     */
    public X509Extension(ASN1ObjectID type, boolean critical, byte[] value) {
	this.type = type;
	this.critical = critical;
	this.value = value;
    }

    /**
     * Construct an extension from its DER encoding.
     *
     * @param is The stream to read the extension from
     */
    public X509Extension(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Return the extension type.
     */
    public ASN1ObjectID getType() {
	return type;
    }

    /**
     * Return whether the extension is critical.
     */
    public boolean getCritical() {
	return critical;
    }

    /**
     * Return the value: the contents of extnValue.
     */
    public byte[] getValue() {
	return value;
    }

    /**
     * Set the value: the contents of extnValue.
     *
     * @param value The encoded value
     */
    public void setValue(byte[] value) {
	this.value = value;
    }

    /**
     * Read the extension from its DER encoding.
     */
    public void input(InputStream is) throws IOException {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	type = new ASN1ObjectID(seq);
	critical = false;
	// BOOLEAN, identifier 0x01
	if (seq.getCurrentIdentifier() == 0x01)
	    critical = ASN1Boolean.inputValue(seq);
	value = ASN1OctetString.inputValue(seq);
	seq.terminate();
	isDecoded = false;
    }

    /**
     * Write the DER encoding of the extension.
     */
    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    /**
     * Return the length of the DER encoding of the extension.
     */
    public int length() {
	return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(type);
	// DER leaves out a BOOLEAN that has its default value
	if (critical)
	    seq.addElement(new ASN1Boolean(true));
	seq.addElement(new ASN1OctetString(value != null ? value : new byte[0]));
	return seq;
    }

    /**
     * Return a printable form of the extension.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("X509Extension {oid = ")
	    .append(type != null ? type.toStringCompact() : "")
	    .append(", critical = ")
	    .append(critical)
	    .append(", value = ");
	if (value != null)
	    sb.append(Utils.toHexString(value));
	return sb.append("}").toString();
    }
}
