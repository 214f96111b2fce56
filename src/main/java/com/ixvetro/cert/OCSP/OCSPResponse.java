package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>OCSPResponse</code> is the structure returned in an OCSP server's
 * response.
 */
public class OCSPResponse implements ASN1Object {

    /** The response status. */
    private RespStatus respStatus;

    /** The response info. */
    private ResponseInfo responseInfo = null;

    /** ASN.1 encoding of the response. */
    private ASN1Sequence contents;

    /** Create a response with no data. */
    public OCSPResponse() {}

    /** Create a response with given response status. */
    public OCSPResponse(RespStatus status) {
	respStatus = status;
    }

    /** Create a response with given response status and response data. */
    public OCSPResponse(RespStatus status, ResponseInfo info) {
	respStatus = status;
	responseInfo = info;
    }

    /** Create a response from the DER encoding of this response. */
    public OCSPResponse(InputStream is) throws IOException {
	input(is);
    }

    /** Return the response status. */
    public RespStatus getRespStatus() {
	return respStatus;
    }

    /** Set the response status. */
    void setRespStatus(RespStatus status) {
	respStatus = status;
	reset();
    }

    /** Set the response info. */
    void setResponseInfo(ResponseInfo info) {
	responseInfo = info;
	reset();
    }

    /** Return the response info. */
    public ResponseInfo getResponseInfo() {
	return responseInfo;
    }

    /** Return the response type. */
    public ASN1ObjectID getResponseType() {
	return (responseInfo != null)? responseInfo.getResponseType() : null;
    }

    /**
     * Clears the cached encoding first so output reflects the parsed data.
     */
    public void input(InputStream is) throws IOException {

	reset();

	try {
	    ASN1ConstructedInputStream respIn = 
                new ASN1SequenceInputStream(is);

	    // The status is an ENUMERATED on the wire. It is re-tagged as INTEGER (tag 2) so it can be
	    // read as an ASN1Integer.
	    int statusCode = 
                ((ASN1Integer) (new ASN1GenericPrimitive(respIn).
				withTag(2))).intValue();
	    // Code 4 is not defined; it and any other unknown code are rejected.
	    if (statusCode == RespStatus.SUCCESSFUL.getValue()) {
		respStatus = RespStatus.SUCCESSFUL;
	    } else if (statusCode == RespStatus.MALFORMED_REQUEST.getValue()) {
		respStatus = RespStatus.MALFORMED_REQUEST;
	    } else if (statusCode == RespStatus.INTERNAL_ERROR.getValue()) {
		respStatus = RespStatus.INTERNAL_ERROR;
	    } else if (statusCode == RespStatus.TRY_LATER.getValue()) {
		respStatus = RespStatus.TRY_LATER;
	    } else if (statusCode == RespStatus.SIG_REQUIRED.getValue()) {
		respStatus = RespStatus.SIG_REQUIRED;
	    } else if (statusCode == RespStatus.UNAUTHORIZED.getValue()) {
		respStatus = RespStatus.UNAUTHORIZED;
	    } else {
		throw new ASN1FormatException("Unrecognized response status code");
	    }

	    // responseBytes is optional; without it responseInfo is left null.
	    if (respIn.hasMoreData()) {
		ASN1ConstructedInputStream bytesTagIn = 
                    new ASN1ConstructedInputStream(respIn, 0);
		ASN1ConstructedInputStream bytesIn = 
                    new ASN1SequenceInputStream(bytesTagIn);
		// The type OID is read first. The OCTET STRING contents are then parsed separately as that
		// response type.
		responseInfo = ResponseInfo.inputInstance
		    (new ASN1ObjectID(bytesIn),
		     new ByteArrayInputStream(ASN1OctetString.inputValue(bytesIn)));
		bytesIn.terminate();
		bytesTagIn.terminate();
	    } else {
		responseInfo = null;
	    }

	    respIn.terminate();
	} catch (ClassCastException e) {
	    throw new ASN1FormatException(e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException(e.toString());
	}
    }

    private ASN1Sequence toASN1Sequence() {
	if (contents != null) {
	    return contents;
	}

	ASN1Sequence s = new ASN1Sequence();

	// Written as ENUMERATED (universal tag 10). respStatus must be set, or this throws
	// NullPointerException.
	s.addElement(new ASN1GenericPrimitive(new ASN1Integer(respStatus.getValue()), 10, 0));

	// responseBytes is written only for SUCCESSFUL; any responseInfo set with another status is
	// left out of the encoding.
	if (responseInfo != null && 
	    respStatus.getValue() == RespStatus.SUCCESSFUL.getValue()) {
	    ASN1Sequence ss = new ASN1Sequence();
	    ss.addElement(responseInfo.getResponseType());
	    ss.addElement(new ASN1OctetString(Utils.toBytes(responseInfo)));
	    s.addElement(new ASN1GenericConstructed(ss, 0));
	}

	// Once built, the encoding is reused until input, setRespStatus or setResponseInfo clears it.
	contents = s;
	return contents;
    }

    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    public int length() {
	return toASN1Sequence().length();
    }

    /** Reset the data cache in this response. */
    private void reset() {
	contents = null;
    }

    /** Return the printable String of this OCSP response. */
    public String toString() {

	return new StringBuffer("OCSP response: ").
	    append("response statuc = ").append(respStatus).append(
	    (responseInfo != null) ?
	    new StringBuffer("; responseInfo = ").
	    append(responseInfo).toString() : "").toString();
    }

    /**
     * The <code>RespStatus</code> class is a <i>typesafe enum</i> that 
     * encodes the 6 information types defined in an OCSP response.
     */
    public static class RespStatus {

	/** Response has valid confirmations. */
	public static final RespStatus SUCCESSFUL = new RespStatus(0);
	
	/** Illegal confirmation request. */
	public static final RespStatus MALFORMED_REQUEST = new RespStatus(1);
	
	/** Internal error in issures. */
	public static final RespStatus INTERNAL_ERROR = new RespStatus(2);
		    
	/** Try again later. */
	public static final RespStatus TRY_LATER = new RespStatus(3);
	
	/** Must sign the request. */
	public static final RespStatus SIG_REQUIRED = new RespStatus(5);
	
	/** Request unauthorized. */
	public static final RespStatus UNAUTHORIZED = new RespStatus(6);
		
	/** The integer code of this response status. */
	private int value;

	/**
	 * A private constructor, so these six constants are the only instances.
	 */
	private RespStatus(int n) {
	    value = n;
	}

	/**
	 * Return the integer code of this response status. 
	 * @return The integer code matching the response status.
	 */
	public int getValue() {
	    return value;
	}

	/** Return a String representation of this response status. */
	public String toString() {
	    if (value == SUCCESSFUL.getValue()) {
		return "SUCCESSFUL";
	    } else if (value == MALFORMED_REQUEST.getValue()) {
		return "MALFORMED REQUEST";
	    } else if (value == INTERNAL_ERROR.getValue()) {
		return "INTERNAL ERROR";
	    } else if (value == TRY_LATER.getValue()) {
		return "TRY LATER";
	    } else if (value == SIG_REQUIRED.getValue()) {
		return "SIG REQUIRED";
	    } else if (value == UNAUTHORIZED.getValue()) {
		return "UNAUTHORIZED";
	    }
	    // Not reached, since every instance holds one of the six codes above.
	    return null;
	}
    }
}
