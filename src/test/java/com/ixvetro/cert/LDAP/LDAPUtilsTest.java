/*
 * Drives LDAPUtils against the in-memory directory and checks the results both through LDAPUtils'
 * own getters and through the raw stored values. It covers adding, listing and removing user and
 * CA certificates, creating a CA entry with its certificate and revocation lists, and adding
 * versus replacing CRLs. A subordinate CA case checks that createCA stores a CRL the caller
 * supplies, plus an authority revocation list signed with the key passed in. JDK CRL parsing
 * serves as an independent check on what is stored.
 */
package com.ixvetro.cert.LDAP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Arrays;

import org.junit.Test;

public class LDAPUtilsTest extends DirectoryTestBase {

    @Test
    public void publishesReadsAndRemovesCertificates() throws Exception {
        X509 c1 = aliceCert(2), c2 = aliceCert(3);
        LDAPUtils.addUserCert(c1, ctx);
        // addCert with the plain attribute name lands in the same ;binary attribute as
        // addUserCert, kept in insertion order.
        LDAPUtils.addCert(c2, "userCertificate", ctx);
        assertArrayEquals(new byte[][] { c1.getEncoded(), c2.getEncoded() },
                          stored(ALICE, "userCertificate;binary"));
        assertEquals(Arrays.asList(c1, c2), LDAPUtils.getUserCerts(ALICE, ctx));
        // Alice's entry holds no CA certificates, so the getter returns null rather than an empty
        // list.
        assertNull(LDAPUtils.getCACerts(ALICE, ctx));

        LDAPUtils.removeUserCert(c1, ctx);
        assertEquals(Arrays.asList(c2), LDAPUtils.getUserCerts(ALICE, ctx));
        // Removing by name clears every user certificate; afterwards the getter returns null.
        LDAPUtils.removeUserCert(ALICE, ctx);
        assertNull(LDAPUtils.getUserCerts(ALICE, ctx));

        // The CA entry is added by hand here; createCA is checked in the next test.
        server.add("dn: " + CA, "objectClass: applicationProcess", "cn: Example CA");
        X509 ca = caCert();
        X509 renewed = new X509(CA, caKeys.getPublic(), CA, caKeys.getPrivate(), BigInteger.TEN, 365);
        LDAPUtils.addCACert(ca, ctx);
        // Both forms put the certificate in the CA entry, appended after the value already there.
        LDAPUtils.addCACert(CA, renewed, ctx);
        assertArrayEquals(new byte[][] { ca.getEncoded(), renewed.getEncoded() },
                          stored(CA, "cACertificate;binary"));
        assertEquals(Arrays.asList(ca, renewed), LDAPUtils.getCACerts(CA, ctx));
        LDAPUtils.removeCACert(ca, ctx);
        assertEquals(Arrays.asList(renewed), LDAPUtils.getCACerts(CA, ctx));
        LDAPUtils.removeCACert(CA, ctx);
        assertNull(LDAPUtils.getCACerts(CA, ctx));
    }

    @Test
    public void createsTheCAEntryAndPublishesCRLs() throws Exception {
        // Also null when the entry exists but holds no CRL.
        assertNull(LDAPUtils.getCRL(ALICE, ctx));   // an entry without a CRL
        X509 ca = caCert();
        LDAPUtils.createCA(ca, caKeys.getPrivate(), ctx);
        // createCA adds the certificationAuthority class and stores the certificate, an authority
        // revocation list and a CRL, each issued by the CA.
        assertTrue(server.getEntry(CA.toString()).hasObjectClass("certificationAuthority"));
        assertArrayEquals(new byte[][] { ca.getEncoded() }, stored(CA, "cACertificate;binary"));
        CRL arl = new CRL(new ByteArrayInputStream(stored(CA, "authorityRevocationList;binary")[0]));
        assertEquals(CA, arl.getIssuer());

        CRL crl = LDAPUtils.getCRL(CA, ctx);
        assertEquals(CA, crl.getIssuer());
        assertTrue(crl.getRevokedCertificates().isEmpty());
        // The JDK parser verifies the stored CRL's signature with the CA public key, independently
        // of this library.
        jdkCRL(stored(CA, "certificateRevocationList;binary")[0]).verify(caKeys.getPublic().getKey());

        CRL added = new CRL(CA, caKeys.getPrivate());
        // A null revocation date is accepted when adding a serial.
        added.addCertificate(BigInteger.valueOf(2), null);
        LDAPUtils.addCRL(added, ctx);
        // addCRL appends, so the entry now holds the CRL from createCA and this one.
        assertEquals(2, stored(CA, "certificateRevocationList;binary").length);

        CRL updated = new CRL(CA, caKeys.getPrivate());
        updated.addCertificate(BigInteger.valueOf(3), null);
        // updateCRL replaces every stored CRL with this single one, as the next check shows.
        LDAPUtils.updateCRL(updated, ctx);
        assertArrayEquals(new byte[][] { Utils.toBytes(updated) },
                          stored(CA, "certificateRevocationList;binary"));
        CRL read = LDAPUtils.getCRL(CA, ctx);
        assertEquals(CA, read.getIssuer());
        assertTrue(read.isRevoked(BigInteger.valueOf(3)));
    }

    @Test
    public void aSubordinateCAsEntryHoldsItsOwnRevocationLists() throws Exception {
        X500Name sub = new X500Name("CN=Sub CA,O=Example,C=US");
        // The subordinate CA reuses Alice's key pair, and the root CA key signs its certificate.
        X509 subCert = new X509(sub, aliceKeys.getPublic(), CA, caKeys.getPrivate(),
                                BigInteger.valueOf(5), 365);
        CRL crl = new CRL(sub, aliceKeys.getPrivate());
        crl.addCertificate(BigInteger.valueOf(6), null);
        LDAPUtils.createCA(subCert, aliceKeys.getPrivate(), crl, ctx);
        assertTrue(LDAPUtils.getCRL(sub, ctx).isRevoked(BigInteger.valueOf(6)));
        X509CRL arl = jdkCRL(stored(sub, "authorityRevocationList;binary")[0]);
        // The JDK's RFC 2253 form of the issuer must equal the X500Name string.
        assertEquals(sub.toString(), arl.getIssuerX500Principal().getName());
        arl.verify(aliceKeys.getPublic().getKey());
    }

    static X509CRL jdkCRL(byte[] der) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }
}
