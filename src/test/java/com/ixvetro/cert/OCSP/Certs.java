package com.ixvetro.cert.OCSP;

import static org.junit.Assert.assertEquals;

import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** A CA and a leaf it issued, made with the library itself, and openssl for a second opinion. */
final class Certs {
    static final KeyPair CA_KEYS = keys(), LEAF_KEYS = keys(), OTHER_KEYS = keys();
    static final X500Name CA_NAME = new X500Name("CN=Test OCSP CA,O=Example,C=US");
    static final X509 CA, LEAF;

    static {
        try {
            CA = new X509(CA_NAME, CA_KEYS.getPublic(), CA_NAME, CA_KEYS.getPrivate(),
                          BigInteger.ONE, 30);
            LEAF = new X509(new X500Name("CN=Alice,O=Example,C=US"), LEAF_KEYS.getPublic(),
                            CA_NAME, CA_KEYS.getPrivate(), BigInteger.valueOf(4242), 30);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Certs() {}

    private static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return new KeyPair(g.generateKeyPair());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static InputStream in(byte[] der) {
        return new ByteArrayInputStream(der);
    }

    /** Writes ca.pem, leaf.pem and ca.key into dir, for openssl. */
    static void writePem(File dir) throws Exception {
        pem(new File(dir, "ca.pem"), "CERTIFICATE", Utils.toBytes(CA));
        pem(new File(dir, "leaf.pem"), "CERTIFICATE", Utils.toBytes(LEAF));
        pem(new File(dir, "ca.key"), "PRIVATE KEY", CA_KEYS.getPrivate().getKey().getEncoded());
    }

    private static void pem(File f, String type, byte[] der) throws Exception {
        Files.write(f.toPath(), ("-----BEGIN " + type + "-----\n"
            + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n")
            .getBytes(StandardCharsets.US_ASCII));
    }

    /** Runs openssl in dir; returns its output (stderr too), failing on a non-zero exit. */
    static String openssl(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
