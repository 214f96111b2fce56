/*
 * Builds, signs, writes and parses a certificate request. The request is a SEQUENCE of an info
 * block, an algorithm identifier and a BIT STRING signature, and the info block holds version 0,
 * the subject, the SubjectPublicKeyInfo and a [0] attribute set. When building, setters and
 * addAttribute call resetAll, which throws away the cached info, signature and encoding. The next
 * output or length then rebuilds the info and signs it again with the private key. When parsing,
 * input keeps the info exactly as read and verifies the signature before returning. Extensions are
 * kept as the value of the PKIX.extensionRequest attribute.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CertificateRequest 
    implements ASN1Object
{
    public CertificateRequest() {}
    public CertificateRequest(X500Name s, KeyPair kp)
    {
	this(s, kp, false);
    }

    /**
     * wrongFormat only matters when there are no attributes; it then leaves out the empty [0]
     * element from the signed info.
     */
    public CertificateRequest(X500Name s, KeyPair kp, boolean wrongFormat)
    {
	subject = s;
	pubKey = kp.getPublic();
	privKey = kp.getPrivate();
	useWrongFormat = wrongFormat;
    }

    public CertificateRequest(InputStream in) throws IOException
    {
	input(in);
    }

    public CertificateRequest(byte [] b) throws IOException
    {
	this(new UnsyncByteArrayInputStream(b));
    }

    public void sign() throws SignatureException
    {
	sign(RandomBitsSource.getDefault());
    }

    /**
     * The info is built here if missing, and reset() afterwards clears only the outer encoding, so
     * the signed bytes and certReqInfo stay identical. An explicitly set sigAlgID is forced onto
     * the Signature; otherwise the algorithm the Signature picks for the key is stored for
     * encoding.
     */
    public void sign(RandomBitsSource rbs) throws SignatureException
    {
	getCertReqInfo();

	try {
	    Signature sig = Signature.getInstance(privKey);
	    if (sigAlgID != null) {
		sig.setAlgID(sigAlgID);
	    } else {
		sigAlgID = sig.getAlgID();
	    }
	    sig.setRandomBitsSource(rbs);

	    sig.setDocument(Utils.toBytes(certReqInfo));
	    sigBytes = sig.sign();
	} catch (AlgorithmIdentifierException e) {
	    throw new SignatureException(e.toString());
	}

	// destroy the old contents node
	reset();
    }

    /**
     * Output of an unsigned request reaches this lazy path, signing it with the default random
     * source.
     */
    public byte [] getSigBytes() throws SignatureException
    {
	// sign lazily if no signature exists yet
	if (sigBytes == null) {
	    sign();
	}

	return sigBytes;
    }

    /**
     * Built once and reused until resetAll; the version 0 written here is the only one input
     * accepts.
     */
    private ASN1Sequence getCertReqInfo()
    {
	if (certReqInfo == null) {
	    certReqInfo = new ASN1Sequence();
	    certReqInfo.addElement(new ASN1Integer(0L));
	    certReqInfo.addElement(subject);
	    certReqInfo.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));

	    //
	    // attributes are wrapped in a context specific constructed
	    // tag of 0; in the wrong format the empty [0] is left out
	    //

	    if (attributes != null) {
		// The set's elements go straight inside the context [0] constructed tag, which takes the
		// place of the SET tag.
		certReqInfo.addElement(
		    new ASN1GenericConstructed(attributes.toASN1Set().elements(),
					       0));
	    } else if (!useWrongFormat) {
		certReqInfo.addElement(
		    new ASN1GenericConstructed(new Vector(),
					       0));
	    }
			

	}

	return certReqInfo;
    }

    /**
     * certReqInfo is kept as the parsed sequence, so verification and later output use the info as
     * read.
     */
    public void input(InputStream in) throws IOException
    {
	resetAll();

	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
	certReqInfo = new ASN1Sequence(seq);
	sigAlgID = new AlgorithmIdentifier(seq);
	sigBytes = ASN1BitString.inputValue(seq);
	seq.terminate();

	//
	// parse the certificate request info
	//
	ASN1ConstructedInputStream cris =
	    new ASN1SequenceInputStream(Utils.toStream(certReqInfo));

	int version = ASN1Integer.inputValue(cris).intValue();
	if (version != 0) {
	    throw new ASN1FormatException("Expected version 0, got " + version);
	}
	subject = new X500Name(cris);
	pubKey = CryptoUtils.inputSPKI(cris);

	// the part after this is optional
	if(cris.hasMoreData()) {
	    // The attributes are optional, but anything after the public key must carry tag 0.
	    if (cris.getCurrentTag() != 0) {
		throw new ASN1FormatException("Expected tag 0, got " + cris.getCurrentTag());
	    }
	    // Relabelling the element as 17, the universal SET tag, lets AttributeSet parse the
	    // implicitly tagged attributes.
	    cris.setCurrentTag(17);
	    attributes = new AttributeSet(cris);
	}

	cris.terminate();

	try {
	    // Because verification runs inside input, building a request from bytes fails with
	    // IOException when the signature is wrong or cannot be checked.
	    if (!verifySignature())
		throw new IOException("Certificate request signature does not verify");
	} catch (AuthenticationException e) {
	    throw new IOException(e.toString());
	}
    }

    public boolean verifySignature() throws AuthenticationException
    {
	try {
	    Signature sig = Signature.getInstance(sigAlgID);
	    sig.setPublicKey(pubKey);
	    sig.setDocument(Utils.toBytes(certReqInfo));
	    sig.setSigBytes(sigBytes);

	    return sig.verify();
	} catch (AlgorithmIdentifierException e) {
	    throw new AuthenticationException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new AuthenticationException(e.toString());
	}
    }

    public void output(OutputStream out) throws IOException
    {
	try {
	    toASN1Sequence().output(out);
	} catch (SignatureException e) {
	    throw new OutputGenerationException(e.toString());
	}
    }
    
    /**
     * Returns 0 when signing fails instead of throwing.
     */
    public int length()
    {
	try {
	    return toASN1Sequence().length();
	} catch (SignatureException e) {
	    // output() will fail, so this is ok
	    //
	}
	return 0;
    }

    /**
     * getSigBytes runs first so that sigBytes, sigAlgID and certReqInfo all exist before they are
     * added.
     */
    ASN1Sequence toASN1Sequence() throws SignatureException
    {
	if (contents == null) {
	    getSigBytes();
	    ASN1Sequence contentsNode = new ASN1Sequence();
	    contentsNode.addElement(certReqInfo);
	    contentsNode.addElement(sigAlgID);
	    contentsNode.addElement(new ASN1BitString(sigBytes));

	    contents = contentsNode;
	}

	return contents;
    }

    private void reset() 
    { 
	contents = null; // destroy the current asn1 representation
    }

    /**
     * Attributes, subject and key are all inside the signed info, so every such change must drop
     * both the info and the signature.
     */
    private void resetAll() 
    { 
	reset(); 
	certReqInfo = null; 
	sigBytes = null;
    }

    public void setSubject(X500Name s) 
    { 
	subject = s; 
	resetAll();
    }
    public X500Name getSubject() { return subject; }

    public void setPublicKey(PublicKey pk) 
    { 
	pubKey = pk; 
	resetAll();
    }
    public PublicKey getPublicKey() { return pubKey; }

    public void setPrivateKey(PrivateKey pk) 
    { 
	setPrivateKey(pk, null);
    }

    /**
     * A null aid lets sign choose the algorithm from the key; either way the request will be
     * signed again.
     */
    public void setPrivateKey(PrivateKey pk, AlgorithmIdentifier aid) 
    { 
	privKey = pk; 
	setSigAlgID(aid);
    }

    public void setSigAlgID(AlgorithmIdentifier aid) 
    { 
	sigAlgID = aid;
	resetAll();
    }

    public Attribute addAttribute(ASN1ObjectID oid, ASN1Object value)
    {
	return addAttribute(new Attribute(oid, value));
    }

    /**
     * resetAll runs first because the attributes are part of the signed info; returns whatever
     * AttributeSet.addAttribute reports as replaced.
     */
    public Attribute addAttribute(Attribute a)
    {
	resetAll();

	if (attributes == null) {
	    attributes = new AttributeSet();
	}

	return attributes.addAttribute(a);
    }

    public Attribute getAttribute(ASN1ObjectID oid)
    {
	return ((attributes == null) ? null : attributes.getAttribute(oid));
    }

    public AttributeSet getAttributes() {
	return attributes;
    }

    /**
     * Works on a freshly decoded copy of the current set and writes it back whole; returns the
     * extension previously held for the same type, or null.
     */
    public X509Extension addExtension(X509Extension e)
    {
	X509ExtensionSet s = getExtensions();

	if (s == null) {
	    s = new X509ExtensionSet();
	}

	X509Extension oldE = s.getExtension(e.getType());

	s.addExtension(e);
	setExtensions(s);

	return oldE;
    }

    /**
     * Replaces the extensionRequest attribute with one holding the given set, and decodes the
     * first value of the replaced attribute to return the previous set; decoding failures surface
     * as RuntimeException.
     */
    public X509ExtensionSet setExtensions(X509ExtensionSet extensions)
    {
	X509ExtensionSet oldExtensions = null;

	Attribute reqAttribute = addAttribute(PKIX.extensionRequest,
					      extensions);
	if (reqAttribute != null) {
	    try {
		oldExtensions = new X509ExtensionSet(Utils.toStream(
		    (ASN1Object) reqAttribute.getValues().elementAt(0)));
	    } catch (IOException e) {
		throw new RuntimeException(e.toString());
	    }
	}

	return oldExtensions;
    }

    /**
     * Each call decodes a new set, so changes to the returned object reach the request only
     * through setExtensions.
     */
    public X509ExtensionSet getExtensions()
    {
	X509ExtensionSet retVal = null;

	Attribute extensionAttribute = getAttribute(PKIX.extensionRequest);
	if (extensionAttribute != null) {
	    try {
		retVal = new X509ExtensionSet(Utils.toStream(
		    (ASN1Object) extensionAttribute.getValues().elementAt(0)));
	    } catch (IOException e) {
		throw new RuntimeException(e.toString());
	    }
	}

	return retVal;

    }

    public void setUseWrongFormat(boolean wrongFormat)
    {
	useWrongFormat = wrongFormat;
	resetAll();
    }

    public boolean getUseWrongFormat()
    {
	return useWrongFormat;
    }

    public String toString()
    {
	return new StringBuffer().append("subject = ").append(subject).
	    append(", pubKey = ").append(pubKey).toString();
    }

    private X500Name subject;
    private PublicKey pubKey;
    /**
     * Stays null until the first addAttribute or a parsed [0]; null, not empty, is what lets the
     * wrong format drop the [0].
     */
    private AttributeSet attributes;

    private PrivateKey privKey;
    private AlgorithmIdentifier sigAlgID;

    /**
     * Cached outer SEQUENCE; cleared by reset and resetAll.
     */
    private ASN1Sequence contents;

    // certReqInfo only exists so that we can have
    // a byte array associated with it, all of these
    // fields could simply live at this level instead
    private ASN1Sequence certReqInfo;
    private byte [] sigBytes;
    private boolean useWrongFormat;
}
