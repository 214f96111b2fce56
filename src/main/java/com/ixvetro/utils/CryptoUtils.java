package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

/**
 * Helpers between public keys and their SubjectPublicKeyInfo encoding,
 * and for checking signatures.
 */
public class CryptoUtils {

    private CryptoUtils() {}

    /**
     * Returns a key's SubjectPublicKeyInfo.
     *
     * @param key the public key
     * @return the SubjectPublicKeyInfo SEQUENCE
     * @exception StreamableOutputException the key's encoding is not DER
     */
    public static ASN1Object subjectPublicKeyInfo(PublicKey key) {
        try {
            return new ASN1Sequence(new UnsyncByteArrayInputStream(key.getEncoded()));
        } catch (IOException e) {
            throw new StreamableOutputException("Bad public key encoding: " + e);
        }
    }

    /**
     * Reads one SubjectPublicKeyInfo from a stream, and nothing past it.
     *
     * @param in the stream
     * @return the public key
     * @exception IOException the element is not a supported public key
     */
    public static PublicKey inputSPKI(InputStream in) throws IOException {
        return inputSPKI(Utils.toBytes(new ASN1Sequence(in)));
    }

    /**
     * Reads a public key from the DER encoding of its SubjectPublicKeyInfo.
     * RSA keys are supported.
     *
     * @param spki the encoding
     * @return the public key
     * @exception IOException the bytes are not a supported public key
     */
    public static PublicKey inputSPKI(byte[] spki) throws IOException {
        UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(spki);
        ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
        AlgorithmIdentifier alg = new AlgorithmIdentifier(seq);
        ASN1BitString.inputValue(seq);
        seq.terminate();
        if (in.available() != 0)
            throw new InvalidInputException("Data after the SubjectPublicKeyInfo");
        if (!alg.equals(AlgID.rsaEncryption))
            throw new InvalidInputException("Unsupported public key algorithm " + alg);
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return new PublicKey(kf.generatePublic(new X509EncodedKeySpec(spki)));
        } catch (GeneralSecurityException e) {
            throw new InvalidInputException(e);
        }
    }

    /**
     * Checks a signature with a key's default algorithm
     * (sha256WithRSAEncryption for RSA).
     *
     * @param key the public key
     * @param data the signed bytes
     * @param sig the signature
     * @return true if the signature is valid, false if not
     * @exception AuthenticationException the signature cannot be checked
     */
    public static boolean verifySignature(PublicKey key, byte[] data, byte[] sig)
        throws AuthenticationException {
        if (key == null)
            throw new AuthenticationException("No public key");
        if (!"RSA".equals(key.getAlgorithm()))
            throw new AuthenticationException("No signature algorithm for "
                                              + key.getAlgorithm() + " keys");
        try {
            Signature verifier = Signature.getInstance(AlgID.sha256WithRSAEncryption);
            verifier.setPublicKey(key);
            verifier.setDocument(data);
            verifier.setSigBytes(sig);
            return verifier.verify();
        } catch (AlgorithmIdentifierException e) {
            throw new AuthenticationException(e.toString());
        } catch (InvalidKeyException e) {
            throw new AuthenticationException(e.toString());
        }
    }
}
