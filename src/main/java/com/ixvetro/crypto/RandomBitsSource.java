package com.ixvetro.crypto;

import java.security.SecureRandom;

/**
 * A source of random bits for signing: a wrapper of a
 * <code>java.security.SecureRandom</code>.
 */
public class RandomBitsSource {

    private static RandomBitsSource defaultSource = null;

    private SecureRandom random;

    /**
     * Wraps a secure random generator.
     *
     * @param random the generator
     */
    public RandomBitsSource(SecureRandom random) {
        this.random = random;
    }

    /**
     * Returns the shared default source, a new <code>SecureRandom</code>.
     *
     * @return the default source
     */
    public static synchronized RandomBitsSource getDefault() {
        if (defaultSource == null)
            defaultSource = new RandomBitsSource(new SecureRandom());
        return defaultSource;
    }

    /**
     * Returns the wrapped generator.
     *
     * @return the generator
     */
    public SecureRandom getSecureRandom() {
        return random;
    }
}
