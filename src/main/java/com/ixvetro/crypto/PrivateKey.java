package com.ixvetro.crypto;

import java.io.Serializable;
import java.security.interfaces.RSAKey;

/**
 * A private key: a serializable wrapper of a JDK private key.
 */
public class PrivateKey implements Serializable {

    private java.security.PrivateKey key;

    /**
     * Wraps a JDK private key.
     *
     * @param key the key
     */
    public PrivateKey(java.security.PrivateKey key) {
        if (key == null)
            throw new IllegalArgumentException("null key");
        this.key = key;
    }

    /**
     * Returns the wrapped JDK key.
     *
     * @return the key
     */
    public java.security.PrivateKey getKey() {
        return key;
    }

    /**
     * Returns the key's algorithm name, e.g. "RSA".
     *
     * @return the JDK algorithm name
     */
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    /**
     * Describes the key without showing any of its secret parts.
     *
     * @return the description
     */
    public String toString() {
        if (key instanceof RSAKey)
            return "RSA private key (" + ((RSAKey) key).getModulus().bitLength() + " bits)";
        return key.getAlgorithm() + " private key";
    }
}
