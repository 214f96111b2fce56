/*
 * Builds the key pairs and two certificates the OCSP tests share: a self-signed CA and a leaf
 * whose issuer name and signature come from that CA. It builds them once, when the class is first
 * used. Tests read the static fields directly, stream DER through in(), and call writePem to hand
 * the same certificates and CA key to openssl.
 */
package com.ixvetro.cert.OCSP;

import com.ixvetro.cert.TestKit;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;

/** A CA and a leaf it issued, made with the library itself, for the OCSP tests. */
final class Certs {
    /**
     * OTHER_KEYS signs nothing here; tests use it as a key that a signature check must fail
     * against.
     */
    static final KeyPair CA_KEYS = TestKit.keys(), LEAF_KEYS = TestKit.keys(),
        OTHER_KEYS = TestKit.keys();
    static final X500Name CA_NAME = new X500Name("CN=Test OCSP CA,O=Example,C=US");
    static final X509 CA, LEAF;

    static {
        try {
            CA = new X509(CA_NAME, CA_KEYS.getPublic(), CA_NAME, CA_KEYS.getPrivate(),
                          BigInteger.ONE, 30);
            // The leaf's serial 4242 is what openssl later prints in hex as 1092.
            LEAF = new X509(new X500Name("CN=Alice,O=Example,C=US"), LEAF_KEYS.getPublic(),
                            CA_NAME, CA_KEYS.getPrivate(), BigInteger.valueOf(4242), 30);
        } catch (Exception e) {
            // Wrapping the failure makes class initialisation fail, so every test using Certs
            // errors out instead of seeing null certificates.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Certs() {}

    static InputStream in(byte[] der) {
        return new ByteArrayInputStream(der);
    }

    /** Writes ca.pem, leaf.pem and ca.key into dir, for openssl. */
    static void writePem(File dir) throws Exception {
        TestKit.pem(dir, "ca.pem", "CERTIFICATE", Utils.toBytes(CA));
        TestKit.pem(dir, "leaf.pem", "CERTIFICATE", Utils.toBytes(LEAF));
        TestKit.pem(dir, "ca.key", "PRIVATE KEY", CA_KEYS.getPrivate().getKey().getEncoded());
    }
}
