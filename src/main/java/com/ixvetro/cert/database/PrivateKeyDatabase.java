package com.ixvetro.cert.database;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.MD5;
import com.ixvetro.crypto.PrivateKey;

/**
 * PrivateKeyDatabase keeps private keys under byte array IDs. The key of
 * a certificate's holder is stored under the certificate's ID, computed
 * like the certificate database computes it:
 * <code>X509.getCertID(issuer, serialNo, new MD5())</code>.
 */
public abstract class PrivateKeyDatabase
{
    /**
     * Create the database, discarding any stored key.
     */
    public abstract void createDatabase() throws DatabaseException;

    /**
     * Associate a database name with this object.
     *
     * @param name The database name
     */
    public abstract void setName(String name) throws DatabaseException;

    /**
     * Return the database name.
     */
    public abstract String getName() throws DatabaseException;

    /**
     * Add a private key under the given ID.
     *
     * @param id The key ID
     * @param k The private key
     *
     * @exception DatabaseException if a key already has this ID
     */
    public abstract void addKey(byte[] id, PrivateKey k) throws DatabaseException;

    /**
     * Indicate whether a key is stored under the given ID.
     *
     * @param id The key ID
     */
    public abstract boolean containsKey(byte[] id) throws DatabaseException;

    /**
     * Return the key stored under the given ID, or null if there is none.
     *
     * @param id The key ID
     */
    public abstract PrivateKey getKey(byte[] id) throws DatabaseException;

    /**
     * Remove the key stored under the given ID.
     *
     * @param id The key ID
     *
     * @exception DatabaseException if no key has this ID
     */
    public abstract void removeKey(byte[] id) throws DatabaseException;

    /**
     * Return the private key belonging to a certificate, stored under the ID
     * computed from the certificate's issuer and serial number, or null if
     * there is none.
     *
     * @param cert The certificate
     */
    public PrivateKey getKey(X509 cert) throws DatabaseException
    {
	return getKey(X509.getCertID(cert.getIssuer(), cert.getSerialNo(),
				     new MD5()));
    }
}
