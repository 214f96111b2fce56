/*
 * Exercises X509 end to end: building certificates with extensions, reading them back from several
 * sources, and verify() against an issuer certificate and an optional CRL. The helpers make a
 * self-signed issuer with chosen basicConstraints and keyUsage, and a leaf with set validity
 * dates. A third helper runs verify on the certificate reparsed from DER. Key pairs and NOW are
 * fixed once per class, so every date window is relative to class load. openssl serves as an
 * outside check of the printed fields and of the chain.
 */
package com.ixvetro.cert;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.extension.*;
import com.ixvetro.crypto.KeyPair;

import java.io.*;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509Test {

    static final KeyPair CA_KEYS = TestKit.keys(), KEYS = TestKit.keys();
    static final X500Name CA = new X500Name("CN=Test CA,O=Example,C=US");
    static final X500Name LEAF = new X500Name("CN=Leaf,OU=Tests,O=Example,C=US");
    static final long DAY = 86400000L, NOW = System.currentTimeMillis();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A self-signed issuer with basicConstraints cA as given and, if usage is set, keyUsage. */
    static X509 issuer(boolean ca, int[] usage, boolean usageCritical) throws Exception {
        // Self-signed: the CA name and CA key sit on both the subject and the issuer side, with
        // serial ONE.
        X509 c = new X509(CA, CA_KEYS.getPublic(), CA, CA_KEYS.getPrivate(), BigInteger.ONE, 30);
        c.addExtension(new BasicConstraintsExtension(ca, true));
        if (usage != null)
            c.addExtension(new KeyUsageExtension(usage, usageCritical));
        // Signed again after adding extensions, since they change what the signature covers.
        c.sign();
        return c;
    }

    static X509 leaf(long notBefore, long notAfter) throws Exception {
        // Serial TEN under the CA's name and key, with explicit dates so tests can put NOW outside
        // the window.
        return new X509(LEAF, KEYS.getPublic(), CA, CA_KEYS.getPrivate(), BigInteger.TEN,
                        new Date(notBefore), new Date(notAfter));
    }

    /** verify() of the certificate as read back from its DER, against the issuer given. */
    static boolean verifies(X509 cert, X509 issuer, CRL crl) throws Exception {
        // Reparsing means verify() sees what was encoded, not fields set in memory.
        X509 read = new X509(cert.getEncoded());
        read.setIssuerCertificate(issuer);
        if (crl != null)
            read.setIssuerCRL(crl);
        return read.verify();
    }

    static String gmt(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTime(d);
        // Formats the date as openssl prints it: month abbreviation, day padded with a space to
        // two places, time, year and GMT, in UTC with US month names.
        return String.format(Locale.US, "%1$tb %2$2d %1$tT %1$tY GMT", c, c.get(Calendar.DATE));
    }

    @Test
    public void opensslPrintsOurCertificateAndVerifiesTheChain() throws Exception {
        // In X.509, keyUsage bits 5 and 6 are keyCertSign and cRLSign, so this CA may sign
        // certificates; the leaf's bits 0 and 2 match openssl's "Digital Signature, Key
        // Encipherment" below.
        X509 ca = issuer(true, new int[] { 5, 6 }, true);
        // A nine-byte serial, which openssl prints as colon-separated hex.
        BigInteger serial = new BigInteger("1234567890abcdef12", 16);
        X509 cert = new X509(LEAF, KEYS.getPublic(), CA, CA_KEYS.getPrivate(), serial, 10);
        cert.addExtension(new BasicConstraintsExtension(false, true));
        cert.addExtension(new KeyUsageExtension(new int[] { 0, 2 }, true));
        Vector names = new Vector();
        names.addElement(new GeneralName(GeneralName.Type.DNS_NAME, "leaf.example.com"));
        names.addElement(new GeneralName(GeneralName.Type.RFC822_NAME, "leaf@example.com"));
        names.addElement(new GeneralName(GeneralName.Type.IP_ADDRESS,
                                         new ASN1OctetString(new byte[] { 127, 0, 0, 1 })));
        // A directory name as an alternative name, which openssl prints below as DirName in slash
        // form.
        names.addElement(new GeneralName(new X500Name("CN=Other,O=Example")));
        cert.addExtension(new SubjectAltNameExtension(names));
        cert.addExtension(new SubjectKeyIDExtension(new byte[] { 1, 2, (byte) 0xfe }));
        cert.sign();
        byte[] der = cert.getEncoded();

        X509 read = new X509(der);
        assertEquals(cert, read);
        assertTrue(read.getExtension(PKIX.id_ce_basicConstraints) instanceof BasicConstraintsExtension);
        assertTrue(((KeyUsageExtension) read.getExtension(PKIX.id_ce_keyUsage)).hasUsageFlag(2));
        assertTrue(read.getExtension(PKIX.id_ce_subjectAltName) instanceof SubjectAltNameExtension);
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xfe }, ((SubjectKeyIDExtension) read
            .getExtension(PKIX.id_ce_subjectKeyIdentifier)).getSubjectKeyID());
        read.setIssuerCertificate(ca);
        assertTrue(read.verify());
        // The last DER byte lies inside the signature value, so flipping one bit there still
        // parses but must make verify fail.
        der[der.length - 1] ^= 1;
        X509 tampered = new X509(der);
        tampered.setIssuerCertificate(ca);
        assertFalse(tampered.verify());

        File dir = tmp.getRoot();
        TestKit.write(dir, "leaf.der", cert.getEncoded());
        TestKit.write(dir, "ca.der", ca.getEncoded());
        String text = TestKit.openssl(dir, "x509", "-inform", "DER", "-in", "leaf.der",
                                      "-noout", "-text", "-nameopt", "RFC2253");
        // openssl puts an extension's value on its own indented line under its name.
        String indent = "\n                ";
        for (String line : new String[] {
                "Serial Number:\n            12:34:56:78:90:ab:cd:ef:12\n",
                "Issuer: CN=Test CA,O=Example,C=US\n",
                "Not Before: " + gmt(read.getNotBeforeDate()) + "\n",
                "Not After : " + gmt(read.getNotAfterDate()) + "\n",
                "Subject: CN=Leaf,OU=Tests,O=Example,C=US\n",
                "X509v3 Basic Constraints: critical" + indent + "CA:FALSE\n",
                "X509v3 Key Usage: critical" + indent + "Digital Signature, Key Encipherment\n",
                "X509v3 Subject Alternative Name: " + indent + "DNS:leaf.example.com, "
                + "email:leaf@example.com, IP Address:127.0.0.1, DirName:/O=Example/CN=Other\n",
                "X509v3 Subject Key Identifier: " + indent + "01:02:FE\n" })
            assertTrue(line + " not in\n" + text, text.contains(line));

        // openssl verify is given PEM here, so both DER files are converted first.
        TestKit.openssl(dir, "x509", "-inform", "DER", "-in", "ca.der", "-out", "ca.pem");
        TestKit.openssl(dir, "x509", "-inform", "DER", "-in", "leaf.der", "-out", "leaf.pem");
        assertEquals("leaf.pem: OK\n",
                     TestKit.openssl(dir, "verify", "-CAfile", "ca.pem", "leaf.pem"));
    }

    @Test
    public void readBackFromBytesStreamFileAndURLAndSerialized() throws Exception {
        X509 cert = leaf(NOW, NOW + DAY);
        byte[] der = cert.getEncoded();
        File f = TestKit.write(tmp.getRoot(), "cert.der", der);
        assertEquals(cert, new X509(der));
        assertEquals(cert, new X509(new ByteArrayInputStream(der)));
        assertEquals(cert, new X509(f));
        assertEquals(cert, new X509(f.toURI().toURL()));
        // getFingerprint is the MD5 digest of the DER encoding.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(der), cert.getFingerprint());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization must keep the certificate equal and its subject intact.
        new ObjectOutputStream(bytes).writeObject(cert);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(cert, copy);
        assertEquals(LEAF, ((X509) copy).getSubject());
    }

    @Test
    public void eachConstructorGivesACertificateSignedByTheIssuer() throws Exception {
        X509 ca = issuer(true, null, false);
        CertificateRequest req = new CertificateRequest(LEAF, KEYS);
        req.sign();
        SPKAC spkac = new SPKAC(new ByteArrayInputStream(TestKit.resource("spkac.der")));
        // Index 1 is built from the SPKAC, which carries its own public key, while the others
        // carry KEYS; that is the choice made in the key check below.
        X509[] certs = {
            new X509(req, ca, CA_KEYS.getPrivate(), BigInteger.valueOf(2), 1),
            new X509(LEAF, spkac, ca, CA_KEYS.getPrivate(), BigInteger.valueOf(3), 1),
            new X509(LEAF, KEYS.getPublic(), CA, CA_KEYS.getPrivate(), BigInteger.valueOf(4), 1),
            leaf(NOW, NOW + DAY),
        };
        for (int i = 0; i < certs.length; i++) {
            X509 read = new X509(certs[i].getEncoded());
            assertEquals(LEAF, read.getSubject());
            assertEquals(CA, read.getIssuer());
            assertArrayEquals((i == 1 ? spkac.getPublicKey() : KEYS.getPublic()).getEncoded(),
                              read.getPublicKey().getEncoded());
            read.setIssuerCertificate(ca);
            assertTrue("constructor " + i, read.verify());
        }
    }

    @Test
    public void verifyChecksTheDatesAndRefusesUnknownCriticalExtensions() throws Exception {
        X509 ca = issuer(true, null, false);
        // Not yet valid, then expired, each by a day.
        assertFalse(verifies(leaf(NOW + DAY, NOW + 2 * DAY), ca, null));
        assertFalse(verifies(leaf(NOW - 2 * DAY, NOW - DAY), ca, null));
        X509 cert = leaf(NOW - DAY, NOW + DAY);
        // An unknown extension that is not critical does not stop verify.
        cert.addExtension(new X509Extension(new ASN1ObjectID("1.2.3.4"), false, new byte[] { 5, 0 }));
        cert.sign();
        assertTrue(verifies(cert, ca, null));
        // Once a critical extension of an unknown OID is present, verify refuses the certificate.
        cert.addExtension(new X509Extension(new ASN1ObjectID("1.2.3.4"), true, new byte[] { 5, 0 }));
        cert.sign();
        assertFalse(verifies(cert, ca, null));
    }

    @Test
    public void theIssuerMustBeAllowedToSignAndNotHaveRevokedTheCertificate() throws Exception {
        X509 cert = leaf(NOW, NOW + DAY);
        // Without cA in basicConstraints, the issuer may not sign certificates.
        assertFalse("no cA", verifies(cert, issuer(false, null, false), null));
        // A critical keyUsage with bit 6 alone lacks keyCertSign and is refused, yet the same
        // usage marked non-critical passes.
        assertFalse("critical keyUsage without keyCertSign",
                    verifies(cert, issuer(true, new int[] { 6 }, true), null));
        assertTrue("keyUsage not critical",
                   verifies(cert, issuer(true, new int[] { 6 }, false), null));
        X509 ca = issuer(true, new int[] { 5 }, true);
        CRL crl = new CRL(CA, CA_KEYS.getPrivate());
        // Serial ONE is the CA's own, not the leaf's serial TEN, so this entry leaves the leaf
        // valid.
        crl.addCertificate(BigInteger.ONE, null);
        assertTrue(verifies(cert, ca, crl));
        crl.addCertificate(cert.getSerialNo(), null);
        assertFalse(verifies(cert, ca, crl));
    }

    static String attribute(X509 cert, String oid) throws Exception {
        Attribute a = new X509(cert.getEncoded()).getAttributes().getAttribute(new ASN1ObjectID(oid));
        // Returns null when the reparsed certificate lacks the attribute, and otherwise its first
        // value as text.
        return a == null ? null : a.getValues().elementAt(0).toString();
    }

    @Test
    public void attributesAreKeptInTheCertificate() throws Exception {
        X509 cert = issuer(true, null, false);
        X509Attributes attrs = new X509Attributes();
        attrs.addAttribute(new Attribute(new ASN1ObjectID("2.5.4.12"), new ASN1String("Tester", 12)));
        cert.setAttributes(attrs);
        cert.sign();
        assertEquals("Tester", attribute(cert, "2.5.4.12"));

        attrs = new X509Attributes();
        attrs.addAttribute(new Attribute(new ASN1ObjectID("2.5.4.42"), new ASN1String("Ann", 12)));
        // setAttributes replaces the whole set, so after re-signing the earlier attribute is gone.
        cert.setAttributes(attrs);
        cert.sign();
        assertNull(attribute(cert, "2.5.4.12"));
        assertEquals("Ann", attribute(cert, "2.5.4.42"));
        // Changing attributes leaves the extensions, such as basicConstraints, in place.
        assertNotNull(new X509(cert.getEncoded()).getExtension(PKIX.id_ce_basicConstraints));
    }
}
