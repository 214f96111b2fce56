package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Acceptable response types extension.
 * <pre>
 *     id-pkix-ocsp-response      OBJECT IDENTIFIER ::= { id-pkix-ocsp 4 }
 *
 *     id-pkix-ocsp-basic         OBJECT IDENTIFIER ::= { id-pkix-ocsp-response 1 }
 * </pre>
 * The value of the OCSP acceptable response types extension
 * is a SEQUENCE of OBJECT IDENTIFIER, one per
 * acceptable response type.
 * 
 * The acceptable response types are encoded with the following ASN.1 structure:
 * <pre>
 * OCSPAcceptableResponses ::= SEQUENCE OF OBJECT IDENTIFIER
 * </pre>
 * 
 * Example of constructing extension for OCSP request messages:
 * <pre>
 *     AcceptableResponseTypeExtension x = new AcceptableResponseTypeExtension();
 * 
 *     x.addAcceptableResponse(ACCEPTABLE_RESPONSE_TYPE);
 *     // x contains the encoded definition of the extension.
 * </pre>
 *
 * Example of retrieving information found in an OCSP response extension:
 * <pre>
 *     // Suppose ocspExtension is an instance of X509Extension,
 *     // and we know this instance contains an encoded acceptable response type extension.
 * 
 *     AcceptableResponseTypeExtension x = new AcceptableResponseTypeExtension(ocspExtension.getDEREncoded());
 * 
 *     // Now x contains the parsed ASN1 structure,
 *     // in this instance a vector of object identifiers.
 * 
 *     // Get the acceptable response types.
 * 
 *     Enumeration acceptables = x.acceptableResponses();
 * </pre>
 * 
 * @see com.ixvetro.cert.X509Extension
 *
 * @see #AcceptableResponseTypeExtension()
 * @see #AcceptableResponseTypeExtension(InputStream)
 *
 * @see #addAcceptableResponse(ASN1ObjectID)
 * @see #acceptableResponses()
 *
 */

public class AcceptableResponseTypeExtension extends X509Extension {

    /**
     * The extension identifier is fixed, so every instance is written under this one object
     * identifier.
     */
    private static final ASN1ObjectID TYPE =
    OCSP.id_pkix_ocsp_response;

    /**
     * The list starts empty and only addAcceptableResponse filters out duplicates.
     */
    private Vector acceptableRespTab = new Vector();

    /**
     * Constructs an initial extension value,
     * with no designation of acceptable response type.
     */

    public AcceptableResponseTypeExtension() {
	super(TYPE);
    }

    /**
     * 
     * Constructs an extension associated with a known
     * acceptable response type.
     * 
     * @param resp the acceptable response type
     */

    public AcceptableResponseTypeExtension(ASN1ObjectID resp) {
	this(resp, false);
    }

    /**
     * Constructs a criticalized acceptable response type extension.
     *
     * @param resp the acceptable response type
     * @param critical whether or not this extension is critical
     */
    
    public AcceptableResponseTypeExtension(ASN1ObjectID resp, boolean critical) {
	super(TYPE, critical);
	acceptableRespTab.addElement(resp);
	// need to set value now
	setValue(toByteArray());
    }
    
    /**
     * Constructs an extension from an InputStream
     * of the encoded parsed ASN.1
     * value.
     *
     * @param is the InputStream from which to derive the value.
     */

    public AcceptableResponseTypeExtension(InputStream is) 
	throws IOException {
	// The list is not filled here; it is decoded from the stored value on the first call to
	// acceptableResponses().
	super(is);
    }
    
    
    /**
     * Adds an acceptable response.
     * 
     *
     * @param resp the acceptable response
     */
    
    public void addAcceptableResponse(ASN1ObjectID resp) {
	// Duplicates are detected with equals(), so an identifier already present is skipped.
	if (!acceptableRespTab.contains(resp)) {
	    acceptableRespTab.addElement(resp);
	}
	// The value is re-encoded even when nothing was added, so the value always mirrors the list.
	setValue(toByteArray());
    }

    /**
     * Gets the acceptable response object IDs.
     *
     * @return an enumeration of the acceptable responses of type {@link ASN1ObjectID}
     */
    
    public Enumeration acceptableResponses() {
	if (!isDecoded) {
	    decodeValue();
	}
	return acceptableRespTab.elements();
    }

    /**
     * An empty list encodes as an empty SEQUENCE. Setting isDecoded marks the list as matching the
     * value, so it will not be parsed again.
     */
    private byte[] toByteArray() {
		ASN1Sequence seq = new ASN1Sequence();
		Enumeration en = acceptableRespTab.elements();
		while (en.hasMoreElements()) {
	    	seq.addElement((ASN1ObjectID) en.nextElement());
		}
		byte[] retVal = Utils.toBytes(seq);
		isDecoded = true;
		return retVal;
	}

    private void decodeValue() {
		// get the acceptable responses
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(getValue());
			ASN1ConstructedInputStream seqis = new ASN1SequenceInputStream(bais);
			// The list is reset before parsing. Each addAcceptableResponse call re-encodes the
			// value, so the stored value ends up as the deduplicated list.
			acceptableRespTab = new Vector();
			while (seqis.hasMoreData()) {
	    		addAcceptableResponse(new ASN1ObjectID(seqis));
			}
			seqis.terminate();
		}
		catch (IOException ioe) {
	    // The exception is unchecked because acceptableResponses() declares no checked exceptions.
	    throw new IllegalStateException(ioe.toString());
		}
		isDecoded = true;
    }
    
    /**
     * This prints the list as it stands and does not decode it, so a stream-built instance shows
     * no types until acceptableResponses() runs.
     */
    public String toString() {
		StringBuffer localBuff = 
			new StringBuffer("Acceptable response type extension: "); 
	
		Enumeration en = acceptableRespTab.elements();
		while (en.hasMoreElements()) {
	    	localBuff.append(en.nextElement());
	    	localBuff.append("; ");
		}

		return localBuff.toString();
    }

}
