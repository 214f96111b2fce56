package com.ixvetro.crypto;

/**
 * Algorithm identifiers for the algorithms this package supports.
 */
public class AlgID {

    private AlgID() {}

    /** MD5 digest, 1.2.840.113549.2.5. */
    public static final AlgorithmIdentifier md5 =
        new AlgorithmIdentifier("1.2.840.113549.2.5", "md5");

    /** SHA-1 digest, 1.3.14.3.2.26. */
    public static final AlgorithmIdentifier sha_1 =
        new AlgorithmIdentifier("1.3.14.3.2.26", "sha1");

    /** SHA-256 digest, 2.16.840.1.101.3.4.2.1. */
    public static final AlgorithmIdentifier sha256 =
        new AlgorithmIdentifier("2.16.840.1.101.3.4.2.1", "sha256");

    /** RSA public keys, 1.2.840.113549.1.1.1. */
    public static final AlgorithmIdentifier rsaEncryption =
        new AlgorithmIdentifier("1.2.840.113549.1.1.1", "rsaEncryption");

    /** RSA signature with MD5, 1.2.840.113549.1.1.4. */
    public static final AlgorithmIdentifier md5WithRSAEncryption =
        new AlgorithmIdentifier("1.2.840.113549.1.1.4", "md5WithRSAEncryption");

    /** RSA signature with SHA-1, 1.2.840.113549.1.1.5. */
    public static final AlgorithmIdentifier sha1WithRSAEncryption =
        new AlgorithmIdentifier("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");

    /** RSA signature with SHA-256, 1.2.840.113549.1.1.11. */
    public static final AlgorithmIdentifier sha256WithRSAEncryption =
        new AlgorithmIdentifier("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");

    /** The identifiers above. */
    static final AlgorithmIdentifier[] all = { md5, sha_1, sha256, rsaEncryption,
        md5WithRSAEncryption, sha1WithRSAEncryption, sha256WithRSAEncryption };
}
