/*
 * Represents one entry of an OCSP request, made of a CertID naming the certificate to check plus
 * optional per-request extensions. It is built either from target and issuer certificates or
 * parsed from a stream by input. toASN1Sequence caches the encoded sequence in req for output and
 * length, and each mutator calls reset so the next encoding reflects the change.
 */
package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * For details, see the <i>On-line Certificate Status Protocol (OCSP)</i> 
 * specification.
 */
public class SingleRequest implements ASN1Object 
{

  private CertID certID;
  /**
   * Optional; null leaves the [0] extensions field out of the encoding.
   */
  private X509ExtensionSet singleReqExts = null;
  
  private ASN1Sequence req;

  /**
   * Constructs the SingleRequest from the target certificate and
   * the issuer certificate.
   */
  public SingleRequest(X509 cert, X509 issuerCert) 
    throws AlgorithmIdentifierException, IOException
  {
    // Exceptions thrown by CertID propagate unchanged.
    certID = new CertID(cert, issuerCert);
  }

  /**
   * Constructs the SingleRequest from the target certificate and
   * the issuer certificate.
   */
  public SingleRequest(X509 cert, X509 issuerCert, AlgorithmIdentifier alg) 
    throws AlgorithmIdentifierException, IOException
  {
    // The given algorithm is handed to CertID along with both certificates.
    certID = new CertID(cert, issuerCert, alg);
  }

  /**
   * Package-private, so only code in this package parses entries from a stream.
   */
  SingleRequest(InputStream is) throws IOException
  {
    input(is);
  }

  public CertID getCertID() 
  {
    return certID;
  }

  /**
   * Creates the set on first use, then invalidates the cached encoding.
   */
  public void addSingleReqExtension(X509Extension ext)
  {
    if (singleReqExts == null) {
      singleReqExts = new X509ExtensionSet();
    }
    singleReqExts.addExtension(ext);
    reset();
  }

  public void setSingleReqExtensions(X509ExtensionSet exts)
  {
    singleReqExts = exts;
    reset();
  }

  public X509Extension getSingleReqExtension(ASN1ObjectID id)
  {
    if (singleReqExts != null) {
      return singleReqExts.getExtension(id);
    }
    return null;
  }

  public X509ExtensionSet getSingleReqExtensions()
  {
    return singleReqExts;
  }

  public void input(InputStream is) throws IOException
  {
    // Resets before parsing so a cached encoding of the old fields is not reused.
    reset();
    try {
      ASN1ConstructedInputStream sis = new ASN1SequenceInputStream(is);
      certID = new CertID(sis);
      // Any data after the CertID is read as the explicit [0] extensions wrapper.
      if (sis.hasMoreData()) {
        ASN1ConstructedInputStream tsis 
          = new ASN1ConstructedInputStream(sis, 0);
        singleReqExts = new X509ExtensionSet(tsis);
        tsis.terminate();
      }
      else {
        singleReqExts = null;
      }
      sis.terminate();
    } catch (ClassCastException e) 
    { 
      // Cast and index errors raised by malformed input are reported as format exceptions.
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) 
    { 
      throw new ASN1FormatException(e.toString());
    }
  }

  private ASN1Sequence toASN1Sequence() 
  {
    // Returns the cached sequence when nothing has been reset since the last build.
    if (req != null) return req;

    req = new ASN1Sequence();
    req.addElement(certID);
    if (singleReqExts != null) {
      ASN1GenericConstructed exts 
        = new ASN1GenericConstructed(singleReqExts, 0);
      req.addElement(exts);
    }
    return req;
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
    // Null forces the next toASN1Sequence call to rebuild the encoding.
    req = null;
  }

  public String toString()
  {
    return new StringBuffer("Single request: certID = ")
      .append(certID)
      .append("; singleRequestExtensions = ")
      .append(singleReqExts)
      .toString();
  }

}
