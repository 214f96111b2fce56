package com.ixvetro.cert.database;

import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.Utils;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 *  This class implements a certificate database
 *  using Java Hashtables.
 */

public class HashtableCertificateDatabase extends CertificateDatabase implements Serializable
{

  /**
   * Held only in memory and written out with the object when it is serialized; no other member
   * here reads it.
   */
  protected String name;

  // <id> ->  <certificate database entry>
  protected Hashtable table;

  // <subject> -> next serial number
  protected Hashtable snTable;

  // <subject> -> next crl number
  protected Hashtable cnTable;


    public HashtableCertificateDatabase()
      {
	createDatabase();
      }

    /**
     * Replaces all three tables, so every entry and both per-subject counters are discarded.
     */
    public void createDatabase()
      {
        table = new Hashtable();
        snTable = new Hashtable();
        cnTable = new Hashtable();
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

  
  public void setNextSerialNo(X500Name issuer, BigInteger sno)
    {
      snTable.put(issuer, sno);
    }

  /**
   * Hands out the stored value and stores the value plus one. An issuer with no stored value
   * starts at 1: the first call returns 1 and stores 2.
   */
  public BigInteger getNextSerialNo(X500Name issuer)
    {
      BigInteger nextNo = (BigInteger)snTable.get(issuer);
      if (nextNo == null)
	nextNo = BigInteger.ONE;
      // increment serial no
      setNextSerialNo(issuer, nextNo.add(BigInteger.ONE));
      return nextNo;
    }
  
  public void setNextCRLNo(X500Name issuer, BigInteger cno)
    {
      cnTable.put(issuer, cno);
    }

  /**
   * Kept apart from the serial numbers and per issuer. The same rule applies: an issuer with no
   * stored value gets 1 and then 2.
   */
  public BigInteger getNextCRLNo(X500Name issuer)
    {
      BigInteger nextNo = (BigInteger)cnTable.get(issuer);
      if (nextNo == null)
	nextNo = BigInteger.ONE;
      // increment crl no
      setNextCRLNo(issuer, nextNo.add(BigInteger.ONE));
      return nextNo;
    }


//---------------------------------------------------------------------------------------------
// Setters, containers and getters for certificate entries

  public void addEntry(byte[]id, CertificateDatabaseEntry cre) throws DatabaseException
    {
      // Arrays compare by identity in a Hashtable, so the ID bytes are turned into a String key.
      // All lookups must use the same conversion.
      String uid = Utils.bytesToUnicode(id);
      if (table.containsKey(uid))
        {
	  // An existing entry is never overwritten; callers must remove it first.
	  throw new DatabaseException("Duplicate ID");
        }
      table.put(uid, cre);
    }
    
  public boolean containsEntry(byte[]id)
    {
      return table.containsKey(Utils.bytesToUnicode(id));
    }
    
  public CertificateDatabaseEntry getEntry(byte[]id)
    {
      return (CertificateDatabaseEntry)table.get(Utils.bytesToUnicode(id));
    }
    
  public Enumeration getEntries() 
    {
      return table.elements();
    }
    
  public void removeEntry(byte[]id) throws DatabaseException
    {
      // Hashtable.remove returns null when the key is absent, so removing an unknown ID is an
      // error rather than a no-op.
      if (table.remove(Utils.bytesToUnicode(id)) == null)
        {
          throw new DatabaseException("Entry not found");
        }
    }


  public void setStatus(byte[]id, CertificateStatus status) throws DatabaseException    {
      String uid = Utils.bytesToUnicode(id);
      CertificateDatabaseEntry cre = (CertificateDatabaseEntry)table.get(uid);
      if (cre == null)
        {
          throw new DatabaseException("Entry not found");
        }
      cre.setStatus(status);
      table.put(uid, cre);
    }


    public void setComment(byte[]id, String s) throws DatabaseException
    {
      String uid = Utils.bytesToUnicode(id);
      CertificateDatabaseEntry cre = (CertificateDatabaseEntry)table.get(uid);
      if (cre == null)
        {
          throw new DatabaseException("Entry not found");
        }
      cre.setComment(s);
      table.put(uid, cre);
    }


}
