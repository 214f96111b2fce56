/*
 * Holds one certificate's status entry in an OCSP basic response and converts it to and from an
 * ASN.1 sequence. input parses the CertID, then the status CHOICE chosen by context tag (0 good, 1
 * revoked with a time and optional reason, 2 unknown), then thisUpdate, an optional [0] nextUpdate
 * and optional [1] extensions. toASN1Sequence builds the encoded form once and caches it in resp
 * for output and length. Each setter that changes encoded content calls reset to drop that cache,
 * and revocation data can be set only while the status is REVOKED.
 */
package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SingleBasicResponse implements ASN1Object
{

  private static final OCSP.OIDRegistrar oidReg = new OCSP.OIDRegistrar();

  /**
   * The integer values double as the context tag numbers of the status CHOICE in both input and
   * toASN1Sequence.
   */
  public static class CertStatus {
      public static final CertStatus GOOD = new CertStatus(0);
      public static final CertStatus REVOKED = new CertStatus(1);
      public static final CertStatus UNKNOWN = new CertStatus(2);

      private int value;

      /**
       * Package-private, so outside code uses the three constants; the rest of the class compares
       * statuses by getValue, not identity.
       */
      CertStatus(int value) 
      { 
          this.value = value; 
      }
      public int getValue() 
      { 
          return value; 
      }
      
      /**
       * Returns null for any value other than 0, 1 or 2, which only an instance created inside the
       * package can hold.
       */
      public String toString() {
          if (value == GOOD.getValue()) return "GOOD";
          else if (value == REVOKED.getValue()) return "REVOKED";
          else if (value == UNKNOWN.getValue()) return "UNKNOWN";
          else return null;
      }
  }

  private CertID certID;
  private CertStatus status;    // choice
  private Date revTime = null;
  private CRLReason revReason = null;
  private Date thisUpdate;
  private Date nextUpdate = null;
  private X509ExtensionSet respExts = null;
  
  /**
   * Cached encoding built by toASN1Sequence; null means it must be rebuilt.
   */
  private ASN1Sequence resp;

  /**
   * For a REVOKED status, setRevocationTime must be called before output or length, or encoding
   * throws.
   */
  public SingleBasicResponse(CertID certID, CertStatus status, 
                             Date thisUpdate)
  {
    this.certID = certID;
    this.status = status;
    this.thisUpdate = thisUpdate;
  }

  public SingleBasicResponse(InputStream is) throws IOException
  {
    input(is);
  }

  public CertID getCertID() 
  {
    return certID;
  }

  public CertStatus getCertStatus() 
  {
    return status;
  }

  public Date getThisUpdate()
  {
    return thisUpdate;
  }

  /**
   * Passing null drops the optional [0] nextUpdate field from the next encoding.
   */
  public void setNextUpdate(Date nextUpdate)
  {
    this.nextUpdate = nextUpdate;
    reset();
  }

  public Date getNextUpdate()
  {
    return nextUpdate;
  }

  public void addSingleRespExtension(X509Extension ext)
  {
    if (respExts == null) {
      respExts = new X509ExtensionSet();
    }
    respExts.addExtension(ext);
    reset();
  }

  public void setSingleRespExtensions(X509ExtensionSet exts)
  {
    respExts = exts;
    reset();
  }

  public X509Extension getSingleRespExtension(ASN1ObjectID id)
  {
    if (respExts != null) {
      return respExts.getExtension(id);
    }
    return null;
  }

  public X509ExtensionSet getSingleRespExtensions()
  {
    return respExts;
  }

  /**
   * Has no effect unless the status is REVOKED, because other statuses carry no revocation data in
   * the encoding.
   */
  public void setRevocationTime(Date revTime)
  {
    if (status.getValue() == CertStatus.REVOKED.getValue()) {
      this.revTime = revTime;
      reset();
    }
  }

  public Date getRevocationTime()
  {
    return revTime;
  }

  public void setRevocationReason(CRLReason revReason)
  {
    if (status.getValue() == CertStatus.REVOKED.getValue()) {
      this.revReason = revReason;
      reset();
    }
  }

  public CRLReason getRevocationReason()
  {
    return revReason;
  }

  public void input(InputStream is) throws IOException
  {
    try {
      // Drops any cached encoding first, since the fields are about to be replaced.
      reset();
      ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(is);
      certID = new CertID(sis);
      // After the CertID, the current tag number selects the CHOICE and equals the resulting
      // status value.
      switch (sis.getCurrentTag()) {
      case 0:
        status = CertStatus.GOOD;
        // The NULL is implicitly tagged, so its tag is set to the universal NULL tag 5 before
        // parsing.
        sis.setCurrentTag(5);
        new ASN1Null(sis);
        break;

      case 1:
        status = CertStatus.REVOKED;
        // Tag 16 is SEQUENCE, so the revoked info is read as a sequence of revocation time and an
        // optional reason.
        sis.setCurrentTag(16);
        ASN1ConstructedInputStream csis = new ASN1SequenceInputStream(sis);
        revTime = ASN1Date.inputValue(csis);
        if (csis.hasMoreData()) {
          // The reason is explicitly wrapped in context tag 0.
          ASN1ConstructedInputStream rsis = new ASN1ConstructedInputStream(csis, 0);
          revReason = new CRLReason(rsis);
          rsis.terminate();
        }
        else {
          revReason = null;
        }
        csis.terminate();
        break;
        
      case 2:
        status = CertStatus.UNKNOWN;
        sis.setCurrentTag(5);
        new ASN1Null(sis);
        break;

      default:
        // Tags other than 0, 1 and 2 are rejected.
        throw new InvalidInputException("unknown CHOICE tag");
      }

      thisUpdate = ASN1Date.inputValue(sis);
      // nextUpdate is optional and explicitly tagged [0]; when it is absent the field is set to
      // null.
      if (sis.getCurrentTag() == 0) {
        ASN1ConstructedInputStream tsis 
          = new ASN1ConstructedInputStream(sis, 0);
        nextUpdate = ASN1Date.inputValue(tsis);
        tsis.terminate();
      }
      else {
        nextUpdate = null;
      }

      // Extensions are optional and explicitly tagged [1].
      if (sis.getCurrentTag() == 1) {
        ASN1ConstructedInputStream tsis 
          = new ASN1ConstructedInputStream(sis, 1);
        respExts = new X509ExtensionSet(tsis);
        tsis.terminate();
      }
      else {
        respExts = null;
      }
        
      sis.terminate();
    } catch (ClassCastException e) 
    { 
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) 
    { 
      throw new ASN1FormatException(e.toString());
    }
  }

  private ASN1Sequence toASN1Sequence()
  {
    // Returns the cached sequence when nothing has been reset since the last build.
    if (resp != null) return resp;

    resp = new ASN1Sequence();
    resp.addElement(certID);
    if (status.getValue() == CertStatus.GOOD.getValue() ||
        status.getValue() == CertStatus.UNKNOWN.getValue()) {
      // GOOD and UNKNOWN encode as a NULL implicitly tagged with the status value, e.g. [0] for
      // GOOD and [2] for UNKNOWN.
      resp.addElement(new ASN1GenericPrimitive(new ASN1Null(), 
                                               status.getValue()));
    }
    else if (status.getValue() == CertStatus.REVOKED.getValue()) {
      ASN1GenericConstructed revokedInfo 
        = new ASN1GenericConstructed(status.getValue());
      // A REVOKED entry cannot be encoded without a time. output() and length() throw this
      // unchecked exception, and the partly built sequence is not kept.
      if (revTime == null) {
        reset();
        throw new InvalidFormatException("The revocation date is missing");
      }
      revokedInfo.addElement(new ASN1Date(revTime, true));
      if (revReason != null) {
        // The reason is wrapped in explicit context tag 0, matching what input reads.
        revokedInfo.addElement(new ASN1GenericConstructed(revReason, 0));
      }
      resp.addElement(revokedInfo);
    }
    resp.addElement(new ASN1Date(thisUpdate, true));
    if (nextUpdate != null) {
      resp.addElement(new ASN1GenericConstructed(new ASN1Date(nextUpdate, true), 0));
    }
    if (respExts != null) {
      resp.addElement(new ASN1GenericConstructed(respExts, 1));
    }
    return resp;
  }
      
  public void output(OutputStream os) throws IOException
  {
    toASN1Sequence().output(os);
  }

  public int length()
  {
    return toASN1Sequence().length();
  }

  private void reset()
  {
    resp = null;
  }

  /**
   * The revocation time is printed for any REVOKED entry, even while it is still null.
   */
  public String toString()
  {
    return new StringBuffer("Single basic response: certID = ")
      .append(certID)
      .append("; status = ")
      .append(status)
      .append(status.getValue() == CertStatus.REVOKED.getValue() ? 
              ("; revocation time = " + revTime) : "")
      .append(((status.getValue() == CertStatus.REVOKED.getValue()) && 
               (revReason != null)) ?
              ("; revocation reason = " + revReason) : "")
      .append("; thisUpdate = ")
      .append(thisUpdate)
      .append((nextUpdate != null) ? ("; nextUpdate = " + nextUpdate) : "")
      .append("; responseExtensions = ")
      .append(respExts)
      .toString();
  }
}
