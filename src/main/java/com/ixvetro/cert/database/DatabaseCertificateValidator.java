package com.ixvetro.cert.database;

import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.CertificateValidator;
import com.ixvetro.cert.ValidationException;
import com.ixvetro.cert.X509;

/**
  *	DatabaseCertificateValidator implements a CertificateValidator
  * that uses a CertificateDatabase to check the status of other 
  * certificates.
  */
public class DatabaseCertificateValidator
implements CertificateValidator
{
	/**
	 * Must be set before validateCert; the no-argument constructor leaves it null.
	 */
	protected CertificateDatabase	cd;

	/**
	  *	Create a certificate validator without any underlying
	  * certificate store.
	  */
	public DatabaseCertificateValidator ()
	{
	}

	/**
	  *	Initialize a certificate validator with an underlying
	  * CertificateDatabase.
	  */
	public DatabaseCertificateValidator (CertificateDatabase cd)
	{
		this.cd = cd;
	}

	/**
	  *	Extract the underlying CertificateDatabase
	  */
	public CertificateDatabase getDatabase ()
	{
		return this.cd;
	}

	/**
	  *	Set the underlying CertificateDatabase
	  */
	public void setDatabase (CertificateDatabase cd)
	{
		this.cd = cd;
	}

	/**
	  *	Validates a certificate against the underlying CertificateDatabase
	  */
	public CertificateStatus validateCert (X509 cert)
		throws ValidationException
	{
		CertificateDatabaseEntry	cde;

		try
		{
			// Looked up by issuer and serial number, so a different certificate with the same pair
			// gets this entry's status.
			cde = cd.getEntry (cert);
			if (cde != null)
			{
				// The expiry check runs on every validation and writes into the stored entry's
				// status before it is returned.
				cde.checkExpiration ();
				return cde.getStatus ();
			}
			// Absence yields status code 0 with a message, not an exception.
			return new CertificateStatus (
				CertificateStatus.UNKNOWN,
				"Certificate is not present in the database");
		}
		catch (DatabaseException dbe)
		{
			// Only the exception text is carried over into the ValidationException.
			throw new ValidationException (dbe.toString ());
		}
	}
}
