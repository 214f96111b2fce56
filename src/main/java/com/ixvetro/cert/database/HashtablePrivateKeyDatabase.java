/*
 * Stores private keys in memory in a Hashtable keyed by the id bytes turned into a string by
 * Utils.bytesToUnicode, so adding, testing, reading and removing all convert the id the same way.
 */
package com.ixvetro.cert.database;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.Utils;

import java.io.Serializable;
import java.util.Hashtable;

/**
 *
 *  This class implements a private key database
 *  using Java Hashtables.
 */

public class HashtablePrivateKeyDatabase extends PrivateKeyDatabase implements Serializable
{

  protected String name;

  // <id> -> private key
  protected Hashtable table;


    public HashtablePrivateKeyDatabase()
      {
	createDatabase();
      }

    public void createDatabase()
      {
        // Replaces the table, which drops every stored key; the constructor calls this, so table
        // is never null.
        table = new Hashtable();
      }

  
  // Setters and getters for master database name -------------------------------------------------------------
  public void setName(String name) 
    {
      this.name = name;
    }

  public String getName()
    {
      return name;
    }

  
//---------------------------------------------------------------------------------------------
// Setters, containers and getters for keys

  public void addKey(byte[]id, PrivateKey k) throws DatabaseException
    {
      String uid = Utils.bytesToUnicode(id);
      // Checked first so an existing key is not silently overwritten by put.
      if (table.containsKey(uid))
        {
	  throw new DatabaseException("Duplicate ID");
        }
      table.put(uid, k);
    }
    
  public boolean containsKey(byte[]id)
    {
      return table.containsKey(Utils.bytesToUnicode(id));
    }
    
  public PrivateKey getKey(byte[]id)
    {
      // Yields null when no key has this id, whereas removeKey throws.
      return (PrivateKey)table.get(Utils.bytesToUnicode(id));
    }
    
  public void removeKey(byte[]id) throws DatabaseException
    {
      // A null result from remove means the id was absent.
      if (table.remove(Utils.bytesToUnicode(id)) == null)
        {
          throw new DatabaseException("Entry not found");
        }
    }

}
