package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

 /**
   The class <code>com.ixvetro.cert.OCSP.BasicOCSPResponse</code> handles basic OCSP 
   responses.  A basic OCSP response has two parts:</p>
   
   <ul>
   <li>The fields:
   <ul>
   <li><code>version</code> <br>
   The version of the response message type.  For the basic OCSP response, the only legal value is 
   0</li>
  
   <li><code>responderID</code> <br>
   Identifies the OCSP responder.  The identification can be either by distinguished name, or by a SHA-1 hash of 
   the responder's public key (ignoring tag and length, only the actual key bit string is hashed).  The values for 
   the two types of identification are in exclusive or.
   </li>
  
   <li><code>producedAt</code>: <br>
   Indicates the time when the response was generated</li>

   <li><code>responses</code>: <br>
   A sequence of individual responses for the certificates given in the request.  The order of the responses need 
   not be the same as the order of the certificates in the request</li>

   <li><code>responseExtensions</code>: <br>
   a set of extensions for the entire response.<br></li>
   </ul>
   
   <li>the signature:
   <ul>
   <li>a signature over the DER encoding of the fields above</li>
   
   <li>signature algorithm identifier</li>

   <li>a bit string containing the signature</li>
   
   <li>an optional set of certificates chaining to the certificate issuing the OCSP response.</li>
   </ul></li>
   
   </ul>
   
   
 */
public class BasicOCSPResponse extends ResponseInfo {
    /**
     * OID returned by getResponseType; it is the same for every instance.
     */
    private static final ASN1ObjectID respType = OCSP.id_pkix_ocsp_basic;

    /**
     * Input rejects any version other than 0, and tbsResponse leaves the field out when it is 0.
     */
    private int version; // currently, only 0
    private X500Name responder;
    private byte[] keyHash;
    private Date producedAt; 
    private Vector respList; // of SingleBasicResponse
    private X509ExtensionSet respExts;

    private AlgorithmIdentifier sigAlgID;

    private byte[] sigBytes;
    private Vector sigCerts; // optional X509 certificates
  
    /**
     * tbs caches the to-be-signed sequence and bas caches the full encoding. reset clears both;
     * resetContents clears only bas.
     */
    private ASN1Sequence tbs; // cached to-be-signed part
    private ASN1Sequence bas;
  
    /**
       Creates an empty <code>BasicOCSPResponse</code> with responder identified by 
       name <code>responder</code>.
       @param responder the responder name
        
    */
    public BasicOCSPResponse(X500Name responder) {
        this.version = 0; // for OCSP V1;
        respList = new Vector();
        respExts = null;
        keyHash = null;
        this.responder = responder; 
        sigCerts = null;
    }

    /**
       Creates an empty <code>BasicOCSPResponse</code> with responder identified by 
       public key <code>key</code>.
       @param key the responder public key
        
    */
    public BasicOCSPResponse(PublicKey key) throws AlgorithmIdentifierException {
        this.version = 0; // for OCSP V1;
        respList = new Vector();
        respExts = null;
        keyHash = null;
        // With no name, tbsResponse uses the [1]/[2] choice for key hash, so exactly one of
        // responder and keyHash must be non-null.
        this.responder = null; // must use public key hash
        MessageDigest md = MessageDigest.getInstance(AlgID.sha_1);
        // SHA-1 is taken over the key contents only, not over a tagged encoding, as the class
        // comment describes.
        keyHash = md.computeDigest(Utils.toBytes(key.getContents()));
        sigCerts = null;
    }

    /**
       Creates a <code>BasicOCSPResponse</code> from a DER-encoded InputStream.
       @param in the InputStream containing a DER-encoded <code>BasicOCSPResponse</code>
    */
    public BasicOCSPResponse(InputStream in) throws IOException {
        this.version = 0; // for OCSP V1;
        respList = new Vector();
        respExts = null;
        keyHash = null;
        sigCerts = null;
        
        // The defaults above cover optional parts that input may not find, such as absent
        // extensions or certificates.
        input(in);
    }

    /**
       Returns the response type.
       @return the response type
    */
    public ASN1ObjectID getResponseType() { return respType; }

    /**
       Returns the responder name
       @return the responder's distinguished name, or null if responder is identified by public key hash
       @see #getResponderKeyHash
    */
    public X500Name getResponder() { return responder; }

    /**
       Returns the hash of the responder's public key
       @return the SHA-1 hash of the responder's public key, or null if responder is identified by name
       @see #getResponder
    */
    public byte[] getResponderKeyHash() { return keyHash; }

    /**
       Returns the date at which the response was produced
       @return the date
    */
    public Date getProducedAt() { return producedAt; }

    /**
       Returns the single responses
       @return an enumeration of the single responses in the Vector.
    */
    public Enumeration responses() {
        return respList.elements();
    }

    /**
       Adds a single response.  The single responses are kept in a list, and the
       sequence in which the responses are given in the list need not be the same as the 
       sequence in which the corresponding certificates are given in the request.
       @param theResponse the single response to be added.
    */
    public void addResponse(SingleBasicResponse theResponse) {
        respList.addElement(theResponse);
        // Clears both caches so the added response goes into the next to-be-signed data. sigBytes
        // is left unchanged.
        reset();
    }

    /**
       Adds an extension
       @param theExtension the extension to be added.
    */
    public void addRespExtension(X509Extension theExtension) {
        if (respExts == null) {
            respExts = new X509ExtensionSet();
        }
        respExts.addExtension(theExtension);
        reset();
    }

    /**
       Sets the response extensions
       @param exts the extensions
    */
    public void setRespExtensions(X509ExtensionSet exts) {
        respExts = exts;
        reset();
    }

    /**
       Gets the extension with the given object ID, or null if no such extension
       @param id the object ID of the extension
    */
    public X509Extension getRespExtension(ASN1ObjectID id) {
        if (respExts != null) {
            return respExts.getExtension(id);
        } else {
            return null;
        }
    }
    
    /**
       Gets the response extensions as an <code>X509ExtensionSet</code>
       @return the extensions
    */
    public X509ExtensionSet getRespExtensions() {
        return respExts;
    }

    /**
       Signs this response.
       @param key the private key
    */
    public void sign(PrivateKey key) throws SignatureException {
        // The date goes into the to-be-signed sequence when tbsResponse builds it, so a cached
        // sequence is dropped.
        producedAt = new Date();
        reset();
        Signature sig = Signature.getInstance(key);
        sig.setDocument(Utils.toBytes(tbsResponse()));
        sigAlgID = sig.getAlgID();
        sigBytes= sig.sign();
        // Only the outer encoding is dropped: the to-be-signed part is still valid, but the
        // algorithm ID and signature bits have changed.
        resetContents();
    }

    /**
       Signs this response.
       @param key the private key
       @param alg the algorithm identifier for the signature algorithm
    */
    public void sign(PrivateKey key, AlgorithmIdentifier alg) throws SignatureException {
        producedAt = new Date();
        reset();
        try {
            Signature sig = Signature.getInstance(alg);
            sig.setPrivateKey(key);
            sig.setDocument(Utils.toBytes(tbsResponse()));
            sigAlgID = sig.getAlgID();
            sigBytes= sig.sign();
            resetContents();
        } catch (AlgorithmIdentifierException e) {
            // Algorithm and key errors are both mapped to SignatureException, so callers handle a
            // single type.
            throw new SignatureException(e.toString());
        } catch (InvalidKeyException e) {
            throw new SignatureException(e.toString());
        }
    }

    /**
       Adds a certificate whose public key may be used to verify the basic response.  These certs may be used
       to determine whether the signature on the response may be trusted.
       @param cert the certificate to be added.
    */
    public void addSigVerifyCert(X509 cert) {
        // sigCerts stays null until the first certificate is added. When it is null or empty,
        // toASN1Sequence writes no certs field.
        if (sigCerts == null) {
            sigCerts = new Vector();
        }
        sigCerts.addElement(cert);
        resetContents();
    }

    /**
       Gets the signature verification certificates
       @return a Vector of <code>X509</code>, or null if there are none
    */
    public Vector getSigVerifyCerts() {
        return sigCerts;
    }

    /**
       Returns the signature algorithm identifier.  Can be used to derive the key type
       with which the signature must be verified.
       @return the signature algorithm identifier, or null if this response has not been signed.
    */
    public AlgorithmIdentifier getSigAlgID() { return sigAlgID; }

    /**
       Returns the bits of the signature.
       @return the signature bits, or null if this response has not been signed
    */
    public byte[] getSigBytes() { return sigBytes; }
    

    /**
       Verifies the signature on this response.
       @param key the key with which to verify the signature.
       @return true, if the signature is valid, false, otherwise
     */
    public boolean verifySignature(PublicKey key) throws AuthenticationException {
        try {
            // Uses the algorithm stored in this response, which is set by sign or input.
            Signature sig = Signature.getInstance(sigAlgID);
            sig.setPublicKey(key);
            // The fields are re-encoded here rather than taken from the received bytes. The
            // signature checks out only if that re-encoding matches the signed DER.
            sig.setDocument(Utils.toBytes(tbsResponse()));
            sig.setSigBytes(sigBytes);
            return sig.verify();
        } catch (AlgorithmIdentifierException e) {
            throw new AuthenticationException(e.toString());
       } catch (InvalidKeyException e) {
            throw new AuthenticationException(e.toString());
        }
    }


    /**
       Reads a <code>BasicOCSPResponse</code> from a DER-encoded InputStream.
       @param in the InputStream containing a DER-encoded <code>BasicOCSPResponse</code>
       @exception IOException an I/O error occurred while reading from <code>in</code>.
    */
    public void input(InputStream in) throws IOException {
        try {
            // Cached encodings are dropped before the fields are overwritten, so output reflects
            // what was read.
            reset();
            ASN1ConstructedInputStream bin = new ASN1SequenceInputStream(in);
            inputTbsResponse(bin);
            sigAlgID = new AlgorithmIdentifier(bin);
            sigBytes = ASN1BitString.inputValue(bin);
            // Anything left after the signature bits can only be the explicit [0] wrapper around a
            // sequence of certificates.
            if (bin.hasMoreData()) { // then certs
                ASN1ConstructedInputStream cin = new ASN1ConstructedInputStream(bin, 0);
                ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(cin);
                sigCerts = new Vector();
                while (sin.hasMoreData()) {
                    sigCerts.addElement(new X509(sin));
                }
                sin.terminate();
                cin.terminate();
            } else {
                // An absent field gives null, not an empty Vector, as getSigVerifyCerts documents.
                sigCerts = null;
            }
            bin.terminate();
        } catch (ClassCastException e) {
            // thrown in case of type mismatch when accessing sequence elements
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            // thrown in case of too few elements in sequence
            throw new ASN1FormatException(e.toString());
        }
    }


    /**
     * Reads ResponseData in fixed order: optional [0] version, responder as [1] name or [2] key
     * hash, producedAt, the responses sequence, then optional [1] extensions.
     */
    private void inputTbsResponse(InputStream in) throws IOException {
        try {
            reset();
            ASN1ConstructedInputStream bin = new ASN1SequenceInputStream(in);
            // The version is optional. When present, any value other than 0 raises
            // VersionException.
            if (bin.getCurrentTag() == 0) {
                ASN1ConstructedInputStream vin = new ASN1ConstructedInputStream(bin, 0);
                version = ASN1Integer.inputValue(vin).intValue();
                if (version != 0) {
                    throw new VersionException("Invalid version number");
                }
                vin.terminate();
            }

            // The responder choice not taken is cleared, so the exactly-one rule in tbsResponse
            // holds after parsing.
            if (bin.getCurrentTag() == 1) {
                ASN1ConstructedInputStream rin = new ASN1ConstructedInputStream(bin, 1);
                responder = new X500Name(rin);
                rin.terminate();
                keyHash = null;
            } else if (bin.getCurrentTag() == 2) {
                ASN1ConstructedInputStream rin = new ASN1ConstructedInputStream(bin, 2);
                keyHash = ASN1OctetString.inputValue(rin);
                rin.terminate();
                responder = null; 
            }
            // producedAt is required and read with no tag check.
            producedAt = ASN1Date.inputValue(bin);
            ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(bin);
            respList = new Vector();
            while (sin.hasMoreData()) {
                respList.addElement(new SingleBasicResponse(sin));
            }
            sin.terminate();
            // Tag 1 is reused for extensions. There is no clash because the responder [1], if any,
            // was consumed above.
            if (bin.getCurrentTag() == 1) {
                ASN1ConstructedInputStream ein = new ASN1ConstructedInputStream(bin, 1);
                respExts = new X509ExtensionSet(ein);
                ein.terminate();
            } else {
                respExts = null;
            }
            bin.terminate();
        } catch (ClassCastException e) {
            // thrown in case of type mismatch when accessing sequence elements
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            // thrown in case of too few elements in sequence
            throw new ASN1FormatException(e.toString());
        }
    }

    /**
     * Builds and caches the to-be-signed sequence. It throws IllegalStateException unless exactly
     * one of responder and keyHash is set, so both set or neither set fail alike.
     */
    private ASN1Sequence tbsResponse() {
        if (tbs != null) {
            return tbs;
        }
        tbs = new ASN1Sequence();
        // 0 is left out of the encoding, and the reading side treats a missing version as 0.
        if (version != 0) {
            tbs.addElement(new ASN1Integer(version));
        }
        if (responder != null && keyHash == null) {
            tbs.addElement(new ASN1GenericConstructed(responder, 1));
        } else if (keyHash != null && responder == null) { 
            tbs.addElement(new ASN1GenericConstructed(new ASN1OctetString(keyHash), 2));
        } else { 
            throw new IllegalStateException ("Both responder name and public key hash may not be present");
        }
            
        tbs.addElement(new ASN1Date(producedAt, true));
        ASN1Sequence respLists = new ASN1Sequence();
        // The loop body is empty. The update clause fetches each response and appends it, so
        // encoding order follows respList.
        for (Enumeration e = respList.elements(); e
                 .hasMoreElements();
                respLists.addElement((SingleBasicResponse) e.nextElement()));

        tbs.addElement(respLists);
        // Extensions are written as explicit [1], and only when a set exists, even if it is empty.
        if (respExts != null) {
            tbs.addElement(new ASN1GenericConstructed(respExts, 1));
        }

        return tbs;
    }


    /**
     * Builds tbs, algorithm, signature bits and optional [0] certificates. It fails with
     * IllegalStateException until sign or input has set sigBytes, so output and length do too.
     */
    private ASN1Sequence toASN1Sequence() {
        if (bas != null) {
            return bas;
        }
        if (sigBytes == null) {
            throw new IllegalStateException("OCSP response must be signed");
        }
        bas = new ASN1Sequence();
        bas.addElement(tbsResponse());
        bas.addElement(sigAlgID);

        bas.addElement (new ASN1BitString(sigBytes));
        
        // A null or empty certificate list produces no certs field at all.
        if (sigCerts != null && sigCerts.size() > 0) {
            ASN1Sequence certSeq = new ASN1Sequence();
            for (Enumeration e = sigCerts.elements(); e.hasMoreElements();) {
                certSeq.addElement((X509) e.nextElement()); 
            }
            bas.addElement(new ASN1GenericConstructed(certSeq, 0));
            
        }
        return bas;
    }
    
    public void output(OutputStream out) throws IOException {
        toASN1Sequence().output(out);
    }
    
    public int length() {
        return toASN1Sequence().length();
    }


    /**
     * Use reset for changes to signed fields. Use resetContents when only the signature parts
     * change.
     */
    private void reset() {
        tbs = null;
        resetContents();
    }

    private void resetContents() {
        bas = null;
    }



    public String toString() {
        StringBuffer sb = new StringBuffer("Basic OCSP Response: ");
        for (Enumeration e = respList.elements(); e.hasMoreElements();) {
            sb.append(e.nextElement());
            sb.append("; ");
        }
        if (responder != null) {
            sb.append("responder = "+responder+";");
        } else {
            // Reached when no name is set, so the key hash is shown instead.
            sb.append("key hash = "+Utils.toHexString(keyHash));
        }
        sb.append("produced at = "+producedAt+";");
        if (respExts != null) {
            sb.append("basic response extensions = "+respExts);
        }            
        return sb.toString();
    }
}
