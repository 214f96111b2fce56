package com.ixvetro.cert.database;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.MD5;
import com.ixvetro.crypto.PrivateKey;

/**
  *	PrivateKeyDatabase keeps private keys under byte array IDs. The key
  * of a certificate's holder is stored under the certificate's ID,
  * computed like the certificate database computes it:
  * <code>X509.getCertID(issuer, serialNo, new MD5())</code>.
  */
public abstract class PrivateKeyDatabase
{
	/**
	  *	Create the database, discarding any stored key.
	  */
	abstract public void createDatabase () throws DatabaseException;

	/**
	  *	Associate a database name with this object.
	  * @param name - a String containing the database name.
	  */
	abstract public void setName (String name) throws DatabaseException;
	/**
	  *	Extract the database name.
	  * @return a String containing the database name.
	  */
	abstract public String getName () throws DatabaseException;

	/**
	  *	Add a private key under the given ID.
	  * @param id - the key ID.
	  * @param k - the private key.
	  * @exception DatabaseException if a key already has this ID.
	  */
	abstract public void addKey (byte[] id, PrivateKey k)
		throws DatabaseException;

	/**
	  *	Indicate whether a key is stored under the given ID.
	  * @param id - the key ID.
	  */
	abstract public boolean containsKey (byte[] id) throws DatabaseException;

	/**
	  *	Get the key stored under the given ID.
	  * @param id - the key ID.
	  * @return the private key, or null if there is none.
	  */
	abstract public PrivateKey getKey (byte[] id) throws DatabaseException;

	/**
	  *	Remove the key stored under the given ID.
	  * @param id - the key ID.
	  * @exception DatabaseException if no key has this ID.
	  */
	abstract public void removeKey (byte[] id) throws DatabaseException;

	/**
	  *	Get the private key belonging to a certificate, stored under
	  * the ID computed from the certificate's issuer and serial number.
	  * @param cert - the certificate.
	  * @return the private key, or null if there is none.
	  */
	public PrivateKey getKey (X509 cert) throws DatabaseException
	{
		return getKey (X509.getCertID (cert.getIssuer (),
			cert.getSerialNo (), new MD5 ()));
	}
}
