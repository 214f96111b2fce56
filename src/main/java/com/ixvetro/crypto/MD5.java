package com.ixvetro.crypto;

/**
 * The MD5 message digest.
 */
public class MD5 extends MessageDigest {

    /**
     * Creates an MD5 digest.
     */
    public MD5() {
        super("MD5");
    }
}
