/*
 * Holds an ordered list of AttributeTypeAndValue entries together with a Hashtable that indexes
 * them by type, so lookups by type are direct while the Vector keeps the order used for encoding.
 * Adding an entry keeps at most one per type, but input can leave repeats in the Vector. Its ASN.1
 * form is a SEQUENCE of the entries, built once and cached in contents. Every path that changes
 * the list through this class clears that cache.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AttributeTypeAndValueList
    implements ASN1Object, Cloneable
{
    public AttributeTypeAndValueList()
    {
    }

    public AttributeTypeAndValueList(InputStream in) throws IOException
    {
	input(in);
    }

    /**
     * If an entry of the same type exists, it is removed from the Vector and the new one is
     * appended at the end, so a replaced type moves to the last position; returns the replaced
     * entry or null.
     */
    public AttributeTypeAndValue addAttribute(AttributeTypeAndValue a)
    {
	AttributeTypeAndValue oldVal =
	    (AttributeTypeAndValue) attrMap.get(a.getType());

	if (oldVal != null) {
	    attributes.removeElement(oldVal);
	}

	attributes.addElement(a);
	attrMap.put(a.getType(), a);

	update();

	return oldVal;
    }

    public AttributeTypeAndValue addAttribute(ASN1ObjectID type, ASN1Object value)
    {
	return addAttribute(new AttributeTypeAndValue(type, value));
    }

    public AttributeTypeAndValue getAttribute(ASN1ObjectID type)
    {
	AttributeTypeAndValue a = null;
	
	if (hasAttribute(type)) {
	    a = (AttributeTypeAndValue) attrMap.get(type);
	}

	return a;
    }

    public ASN1Object getAttributeValue(ASN1ObjectID type)
    {
	ASN1Object value = null;
	
	AttributeTypeAndValue a = getAttribute(type);
	if (a != null) {
	    value = a.getValue();
	}

	return value;
    }

    public boolean isEmpty()
    {
	return attributes.isEmpty();
    }

    public boolean hasAttribute(ASN1ObjectID type)
    {
	return attrMap.containsKey(type);
    }

    public Enumeration types()
    {
	return attrMap.keys();
    }

    /**
     * Only the Vector and Hashtable are copied, so the clone shares the entry objects with this
     * list; super.clone also carries over the cached contents reference.
     */
    public Object clone()
    {
	try {
	    AttributeTypeAndValueList atavl =
		(AttributeTypeAndValueList) super.clone();

	    atavl.attributes = (Vector) attributes.clone();
	    atavl.attrMap = (Hashtable) attrMap.clone();

	    return atavl;
	} catch (CloneNotSupportedException e) {
	    throw new InternalError(e.toString());
	}
    }

    /**
     * For entries A and B this gives "{ A, B }", and for an empty list "{ }".
     */
    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	buf.append('{');
	int size = attributes.size();
	for (int i=0;i<size;i++) {
	    buf.append(" ").append(attributes.elementAt(i));
	    if (i < size-1) {
		buf.append(',');
	    }
	}
	buf.append(" }");
	return buf.toString();
    }

    public Vector elements()
    {
	return attributes;
    }

    public int size()
    {
	return attributes.size();
    }

    public AttributeTypeAndValue elementAt(int i)
    {
	return (AttributeTypeAndValue) attributes.elementAt(i);
    }

    /**
     * Unlike addAttribute, repeated types in the input are all kept in the Vector while the
     * Hashtable keeps only the last one for each type.
     */
    public void input(InputStream in) throws IOException
    {
	attributes.removeAllElements();
	attrMap.clear();

	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
	while(seq.hasMoreData()) {
	    AttributeTypeAndValue a = new AttributeTypeAndValue(seq);
	    attributes.addElement(a);
	    attrMap.put(a.getType(), a);
	}
	seq.terminate();

	update();
    }

    public void output(OutputStream out) throws IOException
    {
	toASN1().output(out);
    }

    public int length()
    {
	return toASN1().length();
    }

    ASN1Sequence toASN1()
    {
	//
	// caching: only generate the Node if we don't have one,
	// we don't get any notification of changes to the Vector
	//
	if (contents == null) {
	    contents = new ASN1Sequence(attributes);
	}

	return contents;
    }

    private void update()
    {
	contents = null;
    }

    /**
     * Encoding order; must hold the same entries that attrMap indexes.
     */
    private Vector attributes = new Vector();
    /**
     * Keyed by ASN1ObjectID type, for hasAttribute, getAttribute and types().
     */
    private Hashtable attrMap = new Hashtable();

    /**
     * Cached encoding; null means toASN1 rebuilds it from attributes.
     */
    private transient ASN1Sequence contents;
}
