package com.ixvetro.cert;

import static org.junit.Assert.assertEquals;

import com.ixvetro.crypto.KeyPair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Keys, test data, files and openssl for all the tests. */
public final class TestKit {

    private TestKit() {}

    /** A new 1024-bit RSA key pair. */
    public static KeyPair keys() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            return new KeyPair(kpg.generateKeyPair());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file of src/test/resources/com/ixvetro/cert (see the README there). */
    public static byte[] resource(String name) throws IOException {
        try (InputStream in = TestKit.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Writes der into dir/name as PEM of the given type, e.g. "CERTIFICATE". */
    public static File pem(File dir, String name, String type, byte[] der) throws IOException {
        return write(dir, name, ("-----BEGIN " + type + "-----\n"
            + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n")
            .getBytes(StandardCharsets.US_ASCII));
    }

    /** Runs openssl in dir, asserts it exits 0, and returns what it printed (stderr too). */
    public static String openssl(File dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(cmd + " said: " + out, 0, p.waitFor());
        return out;
    }
}
