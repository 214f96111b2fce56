/*
 * Models an X.509 extension, identified by the OCSP service-locator object ID, whose value is an
 * encoded sequence of an issuer name followed by an optional AuthorityInfoAccess. Objects built
 * from fields encode that sequence at once through toByteArray and setValue. Objects read from a
 * stream fill issuer and access only when decodeValue runs, which the getters and
 * setLocatorAccessInfo trigger through the inherited isDecoded flag. Setting the access info
 * decodes first, so the issuer survives re-encoding.
 */
package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServiceLocatorExtension extends X509Extension 
{
  private static final ASN1ObjectID TYPE 
    = OCSP.id_pkix_ocsp_service_locator;

  private X500Name issuer;
  /**
   * Optional, and when null the encoded sequence holds only the issuer.
   */
  private AuthorityInfoAccess access = null;

  public ServiceLocatorExtension()
  {
    super(TYPE);
  }

  public ServiceLocatorExtension(X500Name issuer)
  {
    this(issuer, false);
  }

  public ServiceLocatorExtension(X500Name issuer, boolean isCritical)
  {
    super(TYPE, isCritical);
    this.issuer = issuer;
    // Encodes the value now, with access still null, so the sequence holds just the issuer.
    setValue(toByteArray());
  }

  public ServiceLocatorExtension(X500Name issuer, AuthorityInfoAccess access)
  {
    this(issuer, access, false);
  }

  public ServiceLocatorExtension(X500Name issuer, 
                                 AuthorityInfoAccess access, 
                                 boolean isCritical)
  {
    super(TYPE, isCritical);
    this.issuer = issuer;
    setLocatorAccessInfo(access);
  }

  /**
   * Reads the raw extension, and issuer and access are filled only when decodeValue runs.
   */
  public ServiceLocatorExtension(InputStream stream) throws IOException
  {
    super(stream);
  }

  public X500Name getIssuer()
  {
    if (!isDecoded) decodeValue();
    return issuer;
  }

  public void setLocatorAccessInfo(AuthorityInfoAccess access)
  {
    // A stream-built object decodes first, so the issuer is encoded with the new access.
    if (!isDecoded) decodeValue();
    this.access = access;
    setValue(toByteArray());
  }

  public AuthorityInfoAccess getLocatorAccessInfo()
  {
    if (!isDecoded) decodeValue();
    return access;
  }

  private byte[] toByteArray()
  {
    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(issuer);
    if (access != null) seq.addElement(access);
    byte[] ans = Utils.toBytes(seq);
    // Marks the fields as matching the value, so later getters do not decode over them.
    isDecoded = true;
    return ans;
  }

  private void decodeValue()
  {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(getValue());
      ASN1ConstructedInputStream input;
      input = new ASN1SequenceInputStream(bais);
      issuer = new X500Name(input);
      // The issuer is always first, and the access info follows only when more data remains.
      if (input.hasMoreData()) {
        access = new AuthorityInfoAccess(input);
      }
      else {
        access = null;
      }
      input.terminate();
    } catch (IOException e) 
    { 
      // A malformed value surfaces as an unchecked exception, since the getters declare no checked
      // exceptions.
      throw new IllegalStateException(e.toString());
    }
    isDecoded = true;
  }

  /**
   * Reads the fields directly without decoding, so a stream-built object not yet decoded prints
   * its issuer as null.
   */
  public String toString()
  {
    return new StringBuffer("Service Locator Extension: issuer = ")
      .append(issuer)
      .append((access != null) ?
              ("; AuthorityInfoAccess = " + access) : "")
      .toString();
  }

}
