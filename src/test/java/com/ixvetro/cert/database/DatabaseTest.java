package com.ixvetro.cert.database;

import static org.junit.Assert.*;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.server.CertificateServer;
import com.ixvetro.crypto.KeyPair;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 8, JDBC storage over H2 through the properties file, and the status codes the databases
 * store as text.
 */
public class DatabaseTest {

    static final X500Name CA = new X500Name("CN=Test CA,O=Example,C=US");
    static KeyPair keys;
    static int dbCount;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        keys = new KeyPair(kpg.generateKeyPair());
    }

    String props(String extra) throws Exception {
        File f = tmp.newFile();
        try (FileWriter w = new FileWriter(f)) {
            w.write("driverClass=org.h2.Driver\n"
                    + "dbURL=jdbc:h2:mem:store" + (++dbCount) + ";DB_CLOSE_DELAY=-1\n"
                    + "dbUsername=sa\ncertificateTable=certs\nrequestTable=requests\n" + extra);
        }
        return f.getPath();
    }

    static CertificateServer newCA(String props) throws Exception {
        CertificateServer ca = new CertificateServer(props, "");
        ca.createDatabases();
        ca.createCACert(CA, keys, 365);
        ca.setPrivateKey(keys.getPrivate());
        return ca;
    }

    static X509 issue(CertificateServer ca, String cn) throws Exception {
        return ca.issueCertificate(
            ca.submitRequest(new X500Name("CN=" + cn + ",O=Example,C=US"), keys.getPublic()), 30);
    }

    // Job 8: raw certificates, read back by a server that opens the same database again
    @Test
    public void rawCertificatesReadBackAfterReopening() throws Exception {
        String p = props("longVarBinaryName=LONGVARBINARY\nlongVarCharName=LONGVARCHAR\n");
        CertificateServer ca = newCA(p);
        X509 cert = issue(ca, "Alice");
        assertEquals(cert, ca.getCertEntry(cert).getCertificate());

        CertificateServer again = new CertificateServer(p, "");
        again.setCACert(ca.getCACert());
        again.setPrivateKey(keys.getPrivate());
        assertEquals(cert, again.getCertEntry(cert.getSerialNo()).getCertificate());
        assertEquals(ca.getCACert(), again.getCertEntry(BigInteger.ONE).getCertificate());
        assertEquals(BigInteger.valueOf(3), issue(again, "Bob").getSerialNo());
        int n = 0;
        for (Enumeration e = again.getRequests(); e.hasMoreElements(); n++)
            e.nextElement();
        assertEquals(2, n);
    }

    // Job 8: without explicit NULLs the tables are still made and used
    @Test
    public void nullTrueStillMakesTheTables() throws Exception {
        CertificateServer ca = newCA(props("Null=true\n"));
        X509 cert = issue(ca, "Alice");
        ca.revokeCert(cert);
        CRL crl = ca.issueCRL(7);
        assertTrue(crl.isRevoked(cert.getSerialNo()));
    }

    // Job 8
    @Test
    public void missingFileOrDriverGivesDatabaseException() throws Exception {
        // The later driverClass line of the file wins.
        String noDriver = props("driverClass=org.example.NoSuchDriver\n");
        String noFile = new File(tmp.getRoot(), "none.properties").getPath();
        for (String p : new String[] { noDriver, noFile }) {
            try {
                new CertificateServer(p, "");
                fail(p);
            } catch (DatabaseException expected) {
            }
        }
    }

    // Status codes and their strings, which the JDBC databases store
    @Test
    public void statusCodesAndStrings() {
        CertReqDBEntry e = new CertReqDBEntry();
        assertEquals(CertReqDBEntry.PENDING, e.getStatusCode());
        e.setStatusCode("APPROVED");
        assertEquals(CertReqDBEntry.APPROVED, e.getStatusCode());
        e.setStatusCode("approved");
        assertEquals(CertReqDBEntry.UNKNOWN, e.getStatusCode());
        assertEquals("CERTIFIED", CertReqDBEntry.getStatusCodeString(5));
        assertEquals("UNKNOWN", CertReqDBEntry.getStatusCodeString(6));

        CertificateStatus cs = new CertificateStatus();
        for (int code = 0; code <= 4; code++) {
            cs.setStatusCode(new CertificateStatus(code).getStatusCodeString());
            assertEquals(code, cs.getStatusCode());
        }
        assertEquals("REVOKED", new CertificateStatus(3).getStatusCodeString());
        cs.setStatusCode("NOT A CODE");
        assertEquals(CertificateStatus.UNKNOWN, cs.getStatusCode());
    }
}
