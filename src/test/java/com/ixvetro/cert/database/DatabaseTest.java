/*
 * Tests the JDBC certificate and request databases over H2 in-memory databases, opened the way a
 * user opens them: a properties file names the driver, URL, user and tables, and CertificateServer
 * reads it. props writes a fresh file for each call, newCA builds a CA on it, and issue runs one
 * request through to a certificate. One test reopens the same database from a second server, and
 * one checks the errors from a bad file or driver. Another wraps the H2 connection in a proxy to
 * break the ID and serial counters and a commit, and checks that each failure is rolled back.
 */
package com.ixvetro.cert.database;

import static org.junit.Assert.*;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.TestKit;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.server.CertificateServer;
import com.ixvetro.crypto.KeyPair;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JDBC storage over H2 through the properties file. */
public class DatabaseTest {

    static final X500Name CA = new X500Name("CN=Test CA,O=Example,C=US");
    static final KeyPair keys = TestKit.keys();
    /**
     * Shared by props and the counter test, so each database gets its own name (store1, store2, …)
     * and starts empty.
     */
    static int dbCount;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a new properties file in the temporary folder and returns its path. DB_CLOSE_DELAY=-1
     * keeps the in-memory database alive after its last connection closes, so a second server can
     * open it again. extra goes after the fixed keys, so it can add keys or repeat one to override
     * it.
     */
    String props(String extra) throws Exception {
        File f = tmp.newFile();
        try (FileWriter w = new FileWriter(f)) {
            w.write("driverClass=org.h2.Driver\n"
                    + "dbURL=jdbc:h2:mem:store" + (++dbCount) + ";DB_CLOSE_DELAY=-1\n"
                    + "dbUsername=sa\ncertificateTable=certs\nrequestTable=requests\n" + extra);
        }
        return f.getPath();
    }

    /**
     * Creates the tables, then the self-signed CA certificate, then sets the signing key, so the
     * returned server can issue at once.
     */
    static CertificateServer newCA(String props) throws Exception {
        CertificateServer ca = new CertificateServer(props, "");
        ca.createDatabases();
        ca.createCACert(CA, keys, 365);
        ca.setPrivateKey(keys.getPrivate());
        return ca;
    }

    /**
     * Submits a request for CN=cn under O=Example,C=US with the shared key and issues it straight
     * away; on a fresh CA the first call yields serial 2.
     */
    static X509 issue(CertificateServer ca, String cn) throws Exception {
        return ca.issueCertificate(
            ca.submitRequest(new X500Name("CN=" + cn + ",O=Example,C=US"), keys.getPublic()), 30);
    }

    // Raw certificates, read back by a server that opens the same database again
    @Test
    public void rawCertificatesReadBackAfterReopening() throws Exception {
        String p = props("longVarBinaryName=LONGVARBINARY\nlongVarCharName=LONGVARCHAR\n");
        CertificateServer ca = newCA(p);
        X509 cert = issue(ca, "Alice");
        assertEquals(cert, ca.getCertEntry(cert).getCertificate());

        // Same file, same URL, hence the same in-memory database with the tables already made;
        // this server is handed the CA certificate and key directly instead of creating them.
        CertificateServer again = new CertificateServer(p, "");
        again.setCACert(ca.getCACert());
        again.setPrivateKey(keys.getPrivate());
        assertEquals(cert, again.getCertEntry(cert.getSerialNo()).getCertificate());
        // Serial 1 is the CA certificate itself, stored by createCACert.
        assertEquals(ca.getCACert(), again.getCertEntry(BigInteger.ONE).getCertificate());
        // The serial counter survived the reopen: CA 1, Alice 2, so Bob gets 3.
        assertEquals(BigInteger.valueOf(3), issue(again, "Bob").getSerialNo());
        int n = 0;
        for (Enumeration e = again.getRequests(); e.hasMoreElements(); n++)
            e.nextElement();
        // Alice's and Bob's requests; making the CA certificate added no request.
        assertEquals(2, n);
    }

    // Without explicit NULLs the tables are still made and used
    @Test
    public void nullTrueStillMakesTheTables() throws Exception {
        CertificateServer ca = newCA(props("Null=true\n"));
        X509 cert = issue(ca, "Alice");
        ca.revokeCert(cert);
        CRL crl = ca.issueCRL(7);
        assertTrue(crl.isRevoked(cert.getSerialNo()));
    }

    @Test
    public void missingFileOrDriverGivesDatabaseException() throws Exception {
        // The later driverClass line of the file wins.
        String noDriver = props("driverClass=org.example.NoSuchDriver\n");
        // This file is never written, so loading it fails.
        String noFile = new File(tmp.getRoot(), "none.properties").getPath();
        // The constructor must report both a missing driver class and a missing file as
        // DatabaseException; any other exception escapes and fails the test.
        for (String p : new String[] { noDriver, noFile }) {
            try {
                new CertificateServer(p, "");
                fail(p);
            } catch (DatabaseException expected) {
            }
        }
    }

    // A counter that fails is rolled back, and its number is not handed out
    @Test
    public void aFailedCounterLeavesNoTransactionOpenAndNoNumberOut() throws Exception {
        // A direct connection to a fresh in-memory database, held open for the whole test; the
        // test also uses it to corrupt counters behind the server's back.
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:store" + (++dbCount), "sa", "");
        boolean[] refuseCommit = { false };
        // Forwards every Connection call to h2 and rethrows the cause of
        // InvocationTargetException, so callers see the real SQLException; while refuseCommit[0]
        // is true, commit throws instead.
        Connection con = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { Connection.class }, (proxy, m, args) -> {
                if (refuseCommit[0] && m.getName().equals("commit"))
                    throw new SQLException("commit refused");
                try {
                    return m.invoke(h2, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        // Both databases share the one proxied connection, so con.getAutoCommit shows whether
        // either left a transaction open.
        CertificateServer ca = new CertificateServer(new JDBCCertificateDatabase(con, "certs"),
                                                     new JDBCCertReqDatabase(con, "requests"));
        ca.createDatabases();
        ca.createCACert(CA, keys, 365);
        ca.setPrivateKey(keys.getPrivate());
        Statement st = h2.createStatement();
        // A non-numeric counter value makes the next request ID unreadable.
        st.executeUpdate("UPDATE requestsm SET phcnt = 'x'");
        try {
            ca.submitRequest(new X500Name("CN=Alice,O=Example,C=US"), keys.getPublic());
            fail("an ID read from a broken counter");
        } catch (DatabaseException expected) {
        }
        // Auto-commit back on means the failed ID read was rolled back and its transaction closed.
        assertTrue(con.getAutoCommit());
        // With the counter repaired, submission works again.
        st.executeUpdate("UPDATE requestsm SET phcnt = '5'");
        String id = ca.submitRequest(new X500Name("CN=Alice,O=Example,C=US"), keys.getPublic());
        // The same break, this time on the serial counter used by issueCertificate.
        st.executeUpdate("UPDATE certss SET phnextSerialNo = 'zz'");
        try {
            ca.issueCertificate(id, 30);
            fail("a serial read from a broken counter");
        } catch (DatabaseException expected) {
        }
        assertTrue(con.getAutoCommit());

        JDBCCertificateDatabase certs = (JDBCCertificateDatabase) ca.getCertDB();
        // Worked case: the counter is set to 10, and getNextSerialNo would hand out 10 and store
        // 11, but the commit is refused, so it must throw and roll back. Issuing afterwards still
        // yields 10, so the number was never handed out.
        certs.setNextSerialNo(CA, BigInteger.TEN);
        refuseCommit[0] = true;
        try {
            certs.getNextSerialNo(CA);
            fail("a serial handed out whose increment was not committed");
        } catch (DatabaseException expected) {
        }
        refuseCommit[0] = false;
        assertEquals(BigInteger.TEN, ca.issueCertificate(id, 30).getSerialNo());
    }
}
