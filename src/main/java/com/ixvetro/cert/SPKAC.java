package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Netscape signed public key and challenge, the certification request
 * made by the HTML keygen element and by <code>openssl spkac</code>:
 * <pre>
 * SignedPublicKeyAndChallenge ::= SEQUENCE {
 *     publicKeyAndChallenge   PublicKeyAndChallenge,
 *     signatureAlgorithm      AlgorithmIdentifier,
 *     signature               BIT STRING }
 *
 * PublicKeyAndChallenge ::= SEQUENCE {
 *     spki        SubjectPublicKeyInfo,
 *     challenge   IA5String }
 * </pre>
 * The signature, made with the private key matching the public key, is
 * checked when the SPKAC is read.
 */
public class SPKAC {

    private ASN1Sequence publicKeyAndChallenge;
    private AlgorithmIdentifier sigAlgID;
    private byte[] sigBytes;

    private PublicKey pubKey;
    private String challenge;

    /**
     * Construct an SPKAC from its DER encoding.
     *
     * @param is The stream to read from
     *
     * @exception IOException if the encoding is invalid or the signature
     *   does not verify
     */
    public SPKAC(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Construct an SPKAC from its DER encoding.
     *
     * @param der The DER encoding
     *
     * @exception IOException if the encoding is invalid or the signature
     *   does not verify
     */
    public SPKAC(byte[] der) throws IOException {
	this(new UnsyncByteArrayInputStream(der));
    }

    /**
     * Construct an SPKAC from the base64 of its DER encoding, as
     * <code>openssl spkac</code> and the keygen element give it. A leading
     * "SPKAC=" and any white space are ignored.
     *
     * @param base64 The base64 encoded SPKAC
     *
     * @exception IOException if the encoding is invalid or the signature
     *   does not verify
     */
    public SPKAC(String base64) throws IOException {
	this(decodeBase64(base64));
    }

    private static byte[] decodeBase64(String s) throws IOException {
	if (s == null)
	    throw new InvalidInputException("null SPKAC");
	s = s.trim();
	if (s.startsWith("SPKAC="))
	    s = s.substring(6);
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (!Character.isWhitespace(c))
		sb.append(c);
	}
	byte[] der = Utils.fromBase64(sb.toString());
	if (der == null)
	    throw new InvalidInputException("Invalid base64 in SPKAC");
	return der;
    }

    /**
     * Read the SPKAC from its DER encoding and check its signature.
     *
     * @exception IOException if the encoding is invalid or the signature
     *   does not verify
     */
    public void input(InputStream is) throws IOException {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	// kept as read: the signature is over these bytes
	publicKeyAndChallenge = new ASN1Sequence(seq);
	sigAlgID = new AlgorithmIdentifier(seq);
	sigBytes = ASN1BitString.inputValue(seq);
	seq.terminate();

	ASN1ConstructedInputStream pkac =
	    new ASN1SequenceInputStream(Utils.toStream(publicKeyAndChallenge));
	pubKey = CryptoUtils.inputSPKI(pkac);
	challenge = new ASN1String(pkac).getValue();
	pkac.terminate();

	boolean ok;
	try {
	    ok = verifySignature();
	} catch (AuthenticationException e) {
	    throw new IOException(e.toString());
	}
	if (!ok)
	    throw new IOException("SPKAC signature does not verify");
    }

    /**
     * Verify the signature over the public key and challenge with the public
     * key.
     *
     * @return true if the signature verifies
     */
    public boolean verifySignature() throws AuthenticationException {
	try {
	    Signature sig = Signature.getInstance(sigAlgID);
	    sig.setPublicKey(pubKey);
	    sig.setDocument(Utils.toBytes(publicKeyAndChallenge));
	    sig.setSigBytes(sigBytes);
	    return sig.verify();
	} catch (AlgorithmIdentifierException e) {
	    throw new AuthenticationException(e.toString());
	} catch (InvalidKeyException e) {
	    throw new AuthenticationException(e.toString());
	}
    }

    /**
     * Return the public key.
     */
    public PublicKey getPublicKey() {
	return pubKey;
    }

    /**
     * Return the challenge.
     */
    public String getChallenge() {
	return challenge;
    }

    /**
     * Return a printable form of the SPKAC.
     */
    public String toString() {
	return new StringBuffer("{ pubKey = ").append(pubKey)
	    .append(", challenge = ").append(challenge).append(" }").toString();
    }
}
