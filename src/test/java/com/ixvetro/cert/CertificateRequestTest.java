/*
 * Exercises certificate requests in three ways. A request built and signed here is parsed back,
 * checked field by field and passed to openssl req -verify. A copy with one changed byte must be
 * refused when parsed. A request file produced by openssl is read from test resources. firstName
 * pulls the first subject alternative name out of a parsed extension set for both the round-trip
 * check and the openssl-file check.
 */
package com.ixvetro.cert;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.*;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.crypto.*;
import com.ixvetro.utils.*;

import java.io.*;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateRequestTest {

    static final KeyPair KEYS = TestKit.keys();
    static final X500Name SUBJECT = new X500Name("CN=Requester,O=Example,C=US");
    static final ASN1ObjectID CHALLENGE_PASSWORD = new ASN1ObjectID("1.2.840.113549.1.9.7");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Casts the subjectAltName extension and takes only its first GeneralName, so a missing
     * extension or an empty name list makes it throw rather than return null.
     */
    static String firstName(X509ExtensionSet exts) {
        Enumeration e = ((SubjectAltNameExtension) exts.getExtension(PKIX.id_ce_subjectAltName))
            .subjectAltName();
        return ((GeneralName) e.nextElement()).getValue().toString();
    }

    @Test
    public void aSignedRequestIsReadBackAndOpensslAcceptsIt() throws Exception {
        CertificateRequest req = new CertificateRequest(SUBJECT, KEYS);
        // One attribute beside the two extensions, so reading back must keep attributes and
        // extensions apart; exts.size() below counts only the two extensions.
        req.addAttribute(CHALLENGE_PASSWORD, new ASN1String("secret", 19));
        req.addExtension(new SubjectAltNameExtension(
            new GeneralName(GeneralName.Type.DNS_NAME, "requester.example.com")));
        // getCA() reads back false, and the openssl output below shows this extension marked
        // critical.
        req.addExtension(new BasicConstraintsExtension(false, true));
        req.sign();
        byte[] der = Utils.toBytes(req);

        // The tamper test below shows this constructor refuses a request whose signature fails, so
        // verifySignature here is a second, explicit check.
        CertificateRequest read = new CertificateRequest(der);
        assertTrue(read.verifySignature());
        assertEquals(SUBJECT, read.getSubject());
        assertArrayEquals(KEYS.getPublic().getEncoded(), read.getPublicKey().getEncoded());
        assertEquals("secret",
                     read.getAttribute(CHALLENGE_PASSWORD).getValues().elementAt(0).toString());
        X509ExtensionSet exts = read.getExtensions();
        assertEquals(2, exts.size());
        assertEquals("requester.example.com", firstName(exts));
        assertFalse(((BasicConstraintsExtension) exts.getExtension(PKIX.id_ce_basicConstraints))
                    .getCA());

        TestKit.write(tmp.getRoot(), "req.der", der);
        String out = TestKit.openssl(tmp.getRoot(), "req", "-inform", "DER", "-in", "req.der",
                                     "-verify", "-noout", "-text", "-nameopt", "RFC2253");
        assertTrue(out, out.contains("verify OK"));
        assertTrue(out, out.contains("Subject: CN=Requester,O=Example,C=US\n"));
        assertTrue(out, out.contains("challengePassword        :secret\n"));
        assertTrue(out, out.contains("DNS:requester.example.com\n"));
        assertTrue(out, out.contains("X509v3 Basic Constraints: critical\n"));
    }

    @Test
    public void aTamperedRequestIsRefused() throws Exception {
        CertificateRequest req = new CertificateRequest(SUBJECT, KEYS);
        req.sign();
        byte[] der = Utils.toBytes(req);
        // ISO-8859-1 maps each byte to one char, so the index in the string is the byte offset in
        // the DER; lowercasing the first letter changes the signed content without changing any
        // length.
        int cn = new String(der, "ISO-8859-1").indexOf("Requester");
        der[cn] = 'r';
        try {
            // Parsing checks the signature, so the changed subject bytes must surface as
            // IOException.
            new CertificateRequest(der);
            fail("a request whose signature does not verify was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aRequestMadeByOpensslIsRead() throws Exception {
        // req.der and pubkey.der are files made by openssl; the key's encoding read from the
        // request must equal the stored public key bytes.
        CertificateRequest req = new CertificateRequest(TestKit.resource("req.der"));
        assertTrue(req.verifySignature());
        assertEquals(new X500Name("CN=Request Test,O=Example,C=US"), req.getSubject());
        assertArrayEquals(TestKit.resource("pubkey.der"), req.getPublicKey().getEncoded());
        assertEquals("req.example.com", firstName(req.getExtensions()));
    }
}
