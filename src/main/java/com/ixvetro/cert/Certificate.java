package com.ixvetro.cert;

import com.ixvetro.crypto.PublicKey;

/**
 * Base class of the certificates: a certificate binds a public key
 * to the entity holding it.
 */
public abstract class Certificate {

    /**
     * The entity holding the certificate.
     */
    protected Entity holder;

    /**
     * The public key of the holder.
     */
    protected PublicKey key;

    /**
     * Construct an empty certificate.
     */
    public Certificate() {
    }
}
