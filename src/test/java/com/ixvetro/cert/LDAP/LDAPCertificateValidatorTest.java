/*
 * Checks the status LDAPCertificateValidator reports for a certificate against what is published
 * in the test directory. A published user or CA certificate is VALID. A certificate is NOT_FOUND
 * when its subject's entry holds other certificates. The status is UNKNOWN with a reason when the
 * entry holds none or the validator has no context. A subject with no entry raises
 * ValidationException.
 */
package com.ixvetro.cert.LDAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.ValidationException;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;

import java.math.BigInteger;

import org.junit.Test;

public class LDAPCertificateValidatorTest extends DirectoryTestBase {

    @Test
    public void findsPublishedUserAndCACertificates() throws Exception {
        // Same subject and issuer with serials 2 and 3; only the first is published, so the second
        // differs from it only by serial.
        X509 published = aliceCert(2), other = aliceCert(3), ca = caCert();
        LDAPUtils.addUserCert(published, ctx);
        LDAPUtils.createCA(ca, caKeys.getPrivate(), ctx);
        LDAPCertificateValidator v = new LDAPCertificateValidator(ctx);
        assertEquals(CertificateStatus.VALID, v.validateCert(published).getStatusCode());
        assertEquals(CertificateStatus.VALID, v.validateCert(ca).getStatusCode());
        assertEquals(CertificateStatus.NOT_FOUND, v.validateCert(other).getStatusCode());
    }

    @Test
    public void statusWithoutCertificatesOrContext() throws Exception {
        X509 alice = aliceCert(2);
        CertificateStatus s = new LDAPCertificateValidator(ctx).validateCert(alice);
        assertEquals(CertificateStatus.UNKNOWN, s.getStatusCode());
        assertNotNull(s.getReason());

        LDAPUtils.addUserCert(alice, ctx);
        // Built without a context, so even the published certificate cannot be looked up and the
        // status stays UNKNOWN.
        s = new LDAPCertificateValidator().validateCert(alice);
        assertEquals(CertificateStatus.UNKNOWN, s.getStatusCode());
        assertNotNull(s.getReason());

        // CA certificates alone are enough for the subject to have certificates
        server.add("dn: " + CA, "objectClass: applicationProcess", "cn: Example CA");
        LDAPUtils.addCACert(caCert(), ctx);
        // Same name and key as the published CA certificate but serial 10, so it is absent from
        // the entry.
        X509 renewed = new X509(CA, caKeys.getPublic(), CA, caKeys.getPrivate(), BigInteger.TEN, 365);
        assertEquals(CertificateStatus.NOT_FOUND,
                     new LDAPCertificateValidator(ctx).validateCert(renewed).getStatusCode());
    }

    @Test(expected = ValidationException.class)
    public void aMissingEntryIsAValidationException() throws Exception {
        // Bob, unlike Alice, has no entry under O=Example,C=US.
        X509 bob = new X509(new X500Name("CN=Bob,O=Example,C=US"), aliceKeys.getPublic(), CA,
                            caKeys.getPrivate(), BigInteger.valueOf(4), 30);
        new LDAPCertificateValidator(ctx).validateCert(bob);
    }
}
