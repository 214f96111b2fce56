package com.ixvetro.cert.database;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  *	HashtableCertReqDatabase implements a hash-table 
  * based certificate request database.
  */
public class 	HashtableCertReqDatabase
extends		CertReqDatabase
implements	Serializable
{
	protected String		name;
	protected Hashtable table;
	/**
	 * Source of generated IDs: "0", "1", "2" and so on. It is reset only by createDatabase.
	 */
	protected long		count;

	/**
	  *	Constructs a new certificate request database.
	  */
	public HashtableCertReqDatabase ()
	{
		createDatabase ();
	}

	/**
	  *	Creates a new certificate request database in memory
	  */
	public void createDatabase ()
	{
		// Discards every existing entry and restarts ID numbering at 0.
		table = new Hashtable ();
		count = 0;
	}

	/**
	  *	Associate a database name with this object
	  */
	public void setName (String name)
	{
		this.name = name;
	}

	/**
	  *	Extract the database name
	  */
	public String getName ()
	{
		return name;
	}

	/**
	  * Adds a certificate request entry to the database.
	  * @param crd the certificate request database entry
	  * @return a String containing the certificate request ID
	  */
	public String addEntry (CertReqDBEntry crd)
		throws DatabaseException
	{
		String id = crd.getID ();
		if (id == null)
		{
			// The counter advances and the entry's ID is set even if the duplicate check below
			// then throws.
			id = Long.toString (count++);
			crd.setID (id);
		}
		// A caller-supplied ID such as "3" can collide with a generated one. The later add then
		// fails with "Duplicate ID" and the table is unchanged.
		if (table.containsKey (id))
			throw new DatabaseException ("Duplicate ID");
		table.put (id, crd);
		return id;
	}

	/**
	  *	Indicate whether or not the database contains a
	  * certificate request entry with a specific ID.
	  */
	public boolean containsEntry (String id)
	{
		// Hashtable does not accept null keys, so a null ID throws NullPointerException here and
		// in the other lookups.
		return table.containsKey (id);
	}

	/**
	  *	Extract a certificate request entry from a given ID
	  */
	public CertReqDBEntry getEntry (String id)
	{
		return (CertReqDBEntry)table.get (id);
	}

	/**
	  * Return an Enumeration object that when enumerated returns 
	  * all certificate requests of the database.
	  */
	public Enumeration getEntries ()
	{
		// A live view of the table. Callers that remove entries while iterating should use a copy,
		// as removeEntriesWithStatus does.
		return table.elements ();
	}

	/**
	  *	Indicate the status of a certificate request.
	  */
	public void setStatusCode (String id, int s)
		throws DatabaseException
	{
		CertReqDBEntry	crd;
		crd = getEntry (id);
		if (crd == null)
			throw new DatabaseException ("Entry not found");
		// Any int is accepted, including values outside the defined status constants.
		crd.setStatusCode (s);
		table.put (id, crd);
	}

	/**
	  * Set/update the comment in the certificate request entry.
	  */
	public void setComment (String id, String comment)
		throws DatabaseException
	{
		CertReqDBEntry	crd;
		crd = getEntry (id);
		if (crd == null)
			throw new DatabaseException ("Entry not found");
		crd.setComment (comment);
		table.put (id, crd);
	}

	/**
	  *	Remove an entry from the certificate request database
	  */
	public void removeEntry (String id)
		throws DatabaseException
	{
		// A missing ID fails, rather than being ignored.
		if (table.remove (id) == null)
			throw new DatabaseException ("Entry not found");
	}
}
