/*
 * Runs one in-memory LDAP server per test class and, before each test, resets its contents and
 * opens a fresh JNDI context in ctx for the subclasses. startDirectory creates and starts the
 * static server and stopDirectory shuts it down. addEntries clears the server first, so
 * certificates published by one test never reach another. caCert and aliceCert build certificates
 * signed by the CA key. stored reads an attribute's raw values straight from the server, bypassing
 * JNDI, so tests can check what was actually written.
 */
package com.ixvetro.cert.LDAP;

import com.ixvetro.cert.TestKit;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.KeyPair;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * An UnboundID in-memory directory on a loopback port, schema checking off,
 * holding O=Example,C=US and the person entry of Alice; a JNDI context on it.
 */
public abstract class DirectoryTestBase {

    static final X500Name CA = new X500Name("CN=Example CA,O=Example,C=US");
    static final X500Name ALICE = new X500Name("CN=Alice,O=Example,C=US");

    /**
     * Generated once per class, so every certificate and CRL built in a class shares these two key
     * pairs.
     */
    static final KeyPair caKeys = TestKit.keys(), aliceKeys = TestKit.keys();
    static InMemoryDirectoryServer server;

    DirContext ctx;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=Example,C=US");
        config.setSchema(null);
        // Port 0 lets the system choose a free port; addEntries reads the chosen one back with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "loopback", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    @Before
    public void addEntries() throws Exception {
        // Removes every entry left by the previous test before the base entries are added again.
        server.clear();
        server.add("dn: O=Example,C=US", "objectClass: organization", "o: Example");
        server.add("dn: CN=Alice,O=Example,C=US", "objectClass: person", "cn: Alice", "sn: Alice");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:" + server.getListenPort());
        // A new context for each test; closeContext closes it once the test ends.
        ctx = new InitialDirContext(env);
    }

    @After
    public void closeContext() throws Exception {
        ctx.close();
    }

    static X509 caCert() throws Exception {
        // Self-signed: subject and issuer are both CA, with serial 1.
        return new X509(CA, caKeys.getPublic(), CA, caKeys.getPrivate(), BigInteger.ONE, 365);
    }

    static X509 aliceCert(long serial) throws Exception {
        // Signed with the CA key; callers pick the serial so that certificates for the same
        // subject differ.
        return new X509(ALICE, aliceKeys.getPublic(), CA, caKeys.getPrivate(),
                        BigInteger.valueOf(serial), 30);
    }

    /** The values of an attribute as the directory holds them, or null. */
    static byte[][] stored(X500Name entry, String attr) throws Exception {
        com.unboundid.ldap.sdk.Attribute a = server.getEntry(entry.toString()).getAttribute(attr);
        return a == null ? null : a.getValueByteArrays();
    }
}
