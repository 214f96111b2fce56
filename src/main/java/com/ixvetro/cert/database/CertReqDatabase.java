package com.ixvetro.cert.database;

import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.SPKAC;
import com.ixvetro.cert.X500Name;

import java.util.Enumeration;
import java.util.Vector;

/**
  *	CertReqDatabase maintains an store of certificate requests received
  * by a certificate server.  
  *<p>
  * This class is implemented by storage classes such as
  * HashtableCertReqDatabase.
  */
public abstract class CertReqDatabase
{
	/**
	  *	Create the database.
	  */
	abstract public void createDatabase ()
		throws DatabaseException;
	
	/**
	  *	Associate a database name with this object.
	  */
	abstract public void setName (String n) throws DatabaseException;
	
	/**
	  *	Extract the database name.
	  */
	abstract public String getName ()
		throws DatabaseException;

	/**
	  *	Adds a certificate request to the database.
	  * @param e - the certificate request database entry
	  * @return the corresponding key ID
	  */
	abstract public String addEntry (CertReqDBEntry e)
		throws DatabaseException;
	/**
	  *	Adds a certificate request to the database.
	  * @param cr - the certificate request
	  * @return the corresponding key ID
	  */
	public String addEntry (CertificateRequest cr)
		throws DatabaseException
	{
		// The new entry has a null ID, so the implementation decides the key.
		return addEntry (new CertReqDBEntry (cr));
	}
	/**
	  *	Adds a certificate request to the database.
	  * @param subjectDN - the subject name
	  * @param spkac - the signed public key and challenge
	  * @return the corresponding entry ID
	  */
	public String addEntry (X500Name subjectDN, SPKAC spkac)
		throws DatabaseException
	{
		return addEntry (new CertReqDBEntry (subjectDN, spkac));
	}
	/**
	  *	Indicate whether or not the database contains a
	  * certificate request entry with a specific ID.
	  * @param id - the certificate request ID
	  * @return a boolean
	  */
	abstract public boolean containsEntry (String id)
		throws DatabaseException;
	/**
	  *	Extract a certificate request entry from the database.
	  * @param id - the string identifier for this entry
	  * @return - the corresponding certificate request entry
	  */
	abstract public CertReqDBEntry getEntry (String id)
		throws DatabaseException;
	/**
	  * Return an Enumeration object that - when enumerated - returns
	  * all certificate request entries of the database.
	  * @return a java.util.Enumeration of CertReqDBEntry objects
	  */
	abstract public Enumeration getEntries ()
		throws DatabaseException;

	/**
	  *	Return an entry associated to a given subject name.
	  * @param n - the subject name
	  * @return a certificate request associated to this subject
	  */
	public CertReqDBEntry getEntry (X500Name n)
		throws DatabaseException
	{
		Enumeration	en;
		en = getSubjectEntries (n);
		// Returns the first match in enumeration order, or null when none exists. Which entry
		// comes first depends on the implementation's getEntries order.
		if (en != null && en.hasMoreElements ())
			return (CertReqDBEntry)en.nextElement ();
		return null;
	}

	/**
	  *	Return an enumeration of all certificate entries associated
	  * to a given subject name.
	  * @param n - the subject name
	  * @return a java.util.Enumeration containing CertReqDBEntry
	  * objects.
	  */
	public Enumeration getSubjectEntries (X500Name n)
		throws DatabaseException
	{
		CertReqDBEntry	cr;
		Enumeration	en;
		Vector		v;

		v = new Vector ();
		// Full scan of every entry. Each entry must have a non-null subject, or
		// getSubject().equals throws.
		for (en=getEntries (); en.hasMoreElements (); )
		{
			cr = (CertReqDBEntry)en.nextElement ();
			if (cr.getSubject ().equals (n))
				v.addElement (cr);
		}
		return v.elements ();
	}

	/**
	  *	Return an enumeration of all certificate request entries 
	  * whose subject names contain a given String expression.
	  * @param dnPattern - a String expression
	  * @param ignoreCase - a boolean value. Set it to true if
	  * the search is case insensitive.
	  * @return a java.util.Enumeration containing CertReqDBEntry
	  * objects.
	  */
	public Enumeration getEntriesContaining (String dnPattern, 
					boolean ignoreCase)
		throws DatabaseException
	{
		CertReqDBEntry	cr;
		Enumeration	en;
		String		str, dnPat;
		Vector		vec;

		vec = new Vector ();
		// The pattern is lowercased once, and each subject string is lowercased per entry, so the
		// match is case-insensitive on both sides. A null pattern throws NullPointerException.
		dnPat = ignoreCase?dnPattern.toLowerCase ():dnPattern;
		for (en=getEntries (); en.hasMoreElements (); )
		{
			cr = (CertReqDBEntry)en.nextElement ();
			// Matches against the subject's toString form, so results depend on how X500Name
			// renders. An empty pattern matches every entry.
			str = cr.getSubject ().toString ();
			if (ignoreCase)
			{
				if (str.toLowerCase ().indexOf (dnPat) != -1)
					vec.addElement (cr);
			}
			else
			{
				if (str.indexOf (dnPat) != -1)
					vec.addElement (cr);
			}
		}
		return vec.elements ();
	}

	/**
	  *	Return an enumeration of all certificates whose subject names
	  * contain a given String expression. This method delegates to
	  * getEntriesContaining (String pattern, false). 
	  * @param pattern - a String expression
	  * @return a java.util.Enumeration containing CertReqDBEntry
	  * objects.
	  */
	public Enumeration getEntriesContaining (String pattern)
		throws DatabaseException
	{
		return getEntriesContaining (pattern, false);
	}

	/**
	  *	Return an enumeration of all certificate entries whose subject 
	  * statuses are equal to a given status and whose subject names 
	  * contain a given string expression.
	  * @param status - a request status code defined in class
	  * CertReqDBEntry.
	  * @param dnPattern - a String expression
	  * @return a java.util.Enumeration containing CertReqDBEntry
	  * objects.
	  */
	public Enumeration getEntriesContaining (int status,
					String dnPattern,
					boolean ignoreCase)
		throws DatabaseException
	{
		CertReqDBEntry	cr;
		Enumeration	en;
		String		str, dnPat;
		Vector		vec;

		vec = new Vector ();
		dnPat = ignoreCase?dnPattern.toLowerCase ():dnPattern;
		for (en=getEntries (); en.hasMoreElements (); )
		{
			cr = (CertReqDBEntry)en.nextElement ();
			str = cr.getSubject ().toString ();
			// This if has no braces and governs the whole if/else below, so entries with another
			// status are skipped entirely.
			if (cr.getStatusCode () == status)
			if (ignoreCase)
			{
				if (str.toLowerCase ().indexOf (dnPat) != -1)
					vec.addElement (cr);
			}
			else
			{
				if (str.indexOf (dnPat) != -1)
					vec.addElement (cr);
			}
		}
		return vec.elements ();
	}
	/**
	  *	Return an enumeration of all certificates with a given status 
	  * whose subject names contain a given String expression. This 
	  * method delegates to getEntriesContaining (status, pattern, false). 
	  * @param pattern - a String expression
	  * @return a java.util.Enumeration containing CertReqDBEntry
	  * objects.
	  */
	public Enumeration getEntriesContaining (int status, String pattern)
		throws DatabaseException
	{
		return getEntriesContaining (status, pattern, false);
	}

	/**
	  *	Returns a list of all certificate requests with a specific status.
	  */
	public Enumeration getEntriesWithStatus (int status)
		throws DatabaseException
	{
		CertReqDBEntry	cr;
		Enumeration	en;
		Vector		vec;

		// Results are copied into a separate Vector, so later changes to the database do not alter
		// the returned enumeration.
		vec = new Vector ();
		for (en=getEntries (); en.hasMoreElements (); )
		{
			cr = (CertReqDBEntry)en.nextElement ();
			if (cr.getStatusCode () == status)
				vec.addElement (cr);
		}
		return vec.elements ();
	}

	/**
	  *	Indicate the status of a certificate request.
	  * @param id - the certificate request ID
	  * @param status - an integer code value indicating the request status. The
	  * status can be obtained from CertReqDBEntry (i.e. CertReqDBEntry.PENDING,
	  * CertReqDBEntry.APPROVED and so on).
	  */
	abstract public void setStatusCode (String id, int status)
		throws DatabaseException;

	/**
	  *	Set/update the comment in the certificate request entry.
	  * @param id - the certificate request ID
	  * @param comment - a string object containing a comment about the current
	  * certificate request.
	  */
	abstract public void setComment (String id, String comment)
		throws DatabaseException;
	/**
	  *	Remove an entry from the certificate request database.
	  */
	abstract public void removeEntry (String id)
		throws DatabaseException;
	/** 
	  * Remove all certificate requests with a given status.
	  * @param status - a status code (CertReqDBEntry.PENDING,
	  * CertReqDBEntry.APPROVED, and so on...)
	  */
	public void removeEntriesWithStatus (int status)
		throws DatabaseException
	{
		Enumeration	en;
		CertReqDBEntry	cr;

		// Iterates a snapshot from getEntriesWithStatus, so removing entries here cannot disturb
		// the enumeration being walked. Every matching entry needs a non-null ID for removeEntry
		// to find it.
		en = getEntriesWithStatus (status);
		while (en.hasMoreElements ())
		{
			cr = (CertReqDBEntry)en.nextElement ();
			removeEntry (cr.getID ());
		}
	}
}
