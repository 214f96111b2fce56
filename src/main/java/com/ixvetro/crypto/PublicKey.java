package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.interfaces.RSAPublicKey;

/**
 * A public key: a serializable wrapper of a JDK public key.
 */
public class PublicKey implements Serializable {

    private java.security.PublicKey key;

    /**
     * Wraps a JDK public key.
     *
     * @param key the key
     */
    public PublicKey(java.security.PublicKey key) {
        if (key == null)
            throw new IllegalArgumentException("null key");
        this.key = key;
    }

    /**
     * Returns the wrapped JDK key.
     *
     * @return the key
     */
    public java.security.PublicKey getKey() {
        return key;
    }

    /**
     * Returns the key's algorithm name, e.g. "RSA".
     *
     * @return the JDK algorithm name
     */
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    /**
     * Returns the DER encoding of the key's SubjectPublicKeyInfo.
     *
     * @return the encoding
     */
    public byte[] getEncoded() {
        return key.getEncoded();
    }

    /**
     * Returns the key proper: the value of the subjectPublicKey BIT
     * STRING of the SubjectPublicKeyInfo (for RSA, the RSAPublicKey
     * SEQUENCE).  Its encoding is what RFC 6960 hashes as the key hash.
     *
     * @return the key as an ASN.1 object
     * @exception InvalidFormatException the encoding cannot be parsed
     */
    public ASN1Object getContents() {
        try {
            ASN1ConstructedInputStream spki =
                new ASN1SequenceInputStream(new ByteArrayInputStream(getEncoded()));
            new AlgorithmIdentifier(spki);
            byte[] bits = ASN1BitString.inputValue(spki);
            spki.terminate();
            return new ASN1Sequence(new ByteArrayInputStream(bits));
        } catch (IOException e) {
            throw new InvalidFormatException("Bad public key encoding: " + e);
        }
    }

    /**
     * Describes the key: algorithm, size and, for RSA, the public exponent.
     *
     * @return the description
     */
    public String toString() {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            return "RSA public key (" + rsa.getModulus().bitLength()
                + " bits, exponent " + rsa.getPublicExponent()
                + ", modulus " + rsa.getModulus().toString(16) + ")";
        }
        return key.getAlgorithm() + " public key";
    }
}
