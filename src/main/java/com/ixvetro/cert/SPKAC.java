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
	new ASN1String(pkac); // the challenge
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
}
