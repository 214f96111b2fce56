package com.ixvetro.cert.database;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.RevokedCertificate;
import com.ixvetro.cert.X500Name;

import java.math.BigInteger;
import java.util.Enumeration;

/**
  *	CRLCertificateDatabase implements a read-only CRL-based certificate
  * database.
  */
public class CRLCertificateDatabase extends CertificateDatabase
{
	/**
	 * Set only by setCRL; the no-argument constructor leaves it null, so every lookup below needs
	 * setCRL to have been called first.
	 */
	protected String			name;
	protected CRL				crl;
	/**
	 * Rebuilt from scratch on every setCRL call, so entries from an earlier CRL never survive.
	 */
	protected HashtableCertificateDatabase	cd;	// convert CRL into a hashtable
		// certificate database

	/**
	  *	Create an empty certificate database with a null CRL
	  */
	public CRLCertificateDatabase ()
	{
	}

	/**
	  *	Create a certificate database from a given CRL
	  */
	public CRLCertificateDatabase (CRL c)
		throws DatabaseException
	{
		this ();
		setCRL (c);
	}

	/**
	  *	Set the CRL and create the entries in the underlying 
	  * HashtableCertificateDatabase.
	  */
	public void setCRL (CRL c) throws DatabaseException
	{
		CertificateDatabaseEntry	cde;
		CertificateStatus		cs;
		Enumeration			en;
		RevokedCertificate		rc;
		X500Name			issuer;

		// The argument must not be null, since its issuer and revoked list are read right away.
		crl = c;
		// A fresh table per call makes setCRL a full replace, not a merge.
		cd = new HashtableCertificateDatabase ();
		cd.createDatabase ();
		// Every entry gets the CRL's issuer, because a revoked-certificate record holds only a
		// serial number and date.
		issuer = crl.getIssuer ();
		en = c.getRevokedCertificates ().elements ();
		while (en.hasMoreElements ())
		{
			rc = (RevokedCertificate)en.nextElement ();
			cde = new CertificateDatabaseEntry ();
			cde.setIssuer (issuer);
			// The entry has only an issuer and serial number, with no certificate or subject. The
			// inherited addEntry keys it by getCertID on that pair, so lookups by X509 or by
			// issuer and serial number find it.
			cde.setSerialNo (rc.getSerialNo ());
			// Status code 3 is the same code revokeCert sets and getCRL selects on, so these
			// entries read back as revoked.
			cs = new CertificateStatus (CertificateStatus.REVOKED);
			cs.setRevocationDate (rc.getRevocationDate ());
			cde.setStatus (cs);
			cd.addEntry (cde);
		}
	}

	/**
	  *	Return the current CRL
	  */
	public CRL getCRL ()
	{
		return crl;
	}

	/**
	  *	Empty implementation.
	  */
	public void createDatabase ()
	{
	}

	/**
	  *	Set the database name
	  */
	public void setName (String n)
	{
		name = n;
	}

	/**
	  *	Return the database name
	  */
	public String getName ()
	{
		return name;
	}

	/**
	  *	Set the next serial number. Throw a DatabaseException to
	  * indicate that this operation is not supported.
	  */
	public void setNextSerialNo (X500Name issuer, BigInteger bi)
		throws DatabaseException
	{
		// All write operations throw, so the contents change only through setCRL.
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Get the next serial number. Throw a DatabaseException to
	  * indicate that this operation is not supported.
	  */
	public BigInteger getNextSerialNo (X500Name n)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Set the next CRL number. Throw a DatabaseException to
	  * indicate that this operation is not supported.
	  */
	public void setNextCRLNo (X500Name issuer, BigInteger bi)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Get the next CRL number. Throw a DatabaseException to
	  * indicate that this operation is not supported.
	  */
	public BigInteger getNextCRLNo (X500Name n)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Extract a CRL from a given issuer. If the issuer does not
	  * match the current CRL, an empty CRL is returned.
	  */
	public CRL getCRL (X500Name n)
		throws DatabaseException
	{
		CRL	c;

		// Returns the stored CRL object itself when the issuer matches. Any other issuer gets a
		// new CRL carrying only that issuer name, with no revoked entries and no CRL number
		// extension.
		if (crl.getIssuer ().equals (n))
			return crl;
		c = new CRL ();
		c.setIssuer (n);
		return c;
	}

	/**
	  *	Add certificate entry. Throw a DatabaseException to indicate 
	  * that this operation is not supported.
	  */
	public void addEntry (byte[] id, CertificateDatabaseEntry cde)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Indicate whether or not the database contains a specific
	  * entry. Return a boolean.
	  */
	public boolean containsEntry (byte[] id)
	{
		// Lookups go to the table built by setCRL; before setCRL, cd is null.
		return cd.containsEntry (id);
	}

	/**
	  *	Return the certificate entry for a given ID, or null
	  * if the entry is not present.
	  */
	public CertificateDatabaseEntry getEntry (byte[] id)
	{
		return cd.getEntry (id);
	}

	/**
	  *	Return an enumeration of all certificate entries
	  */
	public Enumeration getEntries ()
	{
		return cd.getEntries ();
	}

	/**
	  *	Return an enumeration of certificate entries associated with
	  * the given subject name.
	  * Throw a DatabaseException to indicate that this operation is 
	  * not supported.
	  */
	public Enumeration getSubjectEntries (X500Name n)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Return an enumeration of certificates whose distinguished
	  * names contain the given string.
	  * Throw a DatabaseException to indicate that this operation is 
	  * not supported.
	  */
	public Enumeration getEntriesContaining (String s, boolean ignoreCase)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Remove a certificate entry from the database.
	  * Throw a DatabaseException to indicate that this operation is 
	  * not supported.
	  */
	public void removeEntry (byte[] id)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Set the status of a certificate.
	  * Throw a DatabaseException to indicate that this operation is 
	  * not supported.
	  */
	public void setStatus (byte[] id, CertificateStatus cs)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}

	/**
	  *	Set/update the comment in the certificate entry.
	  * Throw a DatabaseException to indicate that this operation is 
	  * not supported.
	  */
	public void setComment (byte[] id, String comment)
		throws DatabaseException
	{
		throw new DatabaseException ("Not supported");
	}
}
