package com.ixvetro.cert.database;

import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

/**
  *	CertificateDatabaseEntry holds information about a X.509
  * certificate.
  */
public class CertificateDatabaseEntry
implements Serializable
{
	protected X509			cert;
	protected CertificateStatus	status;
	protected X500Name		issuer;
	protected BigInteger		serialNo;
	protected X500Name		subject;
	protected Date			issueDate;
	protected Date			expirationDate;
	protected String		comment;

	/**
	  *	Create a certificate database entry.
	  */
	public CertificateDatabaseEntry ()
	{
	}

	/**
	  *	Create a certificate database entry.
	  */
	public CertificateDatabaseEntry (X509 cert, CertificateStatus status)
	{
		// Status is set after the certificate; setCertificate does not touch status.
		setCertificate (cert);
		setStatus (status);
	}

	/**
	  *	Extract the full certificate 
	  */
	public X509 getCertificate ()
	{
		return cert;
	}

	/**
	  *	Set the full X.509 certificate
	  */
	public void setCertificate (X509 cert)
	{
		// Issuer, serial number, subject and validity dates are copied from the certificate. A
		// null certificate clears cert but leaves the previously derived fields as they were.
		this.cert = cert;
		if (this.cert != null)
		{
			this.issuer = this.cert.getIssuer ();
			this.serialNo = this.cert.getSerialNo ();
			this.subject = this.cert.getSubject ();
			this.issueDate = this.cert.getNotBeforeDate ();
			this.expirationDate = this.cert.getNotAfterDate ();
		}
	}

	/**
	  *	Return the certificate issuer.
	  */
	public X500Name getIssuer ()
	{
		return issuer;
	}

	/**
	  *	Set the certificate issuer.
	  */
	public void setIssuer (X500Name issuer)
	{
		// Can make issuer differ from the stored certificate's issuer. Database keys are computed
		// from this field, not from the certificate.
		this.issuer = issuer;
	}

	/**
	  *	Extract the certificate serial number.
	  */
	public BigInteger getSerialNo ()
	{
		return serialNo;
	}

	/**
	  *	Set the certificate serial number.
	  */
	public void setSerialNo (BigInteger serialNo)
	{
		this.serialNo = serialNo;
	}

	/**
	  *	Extract the subject name.
	  */
	public X500Name getSubject ()
	{
		return subject;
	}

	/**
	  *	Set the subject name.
	  */
	public void setSubject (X500Name subject)
	{
		this.subject = subject;
	}

	/**
	  *	Extract the date at which this certificate was issued.
	  */
	public Date getIssueDate ()
	{
		return issueDate;
	}

	/**
	  *	Indicate the date at which this certificate was issued.
	  */
	public void setIssueDate (Date d)
	{
		issueDate = d;
	}

	/**
	  *	Return the certificate's expiration date.
	  */
	public Date getExpirationDate ()
	{
		return expirationDate;
	}

	/**
	  *	Set the certificate's expiration date.
	  */
	public void setExpirationDate (Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	/**
	  *	Return the certificate current status.
	  */
	public CertificateStatus getStatus ()
	{
		return status;
	}

	/**
	  *	Set the certificate's current status.
	  */
	public void setStatus (CertificateStatus status)
	{
		this.status = status;
	}

	/**
	  *	Return the certificate associated comment.
	  */
	public String getComment ()
	{
		return comment;
	}

	/**
	  *	Adds a comment to this database entry.
	  */
	public void setComment (String s)
	{
		comment = s;
	}

	/**
	  *	Performs an expiration check based on current time.
	  */
	public void checkExpiration ()
	{
		Date		now;
		now = new Date ();
		// A null issue date or expiration date skips that bound. Both a not-yet-valid and an
		// expired certificate get the same code 4.
		if (
			(this.issueDate != null && this.issueDate.after (now)) 
		|| 
			(this.expirationDate !=null && 
			this.expirationDate.before (now)))
		{
			// Changes the shared status object in place, so anyone holding the result of getStatus
			// sees the change. Status must be non-null. The code is never reset to another value
			// here, even if the dates later become valid.
			status.setStatusCode (CertificateStatus.EXPIRED);
		}
	}

	/**
	  *	Returns a String representation for this database
	  * entry.
	  */
	public String toString ()
	{
		// Null fields print as "null"; only the comment is left out when absent.
		StringBuffer	sb = new StringBuffer ();
		sb.append ("cert = {");
		sb.append (cert);
		sb.append ("}");
		sb.append (", subject = ");
		sb.append (this.subject);
		sb.append (", issuer = ");
		sb.append (this.issuer);
		sb.append (", serialNo = ");
		sb.append (this.serialNo);
		sb.append (", issueDate = ");
		sb.append (this.issueDate);
		sb.append (", expirationDate = ");
		sb.append (this.expirationDate);
		sb.append (", status = ");
		sb.append (this.status);
		if (this.comment != null)
		{
			sb.append (", comment = ");
			sb.append (this.comment);
		}
		return sb.toString ();
	}
}
