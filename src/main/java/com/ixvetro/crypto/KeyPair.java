package com.ixvetro.crypto;

import java.io.Serializable;

/**
 * A public key and its private key.
 */
public class KeyPair implements Serializable {

    private PublicKey pub;
    private PrivateKey priv;

    /**
     * Wraps a JDK key pair, e.g. one made by a
     * <code>java.security.KeyPairGenerator</code>.
     *
     * @param pair the keys
     */
    public KeyPair(java.security.KeyPair pair) {
        pub = new PublicKey(pair.getPublic());
        priv = new PrivateKey(pair.getPrivate());
    }

    /**
     * Returns the public key.
     *
     * @return the public key
     */
    public PublicKey getPublic() {
        return pub;
    }

    /**
     * Returns the private key.
     *
     * @return the private key
     */
    public PrivateKey getPrivate() {
        return priv;
    }
}
