package com.ixvetro.crypto;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest, with a JDK <code>java.security.MessageDigest</code>
 * doing the work.  Supported: MD5, SHA-1, SHA-256.
 * <p>
 * One-shot use: <code>computeDigest(bytes)</code>.  Running use:
 * <code>init()</code>, any number of <code>updateASCII</code>,
 * <code>computeCurrent()</code>, then <code>getDigestBits()</code>.
 */
public class MessageDigest {

    private java.security.MessageDigest engine;
    private byte[] digestBits;

    /**
     * Creates a digest for a JDK algorithm.
     *
     * @param jdkName the JDK name of the algorithm, e.g. "SHA-1"
     */
    protected MessageDigest(String jdkName) {
        try {
            engine = java.security.MessageDigest.getInstance(jdkName);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Returns a digest for an algorithm.
     *
     * @param alg the digest algorithm
     * @return a new digest
     * @exception AlgorithmIdentifierException the algorithm is not supported
     */
    public static MessageDigest getInstance(AlgorithmIdentifier alg)
        throws AlgorithmIdentifierException {
        if (alg == null)
            throw new AlgorithmIdentifierException("No digest algorithm");
        if (alg.equals(AlgID.md5))
            return new MD5();
        if (alg.equals(AlgID.sha_1))
            return new MessageDigest("SHA-1");
        if (alg.equals(AlgID.sha256))
            return new MessageDigest("SHA-256");
        throw new AlgorithmIdentifierException("Unsupported digest algorithm " + alg);
    }

    /**
     * Computes the digest of some bytes in one go.  Any running digest is
     * discarded.
     *
     * @param data the bytes
     * @return the digest
     */
    public byte[] computeDigest(byte[] data) {
        engine.reset();
        digestBits = engine.digest(data);
        return digestBits;
    }

    /**
     * Starts a running digest.
     */
    public void init() {
        engine.reset();
        digestBits = null;
    }

    /**
     * Adds a string to the running digest.  ASCII text adds one byte per
     * character; other characters are added as UTF-8, so distinct strings
     * never add the same bytes.
     *
     * @param s the text
     */
    public void updateASCII(String s) {
        try {
            engine.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Finishes the running digest; the result is then returned by
     * <code>getDigestBits()</code>.
     */
    public void computeCurrent() {
        digestBits = engine.digest();
    }

    /**
     * Returns the last digest computed.
     *
     * @return the digest, or null if none was computed since init()
     */
    public byte[] getDigestBits() {
        return digestBits;
    }
}
