/*
 * Runs the certificate authority's jobs through CertificateServer against whatever certificate and
 * request databases a subclass's newServer supplies, so the same checks hold for each kind of
 * storage. Before each test, a fresh server gets its tables, a self-signed CA certificate with
 * serial 1 and the CA's private key. The tests then submit and manage requests, issue, look up,
 * revoke and remove certificates, issue CRLs and validate certificates. Helpers build names,
 * submit and issue in one step, and turn enumerations into ID sets or counts. One CRL check passes
 * the CRL to openssl through TestKit to verify its signature and printed numbers.
 */
package com.ixvetro.cert.server;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.Attribute;
import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.RevokedCertificate;
import com.ixvetro.cert.SPKAC;
import com.ixvetro.cert.TestKit;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Attributes;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.cert.database.CRLCertificateDatabase;
import com.ixvetro.cert.database.CertReqDBEntry;
import com.ixvetro.cert.database.CertificateDatabase;
import com.ixvetro.cert.database.DatabaseCertificateValidator;
import com.ixvetro.cert.database.DatabaseException;
import com.ixvetro.cert.database.HashtablePrivateKeyDatabase;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.MD5;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CA tested through CertificateServer on the databases a subclass gives.
 */
public abstract class CAJobs {

    /**
     * The CA's name; the CA signs with caKeys, and every user request carries the public key of
     * userKeys.
     */
    static final X500Name CA = new X500Name("CN=Test CA,O=Example,C=US");
    static final KeyPair caKeys = TestKit.keys(), userKeys = TestKit.keys();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt by setUpCA before each test; caCert is the certificate that createCACert returned.
     */
    CertificateServer ca;
    X509 caCert;

    /** A server over new, empty databases. */
    protected abstract CertificateServer newServer() throws Exception;

    /**
     * Tables come first so that the CA certificate, which takes serial 1, has somewhere to be
     * stored; the key is set last so that later issuing and CRLs can be signed.
     */
    @Before
    public void setUpCA() throws Exception {
        ca = newServer();
        ca.createDatabases();
        caCert = ca.createCACert(CA, caKeys, 365);
        ca.setPrivateKey(caKeys.getPrivate());
    }

    static X500Name dn(String cn) {
        return new X500Name("CN=" + cn + ",O=Example,C=US");
    }

    String submit(String cn) throws Exception {
        return ca.submitRequest(dn(cn), userKeys.getPublic());
    }

    /**
     * Submits and issues at once, with no approval step; after setUpCA the first call gives serial
     * 2.
     */
    X509 issue(String cn) throws Exception {
        return ca.issueCertificate(submit(cn), 30);
    }

    /**
     * Gathers the request IDs of CertReqDBEntry items; comparing sets makes the checks independent
     * of the order the store returns entries in.
     */
    static Set<String> ids(Enumeration e) {
        Set<String> s = new HashSet<>();
        while (e.hasMoreElements())
            s.add(((CertReqDBEntry) e.nextElement()).getID());
        return s;
    }

    static Set<String> set(String... a) {
        return new HashSet<>(java.util.Arrays.asList(a));
    }

    /**
     * Consumes the enumeration, which is spent afterwards.
     */
    static int count(Enumeration e) {
        int n = 0;
        for (; e.hasMoreElements(); e.nextElement())
            n++;
        return n;
    }

    /**
     * Drops the milliseconds, so dates read back still compare equal when a store keeps only whole
     * seconds.
     */
    static long secs(Date d) {
        return d.getTime() / 1000;
    }

    @Test
    public void caCertificateIsSelfSignedAndStored() throws Exception {
        // verify needs the issuer's certificate, and a self-signed certificate is its own issuer.
        caCert.setIssuerCertificate(caCert);
        assertTrue(caCert.verify());
        // Re-parsed from its encoding, so the extensions checked are the ones actually written.
        X509 read = new X509(Utils.toBytes(caCert));
        assertTrue(((BasicConstraintsExtension) read.getExtension(PKIX.id_ce_basicConstraints)).getCA());
        KeyUsageExtension ku = (KeyUsageExtension) read.getExtension(PKIX.id_ce_keyUsage);
        assertTrue(ku.hasUsageFlag(5) && ku.hasUsageFlag(6));
        assertEquals(BigInteger.ONE, caCert.getSerialNo());
        assertEquals(CA, ca.getCertEntry(BigInteger.ONE).getSubject());
        // The CA holds serial 1, so the first user certificate takes 2.
        assertEquals(BigInteger.valueOf(2), issue("Alice").getSerialNo());
    }

    // A CA loaded from a private key database onto new databases
    @Test
    public void caLoadedWithKeyFromPrivateKeyDatabase() throws Exception {
        // Only fresh's new, empty stores are used; the server itself is discarded.
        CertificateServer fresh = newServer();
        HashtablePrivateKeyDatabase keys = new HashtablePrivateKeyDatabase();
        // Filed under the certificate's MD5 certificate ID; the failing case below, with an empty
        // key database, shows that the constructor needs a key it can find.
        keys.addKey(caCert.getCertID(new MD5()), caKeys.getPrivate());
        CertificateServer loaded = new CertificateServer(caCert, keys, fresh.getCertDB(),
                                                         fresh.getCertReqDB());
        // After createDatabases, the CA certificate is found in stores that started empty.
        loaded.createDatabases();
        assertNotNull(loaded.getCertEntry(caCert));
        X509 cert = loaded.issueCertificate(loaded.submitRequest(dn("Bob"), userKeys.getPublic()), 30);
        // Bob gets 2, one past the CA certificate's serial, in stores that held nothing before.
        assertEquals(BigInteger.valueOf(2), cert.getSerialNo());
        cert.setIssuerCertificate(caCert);
        assertTrue(cert.verify());
        try {
            // With no key for the CA certificate, construction itself fails.
            new CertificateServer(caCert, new HashtablePrivateKeyDatabase(), fresh.getCertDB(),
                                  fresh.getCertReqDB());
            fail("no key for the CA certificate");
        } catch (DatabaseException expected) {
        }
    }

    @Test
    public void submitRequestsOfEachKind() throws Exception {
        CertificateRequest pkcs10 = new CertificateRequest(dn("Pkcs10"), userKeys);
        pkcs10.sign();
        // The SPKAC carries its own key from the test resource; that key, not userKeys, must come
        // back from its request.
        SPKAC spkac = new SPKAC(new ByteArrayInputStream(TestKit.resource("spkac.der")));
        CertReqDBEntry entry = new CertReqDBEntry(dn("Entry"), userKeys.getPublic());
        entry.setAuthInfo("pin 1234");
        entry.setComment("by post");

        String id1 = ca.submitRequest(pkcs10);
        String id2 = ca.submitRequest(dn("Spkac"), spkac);
        String id3 = ca.submitRequest(dn("Key"), userKeys.getPublic());
        String id4 = ca.submitRequest(entry);
        // Four distinct IDs: each submission gets its own, whatever its form.
        assertEquals(4, set(id1, id2, id3, id4).size());

        assertEquals(dn("Pkcs10"), ca.getRequest(id1).getSubject());
        assertArrayEquals(userKeys.getPublic().getEncoded(),
                          ca.getRequest(id1).getPublicKey().getEncoded());
        assertArrayEquals(spkac.getPublicKey().getEncoded(),
                          ca.getRequest(id2).getPublicKey().getEncoded());
        assertEquals(dn("Key"), ca.getRequest(id3).getSubject());
        CertReqDBEntry read = ca.getRequest(id4);
        assertEquals("pin 1234", read.getAuthInfo());
        assertEquals("by post", read.getComment());
        assertEquals(CertReqDBEntry.PENDING, read.getStatusCode());
        // The submit date survives the round trip to the second.
        assertEquals(secs(entry.getSubmitDate()), secs(read.getSubmitDate()));
    }

    @Test
    public void manageRequests() throws Exception {
        String alice = submit("Alice");
        String bob = submit("Bob");
        // A lower-case CN under O=Other, so substring searches can tell case-sensitive matching
        // from case-insensitive.
        String alice2 = ca.submitRequest(new X500Name("CN=alice2,O=Other,C=US"), userKeys.getPublic());

        assertEquals(dn("Alice"), ca.getRequest(alice).getSubject());
        assertEquals(bob, ca.getRequest(dn("Bob")).getID());
        assertEquals(set(alice, bob, alice2), ids(ca.getRequests()));
        assertEquals(set(bob), ids(ca.getSubjectRequests(dn("Bob"))));
        // Case-sensitive "Alice" matches only CN=Alice; case-insensitive "ALICE" also matches
        // CN=alice2.
        assertEquals(set(alice), ids(ca.getRequestsContaining("Alice", true)));
        assertEquals(set(alice, alice2), ids(ca.getRequestsContaining("ALICE", false)));

        ca.approveRequest(bob);
        ca.setComment(alice, "checked");
        assertEquals("checked", ca.getRequest(alice).getComment());
        assertEquals(set(bob), ids(ca.getRequestsWithStatus(CertReqDBEntry.APPROVED)));
        // Approving Bob took him out of the pending set.
        assertEquals(set(alice, alice2), ids(ca.getPendingRequests()));
        // Among pending requests, case-sensitive "alice" matches only alice2.
        assertEquals(set(alice2), ids(ca.getPendingRequestsContaining("alice", true)));
        assertEquals(set(alice, alice2), ids(ca.getPendingRequestsContaining("aLiCe", false)));
        // Status and substring combine: approved and containing "Bob" finds Bob, but the same
        // search for lower-case "bob" finds nothing.
        assertEquals(set(bob), ids(ca.getRequestsContaining(CertReqDBEntry.APPROVED, "Bob", true)));
        assertEquals(set(), ids(ca.getRequestsContaining(CertReqDBEntry.APPROVED, "bob", true)));

        ca.setStatusCode(alice2, CertReqDBEntry.REJECTED);
        // alice2 goes by its REJECTED status and alice by its ID, leaving only bob.
        ca.removeRequestsWithStatus(CertReqDBEntry.REJECTED);
        ca.removeRequest(alice);
        assertNull(ca.getRequest(alice));
        assertEquals(set(bob), ids(ca.getRequests()));
    }

    @Test
    public void issueCertificateFromRequest() throws Exception {
        CertificateRequest req = new CertificateRequest(dn("Alice"), userKeys);
        req.sign();
        String id = ca.submitRequest(req);
        ca.approveRequest(id);
        X509 cert = ca.issueCertificate(id, 30);

        X509 read = new X509(Utils.toBytes(cert));
        read.setIssuerCertificate(caCert);
        assertTrue(read.verify());
        assertEquals(dn("Alice"), read.getSubject());
        assertEquals(CA, read.getIssuer());
        assertArrayEquals(userKeys.getPublic().getEncoded(), read.getPublicKey().getEncoded());
        // Issuing marks the request CERTIFIED, and a request already certified is refused the
        // second time.
        assertEquals(CertReqDBEntry.CERTIFIED, ca.getRequest(id).getStatusCode());
        try {
            ca.issueCertificate(id, 30);
            fail("issued twice");
        } catch (DatabaseException expected) {
        }
    }

    // Extensions or attributes tagged onto the certificate
    @Test
    public void issueWithExtensionsOrAttributes() throws Exception {
        X509ExtensionSet exts = new X509ExtensionSet();
        // An arbitrary three-byte key ID, only to show that the extension is carried into the
        // certificate.
        exts.addExtension(new SubjectKeyIDExtension(new byte[] {1, 2, 3}));
        X509 withExt = new X509(Utils.toBytes(ca.issueCertificate(submit("Ext"), exts, 30)));
        assertNotNull(withExt.getExtension(PKIX.id_ce_subjectKeyIdentifier));

        ASN1ObjectID title = new ASN1ObjectID("2.5.4.12");
        X509Attributes atts = new X509Attributes();
        atts.addAttribute(new Attribute(title, new ASN1String("Clerk", 12)));
        X509 withAtt = new X509(Utils.toBytes(ca.issueCertificate(submit("Att"), 30, atts)));
        assertNotNull(withAtt.getAttributes().getAttribute(title));

        // With a null attribute set and no extension set, the certificate carries no extensions at
        // all.
        X509 plain = new X509(Utils.toBytes(ca.issueCertificate(submit("Plain"), 30, null)));
        assertNull(plain.getExtensions());
    }

    // Every approved request, and only those
    @Test
    public void issueCertificatesIssuesEveryApprovedRequest() throws Exception {
        // Only the approved a and c are issued; b stays pending and gets no certificate.
        String a = submit("Alice"), b = submit("Bob"), c = submit("Carol");
        ca.approveRequest(a);
        ca.approveRequest(c);
        ca.issueCertificates(30);
        assertEquals(set(a, c), ids(ca.getRequestsWithStatus(CertReqDBEntry.CERTIFIED)));
        assertEquals(set(b), ids(ca.getPendingRequests()));
        assertNotNull(ca.getCertEntry(dn("Carol")));
        assertNull(ca.getCertEntry(dn("Bob")));
    }

    // The date bytes are appended to the counter, which still counts by one
    @Test
    public void timestampedSerials() throws Exception {
        ca.setTimestampSerialNo(true);
        BigInteger sn = issue("Alice").getSerialNo();
        // Worked: counter 2 sits above 14 date bytes, so shifting right by 8*14 = 112 bits leaves
        // 2.
        assertEquals(BigInteger.valueOf(2), sn.shiftRight(8 * 14));
        // toByteArray gives the counter byte 0x02 first, then the 14 date characters, read here as
        // ASCII.
        String date = new String(sn.toByteArray(), 1, 14, StandardCharsets.US_ASCII);
        // The parsed date must lie within a minute of now.
        assertTrue(date, Math.abs(Utils.parseDate(date).getTime() - System.currentTimeMillis()) < 60000);
        assertNotNull(ca.getCertEntry(sn));
        // The counter part still steps by one, to 3.
        assertEquals(BigInteger.valueOf(3), issue("Bob").getSerialNo().shiftRight(8 * 14));
    }

    @Test
    public void lookUpIssuedCertificates() throws Exception {
        X509 alice = issue("Alice");
        X509 bob = issue("Bob");

        assertEquals(dn("Alice"), ca.getCertEntry(alice.getSerialNo()).getSubject());
        assertEquals(bob.getSerialNo(), ca.getCertEntry(bob).getSerialNo());
        assertEquals(CA, ca.getCertEntry(bob).getIssuer());
        assertEquals(secs(bob.getNotAfterDate()), secs(ca.getCertEntry(bob).getExpirationDate()));
        assertEquals(bob.getSerialNo(), ca.getCertEntry(dn("Bob")).getSerialNo());
        // Three entries: the CA, Alice and Bob.
        assertEquals(3, count(ca.getCertEntries()));
        assertEquals(1, count(ca.getSubjectCertEntries(dn("Alice"))));
        // Case-insensitive "alice" matches CN=Alice; case-sensitive matching does not.
        assertEquals(1, count(ca.getCertEntriesContaining("alice", false)));
        assertEquals(0, count(ca.getCertEntriesContaining("alice", true)));
        // O=Example appears in all three subjects, the CA's included.
        assertEquals(3, count(ca.getCertEntriesContaining("O=Example", true)));
    }

    @Test
    public void revokeSetStatusAndRemoveCertificates() throws Exception {
        X509 a = issue("A"), b = issue("B"), c = issue("C");
        // An hour back, cut to whole seconds so that the stored revocation date compares equal.
        Date when = new Date(secs(new Date()) * 1000 - 3600000);

        ca.revokeCert(a.getSerialNo(), when);
        // Revoked without a date; only its status is checked.
        ca.revokeCert(b);
        CertificateStatus sa = ca.getCertEntry(a).getStatus();
        assertEquals(CertificateStatus.REVOKED, sa.getStatusCode());
        assertEquals(when, sa.getRevocationDate());
        assertEquals(CertificateStatus.REVOKED, ca.getCertEntry(b).getStatus().getStatusCode());

        ca.setStatus(c, new CertificateStatus(CertificateStatus.EXPIRED, "old"));
        assertEquals(CertificateStatus.EXPIRED, ca.getCertEntry(c).getStatus().getStatusCode());
        assertEquals("old", ca.getCertEntry(c).getStatus().getReason());
        ca.setStatus(c.getSerialNo(), new CertificateStatus(CertificateStatus.VALID));
        assertEquals(CertificateStatus.VALID, ca.getCertEntry(c).getStatus().getStatusCode());

        // Removal by serial and by certificate; the CA and c remain.
        ca.removeCert(a.getSerialNo());
        ca.removeCert(b);
        assertNull(ca.getCertEntry(a));
        assertNull(ca.getCertEntry(b));
        assertEquals(2, count(ca.getCertEntries()));
    }

    @Test
    public void issueCRL() throws Exception {
        // Serials: the CA holds 1, so A, B and C get 2, 3 and 4.
        X509 a = issue("A"), b = issue("B"), c = issue("C");
        Date d1 = new Date(secs(new Date()) * 1000 - 7200000);
        Date d2 = new Date(secs(new Date()) * 1000 - 3600000);
        ca.revokeCert(a, d1);
        ca.revokeCert(c.getSerialNo(), d2);

        // Re-parsed from its encoding; it holds the two revoked entries, each with the date it was
        // revoked with.
        CRL first = new CRL(new ByteArrayInputStream(Utils.toBytes(ca.issueCRL(7))));
        assertEquals(CA, first.getIssuer());
        assertEquals(2, first.getRevokedCertificates().size());
        for (Enumeration e = first.getRevokedCertificates().elements(); e.hasMoreElements(); ) {
            RevokedCertificate rc = (RevokedCertificate) e.nextElement();
            // Each entry's expected date is picked by serial: a's is d1, c's is d2.
            assertEquals(rc.getSerialNo().equals(a.getSerialNo()) ? d1 : d2, rc.getRevocationDate());
        }
        assertTrue(first.isRevoked(c.getSerialNo()));
        assertFalse(first.isRevoked(b.getSerialNo()));

        String text = openssl(first);
        assertTrue(text, text.contains("verify OK"));
        // CRL numbers start at 1, and the next CRL gets 2.
        assertTrue(text, text.matches("(?s).*CRL Number: *\\n *1\\n.*"));
        // 02 (A) and 04 (C) are listed, and 03 (B) is not.
        assertTrue(text, text.contains("Serial Number: 02"));
        assertTrue(text, text.contains("Serial Number: 04"));
        assertFalse(text, text.contains("Serial Number: 03"));
        String second = openssl(ca.issueCRL(7));
        assertTrue(second, second.matches("(?s).*CRL Number: *\\n *2\\n.*"));
    }

    /** openssl's text of a CRL, its signature checked against the CA certificate. */
    String openssl(CRL crl) throws Exception {
        // Writes the CRL as DER and the CA certificate as PEM into the temporary folder, then
        // returns openssl's output for the two.
        TestKit.write(tmp.getRoot(), "crl.der", Utils.toBytes(crl));
        TestKit.pem(tmp.getRoot(), "ca.pem", "CERTIFICATE", Utils.toBytes(caCert));
        return TestKit.openssl(tmp.getRoot(), "crl", "-inform", "DER", "-in", "crl.der",
                               "-noout", "-text", "-CAfile", "ca.pem");
    }

    @Test
    public void validateAgainstDatabaseAndCRL() throws Exception {
        X509 good = issue("Good"), revoked = issue("Revoked");
        // A validity of -1 gives a certificate already past its end date.
        X509 expired = ca.issueCertificate(submit("Expired"), -1);
        // Signed with the CA's key and name under serial 99, but never stored, so the database
        // knows nothing of it.
        X509 stranger = new X509(dn("Stranger"), userKeys.getPublic(), CA, caKeys.getPrivate(),
                                 BigInteger.valueOf(99), 30);
        ca.revokeCert(revoked);

        DatabaseCertificateValidator v = new DatabaseCertificateValidator(ca.getCertDB());
        assertEquals(CertificateStatus.VALID, v.validateCert(good).getStatusCode());
        assertEquals(CertificateStatus.REVOKED, v.validateCert(revoked).getStatusCode());
        assertEquals(CertificateStatus.EXPIRED, v.validateCert(expired).getStatusCode());
        assertEquals(CertificateStatus.UNKNOWN, v.validateCert(stranger).getStatusCode());

        CRL crl = new CRL(new ByteArrayInputStream(Utils.toBytes(ca.issueCRL(7))));
        // The CRL lists only revoked serials, so against it the good certificate is UNKNOWN.
        CRLCertificateDatabase crlDB = new CRLCertificateDatabase(crl);
        assertTrue(crlDB.containsEntry(revoked));
        assertEquals(CertificateStatus.REVOKED, crlDB.getEntry(revoked).getStatus().getStatusCode());
        v.setDatabase(crlDB);
        assertEquals(CertificateStatus.REVOKED, v.validateCert(revoked).getStatusCode());
        assertEquals(CertificateStatus.UNKNOWN, v.validateCert(good).getStatusCode());
    }

    // Serial and CRL numbers: one counter each per issuer, each counting up by one
    @Test
    public void serialAndCRLCountersPerIssuer() throws Exception {
        // Worked: the other issuer starts at 1 and steps by one; setting 255 makes the next reads
        // give 255, then 256. Its CRL counter is separate. The CA's own counters are untouched:
        // serial 2, since the CA certificate took 1, and CRL 1.
        CertificateDatabase db = ca.getCertDB();
        X500Name other = dn("Other CA");
        assertEquals(BigInteger.ONE, db.getNextSerialNo(other));
        assertEquals(BigInteger.valueOf(2), db.getNextSerialNo(other));
        db.setNextSerialNo(other, BigInteger.valueOf(255));
        assertEquals(BigInteger.valueOf(255), db.getNextSerialNo(other));
        assertEquals(BigInteger.valueOf(256), db.getNextSerialNo(other));
        assertEquals(BigInteger.ONE, db.getNextCRLNo(other));
        db.setNextCRLNo(other, BigInteger.valueOf(4096));
        assertEquals(BigInteger.valueOf(4096), db.getNextCRLNo(other));
        assertEquals(BigInteger.valueOf(2), db.getNextSerialNo(CA));
        assertEquals(BigInteger.ONE, db.getNextCRLNo(CA));
    }

    /**
     * Lets a lambda throw checked exceptions.
     */
    interface Call { void run() throws Exception; }

    /**
     * Passes only on DatabaseException; any other exception propagates and fails the test.
     */
    static void refused(Call c) throws Exception {
        try {
            c.run();
            fail("an unknown ID was accepted");
        } catch (DatabaseException expected) {
        }
    }

    // Unknown request IDs and serial numbers are refused, not ignored
    @Test
    public void unknownIDsAreRefused() throws Exception {
        // 77 is neither a request ID nor a serial in a fresh CA: lookups give null, while every
        // change throws.
        BigInteger sn = BigInteger.valueOf(77);
        assertNull(ca.getRequest("77"));
        assertNull(ca.getCertEntry(sn));
        refused(() -> ca.removeRequest("77"));
        refused(() -> ca.setStatusCode("77", CertReqDBEntry.APPROVED));
        refused(() -> ca.setComment("77", "x"));
        refused(() -> ca.issueCertificate("77", 30));
        refused(() -> ca.removeCert(sn));
        refused(() -> ca.revokeCert(sn));
        refused(() -> ca.setStatus(sn, new CertificateStatus(CertificateStatus.VALID)));
    }
}
