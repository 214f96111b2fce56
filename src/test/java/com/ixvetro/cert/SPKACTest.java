/*
 * Checks an SPKAC made by openssl and stored with the test resources. The SPKAC is parsed and its
 * key must match the separate key file. A CertificateServer backed by in-memory databases then
 * takes it as a request and issues a certificate that verifies against the CA. A second test shows
 * that one changed byte in the signed part makes reading fail.
 */
package com.ixvetro.cert;

import static org.junit.Assert.*;

import com.ixvetro.cert.database.*;
import com.ixvetro.cert.server.*;
import com.ixvetro.crypto.*;

import java.io.*;

import org.junit.Test;

public class SPKACTest {

    @Test
    public void anOpensslSpkacIsReadSubmittedAndIssued() throws Exception {
        SPKAC spkac = new SPKAC(new ByteArrayInputStream(TestKit.resource("spkac.der")));
        assertArrayEquals(TestKit.resource("pubkey.der"), spkac.getPublicKey().getEncoded());

        KeyPair caKeys = TestKit.keys();
        CertificateServer server = new CertificateServer(new HashtableCertificateDatabase(),
                                                         new HashtableCertReqDatabase());
        // The databases must exist before the CA certificate and requests are stored.
        server.createDatabases();
        X509 caCert = server.createCACert(new X500Name("CN=SPKAC CA,C=US"), caKeys, 30);
        // The private key must be set before issueCertificate, which signs with it.
        server.setPrivateKey(caKeys.getPrivate());
        X500Name subject = new X500Name("CN=Browser User,O=Example,C=US");
        String id = server.submitRequest(subject, spkac);
        assertEquals(subject, server.getRequest(id).getSubject());

        X509 cert = new X509(server.issueCertificate(id, 30).getEncoded());
        assertEquals(subject, cert.getSubject());
        assertArrayEquals(spkac.getPublicKey().getEncoded(), cert.getPublicKey().getEncoded());
        cert.setIssuerCertificate(caCert);
        assertTrue(cert.verify());
    }

    @Test
    public void aTamperedSpkacIsRefused() throws Exception {
        byte[] der = TestKit.resource("spkac.der");
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
        // challenge text inside the signed data.
        int challenge = new String(der, "ISO-8859-1").indexOf("hello");
        der[challenge] = 'j';
        try {
            new SPKAC(new ByteArrayInputStream(der));
            fail("an SPKAC whose signature does not verify was read");
        } catch (IOException expected) {
        }
    }
}
