package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Algorithm identifiers for the algorithms this package supports.
 */
public class AlgID {

    private AlgID() {}

    /** MD5 digest, 1.2.840.113549.2.5. */
    public static final AlgorithmIdentifier md5 =
        new AlgorithmIdentifier(new ASN1ObjectID("1.2.840.113549.2.5"));

    /** SHA-1 digest, 1.3.14.3.2.26. */
    public static final AlgorithmIdentifier sha_1 =
        new AlgorithmIdentifier(new ASN1ObjectID("1.3.14.3.2.26"));

    /** SHA-256 digest, 2.16.840.1.101.3.4.2.1. */
    public static final AlgorithmIdentifier sha256 =
        new AlgorithmIdentifier(new ASN1ObjectID("2.16.840.1.101.3.4.2.1"));

    /** RSA public keys, 1.2.840.113549.1.1.1. */
    public static final AlgorithmIdentifier rsaEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID("1.2.840.113549.1.1.1"));

    /** RSA signature with MD5, 1.2.840.113549.1.1.4. */
    public static final AlgorithmIdentifier md5WithRSAEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID("1.2.840.113549.1.1.4"));

    /** RSA signature with SHA-1, 1.2.840.113549.1.1.5. */
    public static final AlgorithmIdentifier sha1WithRSAEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID("1.2.840.113549.1.1.5"));

    /** RSA signature with SHA-256, 1.2.840.113549.1.1.11. */
    public static final AlgorithmIdentifier sha256WithRSAEncryption =
        new AlgorithmIdentifier(new ASN1ObjectID("1.2.840.113549.1.1.11"));
}
