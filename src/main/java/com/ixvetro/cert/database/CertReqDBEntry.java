package com.ixvetro.cert.database;

import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.SPKAC;
import com.ixvetro.cert.X500Name;
import com.ixvetro.crypto.PublicKey;

import java.io.Serializable;
import java.util.Date;

/**
  *	CertReqDBEntry holds a certificate request entry
  */
public class CertReqDBEntry
implements Serializable
{
	protected String		ID;
	protected X500Name		subject;
	protected PublicKey		pubKey;
	/**
	 * Defaults to the time the entry object is built, not the time it is added to a database.
	 */
	protected Date			submitDate = new Date ();
	protected String		authInfo;
	protected String		comment;

	/** This certificate request is in an unknown/bad state.  */
	public static final int		UNKNOWN = 0;

	/** The raw request has been received, but not yet processed. */
	public static final int		PENDING = 1;

	/** The certificate request is being verified/approved */
	public static final int		IN_PROCESS = 2;

	/** The request has been approved, but the certificate has not
	  * been issued yet. */
	public static final int		APPROVED = 3;

	/** The request has been rejected. */
	public static final int 	REJECTED = 4;

	/** A certificate has been issued for this request. */
	public static final int		CERTIFIED = 5;

	/** Maintains strings denoting different states of certificate
	  * requests. */
	public final static String[]	statusCodeStrs = {
		"UNKNOWN", 
		"PENDING", 
		"IN_PROCESS", 
		"APPROVED",
		"REJECTED",
		"CERTIFIED"
	};
	/**
	 * New entries start as PENDING, not UNKNOWN.
	 */
	protected int			statusCode = PENDING;

	/**
	  *	Create an empty certificate request database entry.
	  */
	public CertReqDBEntry ()
	{
	}

	/**
	  *	Extract certificate database information from a X.509 Certificate
	  * Request.
	  */
	public CertReqDBEntry (CertificateRequest cr)
	{
		// Only subject and public key are copied; ID stays null so that a database can assign one.
		this ();
		subject = cr.getSubject ();
		pubKey = cr.getPublicKey ();
	}

	/**
	  *	Extract certificate database information from a Signed Public
	  * Key and Challenge (SPKAC) and a target subject name.
	  */
	public CertReqDBEntry (X500Name dn, SPKAC spkac)
	{
		this ();
		subject = dn;
		pubKey = spkac.getPublicKey ();
	}

	/**
	  *	Initialize a new entry with a subject name and
	  * a public key.
	  * @param dn - the subject name
	  * @param pubKey - the associated public key
	  */
	public CertReqDBEntry (X500Name dn, PublicKey pubKey)
	{
		this ();
		this.subject = dn;
		this.pubKey = pubKey;
	}

	/**
	  *	Associate a unique ID to the current certificate request.
	  * @param id - the certificate request ID
	  */
	public void setID (String id)
	{
		this.ID = id;
	}

	/**
	  *	Extract the ID associated with the current certificate
	  * request.
	  * @return a String that uniquely identifies this certificate
	  * request within an instance of the CertReqDatabase.
	  */
	public String getID ()
	{
		return ID;
	}

	/**
	  *	Set the subject name.
	  * @param dn - the subject name for this certificate request
	  */
	public void setSubject (X500Name dn)
	{
		this.subject = dn;
	}

	/**
	  *	Get the subject name for this certificate request.
	  * @return the subject name
	  */
	public X500Name getSubject ()
	{
		return subject;
	}

	/**
	  *	Set the public key.
	  * @param pubKey - the public key for this certificate request
	  */
	public void setPublicKey (PublicKey pubKey)
	{
		this.pubKey = pubKey;
	}

	/**
	  *	Extract the public key from this certificate request.
	  * @return the public key associated with this certificate request
	  */
	public PublicKey getPublicKey ()
	{
		return pubKey;
	}

	/**
	  *	Specify the date at which this certificate request is entered
	  * into the database.
	  */
	public void setSubmitDate (Date d)
	{
		submitDate = d;
	}

	/**
	  *	Extract the date at which this certificate request was 
	  * entered into the database.
	  */
	public Date getSubmitDate ()
	{
		return submitDate;
	}

	/**
	  *	Specify authorization information.
	  */
	public void setAuthInfo (String authInfo)
	{
		this.authInfo = authInfo;
	}

	/**
	  *	Return the authorization information.
	  */
	public String getAuthInfo ()
	{
		return authInfo;
	}

	/**
	  *	Set a comment for this certificate request.
	  * @param comment - a String object that contains a short
	  * comment about this certificate request.
	  */
	public void setComment (String comment)
	{
		this.comment = comment;
	}

	/**
	  *	Get the comment associated with this certificate request.
	  * @return the comment (if present) or null.
	  */
	public String getComment ()
	{
		return comment;
	}


	/**
	  *	Set the status code
	  */
	public void setStatusCode (int code)
	{
		statusCode = code;
	}
	/** 
	  *	Set the status code based on a text string
	  */
	public void setStatusCode (String s)
	{
		int	i;
		// Linear match against statusCodeStrs; the matching index is the status code. A null
		// string throws NullPointerException from equals.
		for (i = 0; i < statusCodeStrs.length; i++)
			if (s.equals (statusCodeStrs[i]))
				break;
		// Unknown text maps to UNKNOWN (0) rather than failing. For example "APPROVED" gives 3,
		// while "approved" gives 0 because the match is case-sensitive.
		if (i >= statusCodeStrs.length)
			statusCode = UNKNOWN;
		else
			statusCode = i;
	}
	/**
	  *	Get the current status code
	  */
	public int getStatusCode ()
	{
		return statusCode;
	}
	/**
	  *	Get a String describing the current status code
	  */
	public String getStatusCodeString ()
	{
		return getStatusCodeString (statusCode);
	}
	/**
	  *	Get a String describing a given status code
	  */
	public static String getStatusCodeString (int statusCode)
	{
		// Any code outside 0..5, for example -1 or 6 stored through setStatusCode(int), prints as
		// "UNKNOWN".
		if (statusCode >= 0 && statusCode < statusCodeStrs.length)
			return statusCodeStrs[statusCode];
		return "UNKNOWN";
	}

	/**
	  *	Converts the current entry to a string representation.
	  * @return a human-readable String representation of this
	  * certificate request.
	  */
	public String toString ()
	{
		String	s = "";
		s += "statusCode = " + getStatusCodeString ();
		// An empty ID is left out just like a null one.
		if (ID != null && ID.length () > 0)
			s += ", ID = " + ID;
		if (subject != null)
			s += ", subject = " + subject;
		if (pubKey != null)
			s += ", pubKey = " + pubKey;
		if (submitDate != null)
			s += ", submitDate = " + submitDate;
		if (authInfo != null)
			s += ", authInfo = " + authInfo;
		if (comment != null)
			s += ", comment = " + comment;
		return s;
	}
}
