package com.ixvetro.cert.database;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.crypto.MD5;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
  *	CertificateDatabase maintains an store of certificates 
  * issued by a certificate entity or a certificate authority. 
  */
public abstract class CertificateDatabase
{
	/**
	  *	Create the database.
	  */
	abstract public void createDatabase () throws DatabaseException;
	
	/**
	  *	Associate a database name with this object.
	  * @param n - a String containing the database name.
	  */
	abstract public void setName (String n) throws DatabaseException;
	/**
	  *	Extract the database name.
	  * @return a String containing the database name.
	  */
	abstract public String getName () throws DatabaseException;

	/**
	  *	Set the next available serial number for the given
	  * issuer.
	  */
	abstract public void setNextSerialNo (X500Name issuer, BigInteger bi) 
		throws DatabaseException;

	/**
	  *	Get the next available serial number for the given
	  * issuer.
	  */
	abstract public BigInteger getNextSerialNo (X500Name issuer)
		throws DatabaseException;

	/**
	  *	Set the next available CRL number for the given issuer
	  */
	abstract public void setNextCRLNo (X500Name issuer, BigInteger bi)
		throws DatabaseException;

	/**
	  *	Get the next available CRL number for the given issuer.
	  */
	abstract public BigInteger getNextCRLNo (X500Name issuer)
		throws DatabaseException;

	/**
	  *	Add an entry to the certificate database. This method 
	  * is useful when the caller provides a custom identifier.
	  */
	abstract public void addEntry (byte[] id, CertificateDatabaseEntry e)
		throws DatabaseException;
	/**
	  *	Add an entry to the certificate database.
	  */
	public void addEntry (CertificateDatabaseEntry e)
		throws DatabaseException
	{
		// Every key-based overload computes the ID as getCertID(issuer, serialNo, MD5). Entries
		// added through this path must use the same digest, or lookups by issuer and serial number
		// miss them. The entry's issuer and serial number must already be set.
		addEntry (
			X509.getCertID (e.getIssuer (),
			e.getSerialNo (),
			new MD5 ()),
			e);
	}

	/**
	  *	Add X509 certificate to the database.
	  */
	public void addEntry (X509 x)
		throws DatabaseException
	{
		// Certificates added this way start with status code 1.
		addEntry (new CertificateDatabaseEntry (
			x, new CertificateStatus (CertificateStatus.VALID)));
	}

	/**
	  *	Indicate whether or not a certificate database contains an
	  * entry with a specific id.
	  */
	abstract public boolean containsEntry (byte[] id)
		throws DatabaseException;
	/**
	  *	Indicate whether or not a certificate database contains an
	  * entry with a specific issuer DN and serial number.
	  */
	public boolean containsEntry (X500Name issuer, BigInteger serialNo)
		throws DatabaseException
	{
		// Recomputes the same MD5-based ID used by addEntry(CertificateDatabaseEntry), so both
		// agree for equal issuer and serial number.
		return containsEntry (
			X509.getCertID (issuer, 
				serialNo, 
				new MD5 ()));
	}
	/**
	  *	Indicate whether or not a certificate database contains an
	  * entry with a certificate's issuer DN and serial number.
	  */
	public boolean containsEntry (X509 x)
		throws DatabaseException
	{
		return containsEntry (x.getIssuer (), x.getSerialNo ());
	}

	/**
	  *	Extract a certificate database entry by ID
	  */
	abstract public CertificateDatabaseEntry getEntry (byte[] id)
		throws DatabaseException;
	/**
	  *	Extract a certificate database entry by issuer DN and
	  * serial number.
	  */
	public CertificateDatabaseEntry getEntry (X500Name issuer, 
					BigInteger serialNo)
		throws DatabaseException
	{
		return getEntry (X509.getCertID (issuer, 
				serialNo, 
				new MD5 ()));
	}
	/**
	  *	Extract a certificate database entry by certificate's
	  * ID.
	  */
	public CertificateDatabaseEntry getEntry (X509 x)
		throws DatabaseException
	{
		// Keyed on issuer and serial number only; the certificate's other contents are not
		// compared.
		return getEntry (x.getIssuer (), x.getSerialNo ());
	}
	/**
	  *	Extract a certificate database entry by subject DN. If
	  * multiple certificates are associated with that same
	  * subject, only one is returned.
	  * @param subject - the subject name
	  */
	public CertificateDatabaseEntry getEntry (X500Name subject)
		throws DatabaseException
	{
		Enumeration	en;
		en = getSubjectEntries (subject);
		// Returns the first subject match or null. With several certificates for one subject,
		// which one comes back depends on getEntries order.
		if (en != null && en.hasMoreElements ())
			return (CertificateDatabaseEntry)en.nextElement ();
		return null;
	}

	/**
	  * Return an Enumeration object that - when enumerated - returns
	  * all certificate entries of the database.
	  */
	abstract public Enumeration getEntries ()
		throws DatabaseException;
	/**
	  *	Return an Enumeration object that contains all certificate
	  * database entries associated to a particular subject.
	  */
	public Enumeration getSubjectEntries (X500Name subject)
		throws DatabaseException
	{
		CertificateDatabaseEntry	cde;
		Enumeration	en;
		Vector		v;

		v = new Vector ();
		for (en=getEntries (); en.hasMoreElements (); )
		{
			cde = (CertificateDatabaseEntry)en.nextElement ();
			// Every entry must have a subject. Entries built from issuer and serial number alone,
			// as in CRLCertificateDatabase, would throw here.
			if (cde.getSubject ().equals (subject))
				v.addElement (cde);
		}
		return v.elements ();
	}

	/**
	  *	Return an enumeration of all certificates whose subject
	  * names contain a given String expression.
	  */
	public Enumeration getEntriesContaining (String dnPattern, 
					boolean ignoreCase)
		throws DatabaseException
	{
		CertificateDatabaseEntry	cde;
		Enumeration	en;
		String		str, dnPat;
		Vector		vec;

		vec = new Vector ();
		dnPat = ignoreCase?dnPattern.toLowerCase ():dnPattern;
		for (en=getEntries (); en.hasMoreElements (); )
		{
			cde = (CertificateDatabaseEntry)en.nextElement ();
			str = cde.getSubject ().toString ();
			if (ignoreCase)
			{
				if (str.toLowerCase ().indexOf (dnPat) != -1)
					vec.addElement (cde);
			}
			else
			{
				if (str.indexOf (dnPat) != -1)
					vec.addElement (cde);
			}
		}
		return vec.elements ();
	}

	/**
	  *	Return an enumeration of all certificate entries whose
	  * subject  names contain a given String expression.
	  * This is a convenience method that delegates to
	  * <br>getEntriesContaining (dnPattern, false).
	  */
	public Enumeration getEntriesContaining (String dnPattern)
		throws DatabaseException
	{
		return getEntriesContaining (dnPattern, false);
	}

	/**
	  *	Create a CRL based on a collection of revoked certificates
	  */
	public CRL getCRL (X500Name issuer)
		throws DatabaseException
	{
		CRL				crl;
		CertificateDatabaseEntry	cde;
		Enumeration			en;
		BigInteger			crlNo;

		crl = new CRL ();
		crl.setIssuer (issuer);
		try
		{
			// A DatabaseException from getNextCRLNo is swallowed, so implementations without CRL
			// numbers, such as CRLCertificateDatabase, still produce a CRL.
			crlNo = getNextCRLNo (issuer);
			crl.addExtension (new CRLNumberExtension (crlNo));
		}
		catch (DatabaseException dbe)
		{
			// the CRL number extension is left out
		}
		// Full scan of all entries. Only entries with this issuer and status code 3, the code
		// revokeCert sets, are listed. Every entry must have a non-null issuer and status, or this
		// loop throws.
		for (en = getEntries (); en.hasMoreElements (); )
		{
			cde = (CertificateDatabaseEntry)en.nextElement ();
			if (cde.getIssuer ().equals (issuer) &&
			cde.getStatus ().getStatusCode () == CertificateStatus.REVOKED)
			{
				// Each entry's revocation date goes into the CRL as-is. A status set to code 3 by
				// some other path than revokeCert may carry no date.
				crl.addCertificate (cde.getSerialNo (),
					cde.getStatus ().
					getRevocationDate ());
			}
		}
		return crl;
	}

	/**
	  *	Remove an entry from the certificate database
	  */
	abstract public void removeEntry (byte[] id)
		throws DatabaseException;
	/**
	  *	Remove an entry from the certificate database. This
	  * method computes the certificate database key and 
	  * delegates to the removeEntry (byte[]);
	  */
	public void removeEntry (X500Name issuer, BigInteger serialNo)
		throws DatabaseException
	{
		// The key must match the one addEntry computed; otherwise the implementation decides what
		// happens when nothing is found.
		removeEntry (X509.getCertID (issuer,
				serialNo,
				new MD5 ()));
	}
	/**
	  *	Remove an entry from the certificate database. This
	  * method delegates to the removeEntry (X500Name, 
	  * BigInteger);
	  */
	public void removeEntry (X509 x)
		throws DatabaseException
	{
		removeEntry (x.getIssuer (), x.getSerialNo ());
	}

	/**
	  *	Indicate the status of a particular certificate. 
	  */
	abstract public void setStatus (byte[] id, CertificateStatus cs)
		throws DatabaseException;
	/**
	  *	Indicate the status of a certificate uniquely identified by
	  * its issuer and serial number. This method delegates to
	  * setStatus (byte[] id, CertificateStatus cs).
	  */
	public void setStatus (X500Name issuer, BigInteger serialNo,
		CertificateStatus cs)
		throws DatabaseException
	{
		setStatus (X509.getCertID (issuer, serialNo, new MD5 ()), cs);
	}
	/**
	  *	Indicate the status of an X.509 certificate. This method
	  * delegates to setStatus (X500Name issuer, BigInteger, 
	  * CertificateStatus).
	  */
	public void setStatus (X509 x, CertificateStatus cs)
		throws DatabaseException
	{
		setStatus (x.getIssuer (), x.getSerialNo (), cs);
	}
	/**
	  *	Set/update the comment in the certificate database entry.
	  */
	abstract public void setComment (byte[] id, String comment)
		throws DatabaseException;
	/**
	  *	Set/update the comment in the certificate database entry.
	  * This method delegates to setComment (byte[], String).
	  */
	public void setComment (X500Name issuer, BigInteger serialNo, 
					String comment)
		throws DatabaseException
	{
		setComment (X509.getCertID (issuer, serialNo, new MD5 ()),
			comment);
	}
	/**
	  *	Set/update the comment in the certificate database entry.
	  * This method delegates to setComment (X500Name, BigInteger,
	  * String).
	  */
	public void setComment (X509 x, String comment)
		throws DatabaseException
	{
		setComment (x.getIssuer (), x.getSerialNo (), comment);
	}

	/**
	  *	Revoke a certificate uniquely identified by its ID.
	  */
	public void revokeCert (byte[] id, Date revocationDate)
		throws DatabaseException
	{
		CertificateStatus	cs;

		// Each call builds a new status object, so any previous status and its details are
		// replaced, not updated.
		cs = new CertificateStatus ();
		cs.setStatusCode (CertificateStatus.REVOKED);
		cs.setRevocationDate (revocationDate);
		setStatus (id, cs);
	}

	/**
	  *	Revoke a certificate uniquely identified by its ID.
	  */
	public void revokeCert (byte[] id)
		throws DatabaseException
	{
		// The revocation date defaults to the current time at the moment of the call.
		revokeCert (id, new Date ());
	}

	/**
	  *	Revoke a certificate uniquely identified by its issuer and
	  * serial number.
	  */
	public void revokeCert (X500Name issuer, BigInteger serialNo,
		Date revocationDate)
		throws DatabaseException
	{
		CertificateStatus	cs;

		cs = new CertificateStatus ();
		cs.setStatusCode (CertificateStatus.REVOKED);
		cs.setRevocationDate (revocationDate);
		setStatus (issuer, serialNo, cs);
	}

	/**
	  *	Revoke a certificate uniquely identified by its issuer and
	  * serial number.
	  */
	public void revokeCert (X500Name issuer, BigInteger serialNo)
		throws DatabaseException
	{
		revokeCert (issuer, serialNo, new Date ());
	}

	/**
	  *	Revoke a certificate uniquely identified by its issuer and
	  * serial number.
	  */
	public void revokeCert (X509 x, Date revocationDate)
		throws DatabaseException
	{
		CertificateStatus	cs;

		cs = new CertificateStatus ();
		cs.setStatusCode (CertificateStatus.REVOKED);
		cs.setRevocationDate (revocationDate);
		setStatus (x, cs);
	}

	/**
	  *	Revoke a certificate uniquely identified by its issuer and
	  * serial number.
	  */
	public void revokeCert (X509 x)
		throws DatabaseException
	{
		revokeCert (x, new Date ());
	}
}
