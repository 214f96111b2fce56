package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <code>OCSPRequest</code> is the structure used in an OCSP request.
 */
public class OCSPRequest implements ASN1Object {

    /**
     * Forces OCSP OID registration before any request extensions are parsed.
     */
    static private final OCSP.OIDRegistrar  oidReg = new OCSP.OIDRegistrar();

    private GeneralName requestor = null;
    private Vector      reqList = new Vector();
    private X509ExtensionSet reqExts = null;

    private int version = 0;
    private AlgorithmIdentifier sigAlgID = null;
    private byte[] sigBytes = null;
    private Vector sigCerts = null;

    /**
     * Caches the DER structure of the signed part. It is rebuilt on demand after reset().
     */
    private ASN1Sequence tbs;
    private ASN1Sequence req;

    /**
     * Construct an <code>OCSPRequest</code> without any request info.
     */
    public OCSPRequest() {}

    /**
     * Construct an <code>OCSPRequest</code> out of a 
     * <code>SingleRequest</code>.
     * @param singleReq The request.
     */
    public OCSPRequest(SingleRequest singleReq) {
	addRequest(singleReq);
    }

    /**
     * Construct an <code>OCSPRequest</code> based on the given certificate
     * and issuer's certificate.
     * @param cert The certificate that is subject to status query via OCSP.
     * @param issuer The certificate of the issuer of <code>cert</code>.
     * @exception AlgorithmIdentifierException If the algorithm identifier
     * for CertID cannot be determined.
     * @exception IOException If I/O error occurs during input.
     */
    public OCSPRequest(X509 cert, X509 issuer)
        throws AlgorithmIdentifierException, IOException {

        addRequest(cert, issuer);
    }

    /**
     * Construct an <code>OCSPRequest</code> based on the given certificate
     * and issuer's certificate.
     * @param cert The ceritifcate that is subject to status query via OCSP.
     * @param issuer The certificate of the issuer of <code>cert</code>.
     * @param algID The algorithm identifier used in generating 
     * <code>CertID</code>.
     * @exception AlgorithmIdentifierException If the algorithm 
     * identifier for CertID cannot be determined.
     * @exception IOException If I/O error occurs during input.
     */
    public OCSPRequest(X509 cert, X509 issuer, AlgorithmIdentifier algID)
        throws AlgorithmIdentifierException, IOException {

        addRequest(cert, issuer, algID);
    }

    /**
     * Construct an <code>OCSPRequest</code> from the given input data.
     * @param is Input stream to read from.
     * @exception IOException If I/O error occurs.
     */
    public OCSPRequest(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Return the content of the <code>requestList</code> as an 
     * <code>Enumeration</code>.
     * @return An <code>Enumeration</code> containing the 
     * <code>SingleRequest</code> objects in an OCSP request.
     */
    public Enumeration requests() {
        return reqList.elements();
    }

    /**
     * Add a single request element to the <code>requestList</code>.
     * @param req The request to be added.
     */
    public void addRequest(SingleRequest req) {

	reqList.addElement(req);
	// Every change clears the cached signed part. An existing signature is kept, so sign only
	// after the last change or the signature will not match.
	reset();
    }

    /**
     * Add a single request element to the <code>requestList</code>.
     * This method recieves a cert and its issuer's cert, and adds
     * a single request based on the cert and issuer's cert.
     * @param cert The certificate that is subject to status query via OCSP.
     * @param issuer The certificate of the issuer of <code>cert</code>.
     * @exception AlgorithmIdentifierException If the algorithm 
     * identifier for CertID cannot be determined.
     * @exception IOException If I/O error occurs.
     */
    public void addRequest(X509 cert, X509 issuer) 
        throws AlgorithmIdentifierException, IOException {

	reqList.addElement(new SingleRequest(cert, issuer));
	reset();
    }

    /**
     * Add a single request element to the <code>requestList</code>.
     * This method recieves a cert, its issuer's cert, and an algorithm
     * identifer, and adds a single request based on the cert and issuer's
     * cert.
     * @param cert The certificate that is subject to status query via OCSP.
     * @param issuer The certificate of the issuer of <code>cert</code>.
     * @param algID The algorithm identifier.
     * @exception AlgorithmIdentifierException If the algorithm 
     * identifier for CertID cannot be determined.
     * @exception IOException If I/O error occurs.
     */
    public void addRequest(X509 cert, X509 issuer, AlgorithmIdentifier algID) 
        throws AlgorithmIdentifierException, IOException {

	reqList.addElement(new SingleRequest(cert, issuer, algID));
	reset();
    }

    /**
     * Set the requestor name.
     * @param r The requestor name.
     */
    public void setRequestor(GeneralName r) {
	requestor = r;
	reset();
    }

    /**
     * Get the requestor name.
     * @return The requestor name.
     */
    public GeneralName getRequestor() {
	return requestor;
    }

    /**
     * Add an extension to the <code>requestExtensions</code>.
     * @param ext The extension to add.
     */
    public void addReqExtension(X509Extension ext) {
	// The extension set is created lazily; it stays null while no extension has been added.
	if (reqExts == null) {
	    reqExts = new X509ExtensionSet();
	}
	reqExts.addExtension(ext);
	reset();
    }

    /**
     * Set the <code>requestExtensions</code>.
     * @param eSet The <code>X509ExtensionSet</code> of the request 
     * extensions.
     */
    public void setReqExtensions(X509ExtensionSet eSet) {
	reqExts = eSet;
	reset();
    }

    /**
     * Retrieve the extension with the given object identifier from 
     * <code>requestExtensions</code>.
     * @param obj Object identifier of the request extension to be retrieved. 
     */
    public X509Extension getReqExtension(ASN1ObjectID obj) {
	if (reqExts != null) {
	    return reqExts.getExtension(obj);
	}
	return null;
    }

    /**
     * Return the request extensions for this OCSP request.
     * @return This request's <code>X509ExtensionSet</code> of extensions.
     */
    public X509ExtensionSet getReqExtensions() {
	return reqExts;
    }

    /**
     * Sign the request using the given private key.
     * @param prvKey The private key used in tha signature.
     * @exception SignatureException If signature cannot be successfully 
     * generated. 
     */
    public void sign(PrivateKey prvKey) throws SignatureException {

	// The signature algorithm is chosen from the key.
	Signature engine = Signature.getInstance(prvKey);
	// Only the encoded tbsRequest is signed. The certificates added by addSigVerifyCert are not
	// covered.
	engine.setDocument(Utils.toBytes(tbsRequest()));
	sigAlgID = engine.getAlgID();
	sigBytes = engine.sign();
	// Signing does not change tbsRequest, so only the outer encoding is cleared.
	resetContents();
    }

    /**
     * Sign the request using the given private key and algorithm identifier.
     * @param prvKey The private key used for identification.
     * @param algID The algorithm identifier to use.
     * @exception SignatureException If signature cannot be successfully 
     * generated. 
     */
    public void sign(PrivateKey prvKey, AlgorithmIdentifier algID) 
        throws SignatureException {

	try {
	  Signature engine = Signature.getInstance(algID);
	  engine.setPrivateKey(prvKey);
	  engine.setDocument(Utils.toBytes(tbsRequest()));
	  sigAlgID = engine.getAlgID();
	  sigBytes = engine.sign();
	} catch (AlgorithmIdentifierException aie) {
	    // Lookup and key errors are rethrown as SignatureException so callers deal with one
	    // exception type.
	    throw new SignatureException(aie.toString());
	} catch (InvalidKeyException ike) {
	    throw new SignatureException(ike.toString());
	}
	resetContents();
    }

    /**
     * Add a certificate to the set of certificates used to authenticate
     * the signature.  
     * @param cert The cert to be added.
     */
    public void addSigVerifyCert(X509 cert) {
	// These certificates are written only when the request has a signature; without sigBytes they
	// are dropped from the encoding.
	if (sigCerts == null) {
	    sigCerts = new Vector();
	}
	sigCerts.addElement(cert);
    }

    /**
     * Retrieve the <code>Vector</code> of 
     * certificates used to authenticate the 
     * signature.
     * @return A <code>Vector</code> of 
     * certificates used to authenticate the 
     * signature.
     */
    public Vector getSigVerifyCerts() {
	return sigCerts;
    }

    /**
     * Retrieve the signature algorithm identifier.
     * @return The signature algorithm identifier.
     */
    public AlgorithmIdentifier getSigAlgID() {
	return sigAlgID;
    }

    /**
     * Return the bytes contained in this signature.
     * @return The bytes array for this signature.
     */
    public byte[] getSigBytes() {
	return sigBytes;
    }

    /**
     * Verify the signature of the request using the given public key.  The
     * algorithm used is determined by the <code>sigAlgID</code>.
     * @param pubKey The public key to use in authentication.
     * @return true if the signature is verified correctly.
     * @exception AuthenticationException If an engine cannot be found
     * or the key is invalid.
     */
    public boolean verifySignature(PublicKey pubKey) 
        throws AuthenticationException {
	try {
	  // Needs a signed or parsed signed request; on an unsigned one, sigAlgID and sigBytes are
	  // null.
	  Signature se = Signature.getInstance(sigAlgID);
	  se.setPublicKey(pubKey);
	  // The signed bytes are rebuilt from the parsed fields, not taken from the received input.
	  // Verification therefore relies on re-encoding giving the same DER that was signed.
	  se.setDocument(Utils.toBytes(tbsRequest()));
	  se.setSigBytes(sigBytes);
	  return se.verify();
	} catch (AlgorithmIdentifierException aie) {
	    throw new AuthenticationException(aie.toString());
	} catch (InvalidKeyException ike) {
	    throw new AuthenticationException(ike.toString());
	}
    }

    public void input(InputStream is) throws IOException {

        // Clears cached encodings first so none from earlier contents survive the parse.
        reset();

	try {
	    ASN1ConstructedInputStream reqIn = new ASN1SequenceInputStream(is);
	    inputTbsRequest(reqIn);
	    // The optional signature is an explicit [0] that follows tbsRequest.
	    if (reqIn.getCurrentTag() == 0) {
		ASN1ConstructedInputStream sigTagIn = 
                    new ASN1ConstructedInputStream(reqIn, 0);
		ASN1ConstructedInputStream sigIn = 
                    new ASN1SequenceInputStream(sigTagIn);
		sigAlgID = new AlgorithmIdentifier(sigIn);
		sigBytes = ASN1BitString.inputValue(sigIn);
		// The optional certificate list is an explicit [0] inside the signature.
		if (sigIn.getCurrentTag() == 0) {
		    ASN1ConstructedInputStream certsTagIn =
			new ASN1ConstructedInputStream(sigIn, 0);
		    ASN1ConstructedInputStream certsIn = 
                        new ASN1SequenceInputStream(certsTagIn);
		    sigCerts = new Vector();
		    while (certsIn.hasMoreData()) {
			sigCerts.addElement(new X509(certsIn));
		    }
		    certsIn.terminate();
		    certsTagIn.terminate();
		}
		sigIn.terminate();
		sigTagIn.terminate();
	    } else {
		// Clears any signature from earlier contents when the input has none.
		sigAlgID = null;
		sigBytes = null;
		sigCerts = null;
	    }
	    reqIn.terminate();
	} catch (ASN1FormatException e) {
	    throw new MalformedRequestException(e.toString());
	}
    }

    private void inputTbsRequest(InputStream is) throws IOException {

	ASN1ConstructedInputStream tbsIn = new ASN1SequenceInputStream(is);
	if (tbsIn.getCurrentTag() == 0) {
	    ASN1ConstructedInputStream vin = 
                new ASN1ConstructedInputStream(tbsIn, 0);
	    version = ASN1Integer.inputValue(vin).intValue();
	    // The version is zero-based: OCSP v1 is encoded as 0, and any other value is rejected.
	    if (version != 0) { // for OCSP, only version 1 is defined
		throw new VersionException("Invalid version number");
	    }
	    vin.terminate();
	} else {
	    // An absent version field means the default, 0.
	    version = 0;
	}
	if (tbsIn.getCurrentTag() == 1) {
	    ASN1ConstructedInputStream rin = 
                new ASN1ConstructedInputStream(tbsIn, 1);
	    requestor = new GeneralName(rin);
	    rin.terminate();
	} else {
	    requestor = null;
	}
	ASN1ConstructedInputStream lin = new ASN1SequenceInputStream(tbsIn);
	// Replaces the list, so input overwrites earlier requests instead of appending. An empty
	// requestList yields an empty vector.
	reqList = new Vector();
	while (lin.hasMoreData()) {
	    reqList.addElement(new SingleRequest(lin));
	}
	lin.terminate();
	// Request extensions are an explicit [2].
	if (tbsIn.getCurrentTag() == 2) {
	    ASN1ConstructedInputStream ein = new ASN1ConstructedInputStream(tbsIn, 2);
	    reqExts = new X509ExtensionSet(ein);
	    ein.terminate();
	} else {
	    reqExts = null;
	}
	tbsIn.terminate();
    }

    private ASN1Sequence tbsRequest() {

	if (tbs != null) {
	    return tbs;
	}

	tbs = new ASN1Sequence();
	// Version 0 is the default and is left out of the encoding, as DER requires.
	if (version != 0) {
	    tbs.addElement(new ASN1GenericConstructed
			   (new ASN1Integer(version), 0));
	}
	if (requestor != null) {
	    tbs.addElement(new ASN1GenericConstructed(requestor, 1));
	}
	ASN1Sequence s = new ASN1Sequence();
	Enumeration e = reqList.elements();
	while (e.hasMoreElements()) {
	    s.addElement((SingleRequest) e.nextElement());
	}
	// requestList is always written, even when it is empty.
	tbs.addElement(s);
	if (reqExts != null) {
	    tbs.addElement(new ASN1GenericConstructed(reqExts, 2));
	}
	return tbs;
    }

    private ASN1Sequence toASN1Sequence() {

	if (req != null) {
	    return req;
	}

	ASN1Sequence s = new ASN1Sequence();
	s.addElement(tbsRequest());
	// The signature block is written only when sigBytes is set.
	if (sigBytes != null) {
	    ASN1Sequence sigSeq = new ASN1Sequence(); 
	    sigSeq.addElement(sigAlgID);
	    sigSeq.addElement(new ASN1BitString(sigBytes));
	    // An empty certificate vector is left out, not encoded as an empty sequence.
	    if (sigCerts != null && sigCerts.size() > 0) {
		ASN1Sequence certSeq = new ASN1Sequence();
		Enumeration e = sigCerts.elements();
		while (e.hasMoreElements()) {
		    certSeq.addElement((X509)(e.nextElement()));
		}
		sigSeq.addElement(new ASN1GenericConstructed(certSeq, 0));
	    }
	    s.addElement(new ASN1GenericConstructed(sigSeq, 0));
	}
	return s;
    }

    public void output(OutputStream os) throws IOException {

	toASN1Sequence().output(os);
    }

    public int length() {

	return toASN1Sequence().length();
    }

    /**
     * Reset the content of all encoding and decoding buffers to 
     * <b>null</b>.
     */
    private void reset() {
	// Clears both caches. resetContents clears only the outer encoding, for changes that leave
	// tbsRequest intact.
	tbs = null;
	resetContents();
    }

    private void resetContents() {
	req = null;
    }

    public String toString() {

	StringBuffer sb = new StringBuffer("OCSP Request: ");
	Enumeration e = reqList.elements();
	while (e.hasMoreElements()) {
	    sb.append(e.nextElement());
	    sb.append("; ");
	}
	if (requestor != null) {
	    sb.append(new StringBuffer("requestor = ").
		      append(requestor).append(";").toString());
	}
	if (reqExts != null) {
	    sb.append(new StringBuffer("request extensions : ").
		      append(reqExts).toString());
	}
	return sb.toString();
    }
}
