/*
 * Builds and signs a CRL with this library, parses its DER back, and checks the parsed fields, the
 * exact re-encoding, and openssl's own reading and signature check. A second test round-trips each
 * CRLReason code and refuses one code. The shared KEYS pair both signs the CRL and forms the
 * self-signed CA certificate that openssl checks against, so the two must stay the same pair.
 */
package com.ixvetro.cert;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.crypto.*;
import com.ixvetro.utils.*;

import java.io.*;
import java.math.*;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRLTest {

    static final KeyPair KEYS = TestKit.keys();
    static final X500Name ISSUER = new X500Name("CN=CRL CA,O=Example,C=US");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSignedCRLIsReadBackAndOpensslVerifiesIt() throws Exception {
        Date revoked = new Date(1700000000000L);           // Nov 14 22:13:20 2023 GMT
        // A serial wider than eight bytes beside the one-byte serial 2, so both short and
        // multi-byte integer encodings are exercised; openssl prints them as 02 and
        // 1234567890ABCDEF12.
        BigInteger big = new BigInteger("1234567890abcdef12", 16);
        CRL crl = new CRL();
        crl.setIssuer(ISSUER);
        crl.setPrivateKey(KEYS.getPrivate());
        crl.setDates(7);
        crl.addCertificate(BigInteger.valueOf(2), revoked);
        crl.addCertificate(big, revoked);
        crl.addExtension(new CRLNumberExtension(BigInteger.valueOf(5)));
        crl.sign();
        byte[] der = Utils.toBytes(crl);

        CRL read = new CRL(new ByteArrayInputStream(der));
        assertEquals(ISSUER, read.getIssuer());
        assertTrue(read.isRevoked(BigInteger.valueOf(2)));
        assertTrue(read.isRevoked(big));
        assertFalse(read.isRevoked(BigInteger.valueOf(3)));
        assertEquals(revoked, ((RevokedCertificate) read.getRevokedCertificates().elementAt(1))
                     .getRevocationDate());
        // Re-encoding the parsed CRL must reproduce the signed bytes exactly, so reading and
        // writing it again keeps the signature valid.
        assertArrayEquals(der, Utils.toBytes(read));

        File dir = tmp.getRoot();
        // Self-signed CA certificate with the CRL's issuer name and key, serial 1; openssl needs
        // it as -CAfile to print verify OK.
        X509 ca = new X509(ISSUER, KEYS.getPublic(), ISSUER, KEYS.getPrivate(), BigInteger.ONE, 7);
        TestKit.write(dir, "ca.der", ca.getEncoded());
        TestKit.openssl(dir, "x509", "-inform", "DER", "-in", "ca.der", "-out", "ca.pem");
        TestKit.write(dir, "crl.der", der);
        String out = TestKit.openssl(dir, "crl", "-inform", "DER", "-in", "crl.der", "-noout",
                                     "-text", "-nameopt", "RFC2253", "-CAfile", "ca.pem");
        for (String s : new String[] {
                "verify OK",
                "Issuer: CN=CRL CA,O=Example,C=US\n",
                "X509v3 CRL Number: \n                5\n",
                "Serial Number: 02\n        Revocation Date: Nov 14 22:13:20 2023 GMT\n",
                "Serial Number: 1234567890ABCDEF12\n        Revocation Date: Nov 14 22:13:20 2023 GMT\n" })
            assertTrue(s + " not in\n" + out, out.contains(s));
    }

    @Test
    public void everyCRLReasonIsWrittenAndReadBack() throws Exception {
        for (int i = 0; i < CRLReason.LIST.length; i++) {
            byte[] der = Utils.toBytes(CRLReason.LIST[i]);
            // Each reason encodes to three bytes: a tag, length 1, then the code itself; for
            // example code 1 gives 0a 01 01.
            assertArrayEquals(new byte[] { 0x0a, 0x01, (byte) i }, der);
            assertEquals(i, new CRLReason(new ByteArrayInputStream(der)).getValue());
        }
        try {
            // A code the reader does not accept must raise ASN1FormatException rather than yield a
            // CRLReason.
            new CRLReason(new ByteArrayInputStream(new byte[] { 0x0a, 0x01, 9 }));
            fail("reason 9 was read");
        } catch (ASN1FormatException expected) {
        }
    }
}
