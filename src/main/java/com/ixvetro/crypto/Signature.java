package com.ixvetro.crypto;

import java.security.GeneralSecurityException;

/**
 * Computes and checks signatures, with a JDK
 * <code>java.security.Signature</code> doing the work.  Supported:
 * md5WithRSAEncryption, sha1WithRSAEncryption, sha256WithRSAEncryption.
 * <p>
 * To sign: get an instance, set the private key (getInstance(PrivateKey)
 * does), the document, then call <code>sign()</code>.  To verify: set the
 * public key, the document and the signature bits, then call
 * <code>verify()</code>.
 */
public class Signature {

    private AlgorithmIdentifier algID;
    private String jdkName;
    private PrivateKey privKey;
    private PublicKey pubKey;
    private RandomBitsSource random;
    private byte[] document;
    private byte[] sigBytes;

    private Signature() {}

    /**
     * Returns a signer for a private key, set to the key's default
     * algorithm (sha256WithRSAEncryption for RSA).
     *
     * @param key the signing key
     * @return the signer, key set
     * @exception SignatureException no key, or no default algorithm for it
     */
    public static Signature getInstance(PrivateKey key) throws SignatureException {
        if (key == null)
            throw new SignatureException("No private key");
        if (!"RSA".equals(key.getAlgorithm()))
            throw new SignatureException("No signature algorithm for "
                                         + key.getAlgorithm() + " keys");
        Signature sig = new Signature();
        try {
            sig.setAlgID(AlgID.sha256WithRSAEncryption);
            sig.setPrivateKey(key);
        } catch (AlgorithmIdentifierException e) {
            throw new SignatureException(e.toString());
        } catch (InvalidKeyException e) {
            throw new SignatureException(e.toString());
        }
        return sig;
    }

    /**
     * Returns a signer or verifier for an algorithm.
     *
     * @param alg the signature algorithm
     * @return the engine, no key set
     * @exception AlgorithmIdentifierException the algorithm is not supported
     */
    public static Signature getInstance(AlgorithmIdentifier alg)
        throws AlgorithmIdentifierException {
        if (alg == null)
            throw new AlgorithmIdentifierException("No signature algorithm");
        Signature sig = new Signature();
        sig.setAlgID(alg);
        return sig;
    }

    /**
     * Sets the signature algorithm.  A null argument keeps the current one.
     *
     * @param alg the signature algorithm, or null
     * @exception AlgorithmIdentifierException the algorithm is not supported
     */
    public void setAlgID(AlgorithmIdentifier alg) throws AlgorithmIdentifierException {
        if (alg == null)
            return;
        String name;
        if (alg.equals(AlgID.sha256WithRSAEncryption))
            name = "SHA256withRSA";
        else if (alg.equals(AlgID.sha1WithRSAEncryption))
            name = "SHA1withRSA";
        else if (alg.equals(AlgID.md5WithRSAEncryption))
            name = "MD5withRSA";
        else
            throw new AlgorithmIdentifierException("Unsupported signature algorithm " + alg);
        algID = alg;
        jdkName = name;
    }

    /**
     * Returns the signature algorithm.
     *
     * @return the algorithm identifier
     */
    public AlgorithmIdentifier getAlgID() {
        return algID;
    }

    /**
     * Sets the randomness used when signing.  Without one the default
     * source is used.
     *
     * @param source the random bits source
     */
    public void setRandomBitsSource(RandomBitsSource source) {
        random = source;
    }

    /**
     * Sets the bytes that are signed or verified.
     *
     * @param doc the document
     */
    public void setDocument(byte[] doc) {
        document = doc;
    }

    /**
     * Sets the private key used by <code>sign()</code>.
     *
     * @param key the private key
     * @exception InvalidKeyException no key, or not an RSA key
     */
    public void setPrivateKey(PrivateKey key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("No private key");
        if (!"RSA".equals(key.getAlgorithm()))
            throw new InvalidKeyException("Not an RSA key: " + key.getAlgorithm());
        privKey = key;
    }

    /**
     * Sets the public key used by <code>verify()</code>.
     *
     * @param key the public key
     * @exception InvalidKeyException no key, or not an RSA key
     */
    public void setPublicKey(PublicKey key) throws InvalidKeyException {
        if (key == null)
            throw new InvalidKeyException("No public key");
        if (!"RSA".equals(key.getAlgorithm()))
            throw new InvalidKeyException("Not an RSA key: " + key.getAlgorithm());
        pubKey = key;
    }

    /**
     * Sets the signature checked by <code>verify()</code>.
     *
     * @param sig the signature bits
     */
    public void setSigBytes(byte[] sig) {
        sigBytes = sig;
    }

    /**
     * Signs the document with the private key.
     *
     * @return the signature bits
     * @exception SignatureException no key, algorithm or document, or the
     *   engine failed
     */
    public byte[] sign() throws SignatureException {
        if (privKey == null)
            throw new SignatureException("No private key");
        if (jdkName == null)
            throw new SignatureException("No signature algorithm");
        if (document == null)
            throw new SignatureException("No document to sign");
        RandomBitsSource source = random;
        if (source == null)
            source = RandomBitsSource.getDefault();
        try {
            java.security.Signature engine = java.security.Signature.getInstance(jdkName);
            engine.initSign(privKey.getKey(), source.getSecureRandom());
            engine.update(document);
            return engine.sign();
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e.toString());
        }
    }

    /**
     * Checks the signature bits over the document with the public key.
     *
     * @return true if the signature is valid, false if it is not
     * @exception AuthenticationException no key, algorithm, document or
     *   signature, or the key cannot be used
     */
    public boolean verify() throws AuthenticationException {
        if (pubKey == null)
            throw new AuthenticationException("No public key");
        if (jdkName == null)
            throw new AuthenticationException("No signature algorithm");
        if (document == null)
            throw new AuthenticationException("No document to verify");
        if (sigBytes == null)
            throw new AuthenticationException("No signature to verify");
        java.security.Signature engine;
        try {
            engine = java.security.Signature.getInstance(jdkName);
            engine.initVerify(pubKey.getKey());
            engine.update(document);
        } catch (GeneralSecurityException e) {
            throw new AuthenticationException(e.toString());
        }
        try {
            return engine.verify(sigBytes);
        } catch (java.security.SignatureException e) {
            // a malformed signature (e.g. of the wrong length) is simply not valid
            return false;
        }
    }
}
