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
import java.util.List;

/** Keys, test data and openssl for the certificate tests. */
final class TestKit {

    private TestKit() {}

    static KeyPair keys() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            return new KeyPair(kpg.generateKeyPair());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file of src/test/resources/com/ixvetro/cert (see the README there). */
    static byte[] resource(String name) throws IOException {
        try (InputStream in = TestKit.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Runs openssl in dir, asserts it exits 0, and returns what it printed. */
    static String openssl(File dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add("openssl");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(cmd + " said: " + out, 0, p.waitFor());
        return out;
    }
}
