/*
 * Represents one GeneralName, a choice between name forms each marked by a context tag from 0 to
 * 8, as a Type plus an ASN1Object value. input reads the first tag byte and selects the Type from
 * its low five bits. It pushes back a universal tag byte so the ordinary parser for that value
 * class can read the body. Output reverses this: getContents adds an implicit context tag, or
 * wraps a directory name in a constructed [4], and caches the result until the value changes. Type
 * 5 is neither parsed nor encoded here.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class GeneralName 
    implements ASN1Object
{
    /**
     * Fixed instances only, since the constructor is private; equals compares them by identity.
     */
    public static class Type
    {
	public static final Type OTHER_NAME	      = 
            new Type(0, "otherName");
	public static final Type RFC822_NAME          = 
            new Type(1, "rfc822Name");
	public static final Type DNS_NAME             = 
            new Type(2, "dNSName");
	public static final Type X400_ADDRESS         = 
            new Type(3, "x400Address");
	public static final Type DIRECTORY_NAME       = 
            new Type(4, "directoryName");
	public static final Type EDI_PARTY_NAME	      = 
            new Type(5, "ediPartyName");
	public static final Type URI		      = 
            new Type(6, "uniformResourceIdentifier");
	public static final Type IP_ADDRESS	      = 
            new Type(7, "iPAddress");
	public static final Type REGISTERED_ID	      = 
            new Type(8, "registeredID");

	private Type(int t, String n)
	{
	    tag = t;
	    name = n;
	}

	private int getTag() { return tag; }
	public String toString() { return name; }

	private int tag;
	private String name;
    }

    public GeneralName(Type t, ASN1Object v)
    {
	initialize(t, v);
    }

    public GeneralName(Type t, String v)
    {
	// the string is stored with universal tag 22 for every type
	this(t, new ASN1String(v, 22));
    }

    public GeneralName(X500Name name)
    {
	this(Type.DIRECTORY_NAME, name);
    }

    public GeneralName(InputStream in) throws IOException
    {
	input(in);
    }

    /**
     * Clears the cached encoding so that it matches the new type and value.
     */
    private void initialize(Type t, ASN1Object v)
    {
	contents = null;
	type = t;
	value = v;
    }

    public Type getType() { return type; }
    public ASN1Object getValue() { return value; }

    /**
     * Two GeneralNames are equal when their Types match and their values encode to the same bytes.
     * Any other ASN1Object is compared with this name's value bytes only, so the Type plays no
     * part there.
     */
    public boolean equals(Object other)
    {
	if (this == other) {
	    return true;
	}
	if (other == null) {
	    return false;
	}

	if (getClass() == other.getClass()) {
	    GeneralName name = (GeneralName) other;
	    return (type == name.type 
		    ? 
		    Utils.areEqual(Utils.toBytes(value), Utils.toBytes(name.value)) 
		    : 
		    false);
	} else if (other instanceof ASN1Object) {
	    return Utils.areEqual(Utils.toBytes(value), Utils.toBytes((ASN1Object) other));
	} else {
	    return false;
	}
    }

    public String toString()
    {
	return (value == null 
		? 
		"" 
		: 
		new StringBuffer().append("{ ").append(type).append(": ").append(value).append(" }").toString());
    }

    /**
     * A caller's PushbackInputStream is reused so the byte pushed back here is read from that same
     * stream. For example, 0x82 gives tag 2 and form 0, so 0x16 is pushed back and read as an
     * IA5String dNSName. Tag 5, and anything in the low five bits above 8, throws.
     */
    public void input(InputStream in) throws IOException
    {
	PushbackInputStream pushback;
	if(in instanceof PushbackInputStream) {
	    pushback = (PushbackInputStream) in;
	} else {
	    pushback = new PushbackInputStream(in);
	}

	int t = pushback.read();
	if(t==-1) {
	    throw new EOFException();
	}

	Type type;
	ASN1Object value;

	int tag = t & 0x1f;
	// keep the constructed bit, replace the context tag by the universal one
	int form = (t & 0x20);
	switch (tag) {
	case 0:
	    type = Type.OTHER_NAME;
	    pushback.unread(4|form);
	    value = new ASN1OctetString(pushback);
	    break;
	case 1:
	    type = Type.RFC822_NAME;
	    pushback.unread(0x16|form);
	    value = new ASN1String(pushback);
	    break;
	case 2:
	    type = Type.DNS_NAME;
	    pushback.unread(0x16|form);
	    value = new ASN1String(pushback);
	    break;
	case 3:
	    type = Type.X400_ADDRESS;
	    pushback.unread(4|form);
	    value = new ASN1OctetString(pushback);
	    break;
	case 4:
	    type = Type.DIRECTORY_NAME;
	    // The directory name is kept explicit: the original [4] byte goes back, the whole element
	    // is opened as a constructed stream, and the X500Name is parsed inside it.
	    pushback.unread(t);
	    {
		ASN1ConstructedInputStream cis = 
		    new ASN1ConstructedInputStream(pushback, 4);
		value = new X500Name(cis);
		cis.terminate();
	    }
	    break;
	case 6:
	    type = Type.URI;
	    pushback.unread(0x16|form);
	    value = new ASN1String(pushback);
	    break;
	case 7:
	    type = Type.IP_ADDRESS;
	    pushback.unread(4|form);
	    value = new ASN1OctetString(pushback);
	    break;
	case 8:
	    type = Type.REGISTERED_ID;
	    pushback.unread(6|form);
	    value = new ASN1ObjectID(pushback);
	    break;
	default:
	    throw new ASN1FormatException("Unrecognized tag for GeneralName");
	}

	initialize(type, value);
    }

    /**
     * Primitive forms get their universal tag replaced by the context tag, while a directory name
     * keeps its own encoding inside a constructed [4]. Type 5 has no case here and leaves contents
     * null.
     */
    private ASN1Object getContents()
    {
	if (contents == null) {
	    switch (type.getTag()) {
	    case 0:
	    case 1:
	    case 2:
	    case 3:
	    case 6:
	    case 7:
	    case 8:
		contents = ASN1Utils.addImplicitTag(value,
						    type.getTag());
		break;
		
	    case 4:
		contents = new ASN1GenericConstructed
		    (value, type.getTag());
		break;
		
	    case 5:
	    default:
		break;
	    }
	}

	return contents;
    }

    public void output(OutputStream out) throws IOException
    {
	getContents().output(out);
    }

    public int length()
    {
	return getContents().length();
    }

    private Type type;
    private ASN1Object value;

    /**
     * Cached tagged encoding, rebuilt after initialize clears it.
     */
    private ASN1Object contents = null;
}
