/*
 * Represents one certificate revocation reason code from 0 to 8, with a fixed instance for each
 * code. The instances are gathered in LIST, where a code's position equals its value. Parsing
 * rebuilds the read primitive with tag 2, the universal INTEGER tag, and rejects codes outside
 * 0..8. Writing emits the value with tag 10, the universal ENUMERATED tag.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CRLReason
    implements ASN1Object
{
    private CRLReason(int v)
    {
	value = v;
    }

    /**
     * A parsed instance is a new object, not one of the constants, so compare reasons with
     * getValue() rather than ==.
     */
    public CRLReason(InputStream in) throws IOException
    {
	input(in);
    }

    public static final CRLReason UNSPECIFIED           = new CRLReason(0);
    public static final CRLReason KEY_COMPROMISE        = new CRLReason(1);
    public static final CRLReason CA_COMPROMISE         = new CRLReason(2);
    public static final CRLReason AFFILIATION_CHANGE    = new CRLReason(3);
    public static final CRLReason SUPERSEDED            = new CRLReason(4);
    public static final CRLReason CESSATION_OF_OPERATION= new CRLReason(5);
    public static final CRLReason CERTIFICATE_HOLD      = new CRLReason(6);
    /**
     * Kept in LIST although private so that LIST[i].getValue() == i holds for every i from 0 to 8.
     */
    private static final CRLReason UNUSED               = new CRLReason(7);
    public static final CRLReason REMOVE_FROM_CRL       = new CRLReason(8);

    public static final CRLReason[] LIST = {
	UNSPECIFIED, KEY_COMPROMISE, CA_COMPROMISE, AFFILIATION_CHANGE,
	SUPERSEDED, CESSATION_OF_OPERATION, CERTIFICATE_HOLD, UNUSED,
	REMOVE_FROM_CRL
    };
	    
    public int getValue() { return value; }

    /**
     * Code 7 matches no branch, so an UNUSED reason, which input accepts, prints as null.
     */
    public String toString()
    {
	if (value == UNSPECIFIED.getValue()) {
	    return "UNSPECIFIED";
	} else if (value == KEY_COMPROMISE.getValue()) {
	    return "KEY COMPROMISE";
	} else if (value == CA_COMPROMISE.getValue()) {
	    return "CA COMPROMISE";
	} else if (value == AFFILIATION_CHANGE.getValue()) {
	    return "AFFILIATION CHANGE";
	} else if (value == SUPERSEDED.getValue()) {
	    return "SUPERSEDED";
	} else if (value == CESSATION_OF_OPERATION.getValue()) {
	    return "CESSATION OF OPERATION";
	} else if (value == CERTIFICATE_HOLD.getValue()) {
	    return "CERTIFICATE HOLD";
	} else if (value == REMOVE_FROM_CRL.getValue()) {
	    return "REMOVE FROM CRL";
	} else {
	    return null;
	}
    }

    public void input(InputStream in) throws IOException
    {
	try {
	    ASN1Integer v = (ASN1Integer)
		new ASN1GenericPrimitive(in).withTag(2);
	    value = v.intValue();
	    if(value<0||value>8) {
		throw new ASN1FormatException("Unrecognized crl reason value");
	    }
	} catch(ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	}
    }

    public void output(OutputStream out) throws IOException
    {
	new ASN1GenericPrimitive(new ASN1Integer(value),
				 10,
				 0).output(out);
    }

    /**
     * Builds the same node as output, so the reported length matches the bytes written.
     */
    public int length()
    {
	return (new ASN1GenericPrimitive(new ASN1Integer(value),
					 10,
					 0)).length();
    }

    private int value;
}
