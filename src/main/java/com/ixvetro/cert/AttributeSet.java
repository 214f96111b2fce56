package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A set of attributes holding at most one attribute of each type:
 * <pre>
 * Attributes ::= SET OF Attribute
 * </pre>
 */
public class AttributeSet implements ASN1Object {

    private Vector attributes = new Vector();
    private Hashtable byType = new Hashtable();

    /**
     * Construct an empty set.
     */
    public AttributeSet() {
    }

    /**
     * Construct a set from its DER encoding.
     *
     * @param is The stream to read the SET OF Attribute from
     */
    public AttributeSet(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Add an attribute. An attribute of the same type already in the set is
     * replaced.
     *
     * @param a The attribute to add
     *
     * @return The attribute replaced, or null
     */
    public Attribute addAttribute(Attribute a) {
	Attribute old = (Attribute) byType.get(a.getType());
	if (old != null) {
	    attributes.setElementAt(a, attributes.indexOf(old));
	} else {
	    attributes.addElement(a);
	}
	byType.put(a.getType(), a);
	return old;
    }

    /**
     * Return the attribute of the given type, or null.
     *
     * @param type The attribute type
     */
    public Attribute getAttribute(ASN1ObjectID type) {
	return (Attribute) byType.get(type);
    }

    /**
     * Return the attributes, in the order they were added or read, as a
     * Vector of {@link Attribute}. The Vector is a copy.
     */
    Vector getAttributes() {
	return (Vector) attributes.clone();
    }

    /**
     * Return the attributes as a DER SET OF Attribute.
     */
    public ASN1Set toASN1Set() {
	return new ASN1Set((Vector) attributes.clone());
    }

    /**
     * Read the set from its DER encoding, replacing its contents.
     */
    public void input(InputStream is) throws IOException {
	attributes = new Vector();
	byType = new Hashtable();
	ASN1ConstructedInputStream set = new ASN1SetInputStream(is);
	while (set.hasMoreData())
	    addAttribute(new Attribute(set));
	set.terminate();
    }

    /**
     * Write the DER encoding of the set.
     */
    public void output(OutputStream os) throws IOException {
	toASN1Set().output(os);
    }

    /**
     * Return the length of the DER encoding of the set.
     */
    public int length() {
	return toASN1Set().length();
    }

    /**
     * Return a printable form of the set.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("{");
	for (int i = 0; i < attributes.size(); i++) {
	    if (i > 0)
		sb.append(",");
	    sb.append(" ").append(attributes.elementAt(i));
	}
	return sb.append(" }").toString();
    }
}
