package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * X.509 certificate object.
 **/
public class X509 extends Certificate implements ASN1Object, Externalizable {

    private ASN1Sequence tbsCert; 
    private AlgorithmIdentifier sigAlgID;
    private byte[] sigBytes;

    private BigInteger serialNo;
    private X500Name issuer;
    private Date notBeforeDate;
    private Date notAfterDate;
    private X509ExtensionSet extensions = null;

    private PrivateKey issuerPrivateKey;
    private CRL issuerCRL;
    private X509 issuerCertificate;

    protected boolean isDecoded = false;
    
    private ASN1Sequence contents = null;

    private transient MessageDigest md5 = null;

    /**
     * Construct a X509 object.
     */
    public X509 () {
    }

    /**
     * Construct an X509 object, with instance data being initialized
     * from input stream.
     *
     * @throws IOException invalid input from the stream.
     *
     * @param is input stream containing X509 input
     */
    public X509 (InputStream is) throws IOException  {
       input(is);
    }

    /**
     * Construct X509 object from file.
     */
    public X509 (File f) throws IOException  {
       InputStream is = new FileInputStream(f);
       input(is);
       is.close();
    }

    /**
     * Construct X509 object from the contents of a URL.
     */
    public X509 (URL u) throws IOException  {
       InputStream is = u.openStream();
       input(is);
       is.close();
    }

    /**
     * Initialize from DER byte array.
     */
    public X509 (byte[] buf) throws IOException  {
       this(new UnsyncByteArrayInputStream(buf));
    }

    /**
     * Construct X509 object from a certificate request.  
     * @param cr The certificate request.
     * @param cert The issuer's certificate.
     * @param issuerKey The issuer's private key.
     * @param sno The serial number of the certificate.
     * @param validDays The validity period starting from today in number of days.
     *
     * @exception SignatureException general error
     *
     */
    public X509 (CertificateRequest cr, X509 cert, PrivateKey issuerKey, BigInteger sno, int validDays) throws SignatureException {
       this();
       holder = cr.getSubject();
       key = cr.getPublicKey();
       setIssuerCertificate(cert);
       issuer = (X500Name)cert.getHolder();
       issuerPrivateKey = issuerKey;
       serialNo = sno;
       setValidity(validDays);
       sign();     
    }

    /**
     * Construct an X509 certificate from a self-signed certificate request.
     * @param subject Subject DN.
     * @param spkac Self-signed certificate request.
     * @param cert The issuer's certificate.
     * @param issuerKey The issuer's private key.
     * @param sno The serial number of the certificate.
     * @param validDays The validity period starting from today in number of days.
     *
     * @exception SignatureException general error
     *
     */
    public X509 (X500Name subject, SPKAC spkac, X509 cert, PrivateKey issuerKey, BigInteger sno, int validDays) throws SignatureException {
       this(); 
       holder = subject;
       key = spkac.getPublicKey();
       setIssuerCertificate(cert);
       issuer = (X500Name)cert.getHolder();
       issuerPrivateKey = issuerKey; 
       serialNo = sno; 
       setValidity(validDays);
       sign();             // now make a certificate.
    }

    /**
     * Construct a X509 object.
     *
     * @param subject Entity of the certificate.
     * @param pub Subject's public key
     * @param issuer Issuer's name.
     * @param issuerKey Issuer's private key.
     * @param sno Serial number of the certificate.
     * @param validDays The validity period starting from today in number of days.
     *
     * @exception SignatureException general error
     *
     */
    public X509 (X500Name subject, 
                 PublicKey pub, 
                 X500Name issuer, 
                 PrivateKey issuerKey, 
                 BigInteger sno,
                 int validDays) throws SignatureException {

       this();
       holder = subject;
       key = pub;
       this.issuer = issuer;
       issuerPrivateKey = issuerKey; 
       serialNo = sno; 
       setValidity(validDays);
       sign();             // now make a certificate.
    }
 
    /**
     * Construct a X509 object.
     *
     * @param subject Entity of the certificate.
     * @param pub Subject's public key
     * @param issuer Issuer's name.
     * @param issuerKey Issuer's private key.
     * @param sno Serial number of the certificate.
     * @param notBefore Starting date of the certificate
     * @param notAfter Ending date of the certificate.
     *
     * @exception SignatureException general error
     */
    public X509 (X500Name subject, 
                 PublicKey pub, 
                 X500Name issuer, 
                 PrivateKey issuerKey, 
                 BigInteger sno,
                 Date notBefore,
                 Date notAfter) throws SignatureException {

        this();
        holder = subject;
        key = pub;
        this.issuer = issuer;
        issuerPrivateKey = issuerKey; 
        serialNo = sno; 
        notBeforeDate = notBefore; 
        notAfterDate = notAfter; 
        sign();             // now make a certificate
    }

    /**
     * Decode the object
     */
    protected void decode() {
       isDecoded = true;
    }

    /**
     * Fill in the signature field of a certificate.  Recalculates the
     * signature and invalidates the cached DER encoding, if any.
     *
     * @exception SignatureException General error.
     *
     */
    public void sign() throws SignatureException {
       sign(RandomBitsSource.getDefault());
    }

    /**
     * Fill in the signature field of a certificate.  Recalculates the
     * signature and invalidates the cached DER encoding, if any.
     *
     * @param source RandomBitsSource for the signing operation.
     *
     * @exception SignatureException General error.
     *
     */
     public void sign(RandomBitsSource source) throws SignatureException {
       if (!isDecoded) decode();
       ASN1Sequence tbsCert = getTBSCert();
       try {
          Signature sig = Signature.getInstance(issuerPrivateKey);
          sig.setAlgID(sigAlgID);
          sig.setRandomBitsSource(source);
          sig.setDocument(Utils.toBytes(tbsCert));
    
          sigBytes = sig.sign();
       } catch (AlgorithmIdentifierException e) {
          throw new SignatureException(e.toString());
       }
       reset();
    }

    /**
     * Get the original signature.
     *
     * @return signature byte array.
     *
     * @exception SignatureException general error
     *
     */
    public byte[] getSigBytes() throws SignatureException {
       if (!isDecoded) decode();
       if (sigBytes == null)
          sign();
       return sigBytes;
    }


    /**
     * Initialize certificate from an input stream.
     */
    public void initialize(InputStream is) throws IOException {
            input(is);
    } 

    /**
     * Save certificate to an output stream.
     * 
     */
    public void save(OutputStream os) throws IOException {
            output(os);
    }

    /**
     * Initialize from an input stream.
     */
    public void input(InputStream is) throws IOException {
       ASN1ConstructedInputStream aIs = new ASN1SequenceInputStream(is);
       tbsCert = new ASN1Sequence(aIs);  // details interpreted later.
       sigAlgID = new AlgorithmIdentifier(aIs); 

       sigBytes = ASN1BitString.inputValue(aIs);
       aIs.terminate();

       // now extract all the data.
       aIs = new ASN1SequenceInputStream(Utils.toStream(tbsCert));

       if (aIs.getCurrentTag() == 0) {
          ASN1ConstructedInputStream versionIS = new ASN1ConstructedInputStream(aIs);
          ASN1Integer.inputValue(versionIS);    // forget our version.
          versionIS.terminate();
       }
       
       serialNo = ASN1Integer.inputValue(aIs);

       AlgorithmIdentifier testSigAlgID = new AlgorithmIdentifier(aIs);
       if (!testSigAlgID.equals(sigAlgID))
          throw new IOException ("Inconsistent signature algorithm IDs");
       
       // Check issuer
       X500Name testIssuer = new X500Name(aIs);
       if (issuer == null)
          issuer = testIssuer;     // Use as issuer.
       else if (!issuer.equals(testIssuer))
          throw new IOException("Expected issuer {" + issuer + 
             "}, got issuer {" + testIssuer + "}");
       
       ASN1ConstructedInputStream validityPeriod = new ASN1SequenceInputStream(aIs);
       notBeforeDate = ASN1Date.inputValue(validityPeriod);
       notAfterDate = ASN1Date.inputValue(validityPeriod);
       validityPeriod.terminate();

       holder = new X500Name(aIs);
       key = CryptoUtils.inputSPKI(aIs);

       if (aIs.getCurrentTag() == 1) {
          // Skip issuerUniqueID, read as a bit string
          aIs.setCurrentTag(3);
          ASN1BitString.inputValue(aIs);               
       }

       if (aIs.getCurrentTag() == 2) {
          // Skip subjectUniqueID, read as a bit string
          aIs.setCurrentTag(3);
          ASN1BitString.inputValue(aIs);
       }

       if (aIs.getCurrentTag() == 3) {
          ASN1ConstructedInputStream extensionsStream = new ASN1ConstructedInputStream(aIs);
          extensions = new X509ExtensionSet(extensionsStream);
          extensionsStream.terminate();
       } else
          extensions = null;
       
       aIs.terminate();          // done with tbsCert
       reset();
    }

    /**
     * Initialize from an ASN1 sequence.
     */
    public void input(ASN1Sequence as) throws IOException {

       input(Utils.toStream(as)); 
    }

    /**
     * Get the tbs certificate, building it from the fields if not cached.
     */
    private ASN1Sequence getTBSCert() {
       if (!isDecoded) decode();

       if (tbsCert == null) {
          ASN1Sequence seq = new ASN1Sequence();

          if (extensions != null && extensions.size() > 0) 
             seq.addElement(new ASN1GenericConstructed(new ASN1Integer(2L), 0));

          seq.addElement(new ASN1Integer(serialNo));
          if (sigAlgID == null) {
             try {
                sigAlgID = Signature.getInstance(issuerPrivateKey).getAlgID();
             } catch (SignatureException e) {
                throw new IllegalStateException (e.toString());
             }
          }
          seq.addElement(sigAlgID);
          seq.addElement(issuer);

       // Validity period
          ASN1Sequence validity = new ASN1Sequence();
          Calendar notBefore = Calendar.getInstance();
          notBefore.setTime(notBeforeDate);
          Calendar notAfter = Calendar.getInstance();
          notAfter.setTime(notAfterDate);
          validity.addElement(new ASN1Date(notBeforeDate, notBefore.get(Calendar.YEAR) > 2049));
          validity.addElement(new ASN1Date(notAfterDate, notAfter.get(Calendar.YEAR) > 2049));

          seq.addElement(validity);
          seq.addElement((X500Name)holder);

          seq.addElement(CryptoUtils.subjectPublicKeyInfo(key));

          if (extensions != null && extensions.size() > 0) 
             seq.addElement(new ASN1GenericConstructed(extensions, 3));
          
          tbsCert = seq; 
       }
       return tbsCert;
    }


    /** 
     * Create ASN1Sequence from scratch
     *
     * @return ASN1Sequence version of the certificate.
     *
     * @exception SignatureException general error
     *
     */
    private ASN1Sequence toASN1Sequence() throws SignatureException {
       if (contents == null) {
          ASN1Sequence seq = new ASN1Sequence();

          seq.addElement(getTBSCert());
          seq.addElement(sigAlgID);
          seq.addElement(new ASN1BitString(getSigBytes()));
       
          contents = seq;
       }
       return contents;
    }

    private void reset() {
       contents = null; 
    }

    private void resetAll() {
       contents = null;
       tbsCert = null;
       sigBytes = null;
    }

    /**
     * DER encodes the certificate.
     */
    public void output(OutputStream os) throws IOException {
       try {
          toASN1Sequence().output(os);
       } catch (SignatureException e) {
          throw new OutputGenerationException (e.toString());
       }
    }

    /**
     * DER encoded length of certificate
     *
     * @return length of DER encoded certificate
     */

    public int length() {
       try {
          return toASN1Sequence().length();
       } catch (SignatureException e) {
          throw new StreamableOutputException (e.toString());
       }
    }

    /**
     * Return byte encoded form of the certificate. This can be 
     * written to a stream for serialization.
     */
    public byte[] getEncoded() {
       try {
          return Utils.toBytes(toASN1Sequence());
       } catch (SignatureException e) {
          throw new StreamableOutputException(e.toString());
       }
    }

    /**
     * Verify certificate.  This does a self-diagnostic on the date,
     * the critical extensions, and subsequently the signature value.  
     * It also verifies the CRL if set.
     *
     *  @exception AuthenticationException general error
     */

    public boolean verify() throws AuthenticationException {
       if (!isDecoded) decode(); 

       if (hasUnrecognizedCriticalExtension()) return false;

    // Check for valid date
       if (!verifyCertDate())  return false;

       if (issuerCertificate != null) {
      // Check cert signer is authorized
          if (!verifyCertSigner()) return false;

      // Verify signing cert's subject equals issuer's DN in cert
          if (issuer.equals(issuerCertificate.getSubject()) == false)
             return false;

     // Verify signature
          if (!verifyCertSignature()) return false;
       }

    // Verify signature against CRL
       if (issuerCRL != null && !verifyCertCRL())
          return false;

       return true;
    }

    /**
     * Verify whether the issuer certificate is allowed to sign
     * certificates by examining basicConstraints and, if critical,
     * the keyCertSign flag of keyUsage.
     *
     * @return true if permitted to sign certificates.
     */

    private boolean verifyCertSigner() {
       if (!isDecoded) decode();
       // id_ce_basicConstraints
       BasicConstraintsExtension bce = 
          (BasicConstraintsExtension)issuerCertificate.getExtension(PKIX.id_ce_basicConstraints);
       if (bce != null) {
          if (!bce.getCA())
             return false;
       }

       KeyUsageExtension kue = 
          (KeyUsageExtension)issuerCertificate.getExtension(PKIX.id_ce_keyUsage);
       if (kue != null && kue.getCritical()) {
          if (kue.hasUsageFlag(5))
             return true;
          else
             return false;
       }

       // other conditions
       return true;
    }

    /**
     * Verifies whether the certificate is in effect. 
     *
     */
    public boolean verifyCertDate() {
       if (!isDecoded) decode();
       Date now = new Date();
       if (now.before(notBeforeDate)) return false;
       if (now.after(notAfterDate)) return false;
       return true; 
    }

    /**
     * Verifies the signature of the certificate, using
     * the issuer certificate's public key.  
     */
    public boolean verifyCertSignature() throws AuthenticationException {
       if (!isDecoded) decode();

       if (issuerCertificate == null)
          throw new IllegalStateException ("Issuer certificate not set");
       boolean result = false;

       try {
          Signature sig = 
             Signature.getInstance(new AlgorithmIdentifier(getSigAlgOID()));
          sig.setPublicKey(issuerCertificate.getPublicKey());
          sig.setDocument(Utils.toBytes(getTBSCert()));
          sig.setSigBytes(getSigBytes ());
          result = sig.verify();
       } 
       catch (AuthenticationException e1) {
          return false ; // let it be on this level.
       }
       catch (AlgorithmIdentifierException e2) {
          throw new AuthenticationException (e2.toString());
       }
       catch (InvalidKeyException e3) {
          throw new AuthenticationException (e3.toString());
       }
       catch (StreamableOutputException e4) {
          throw new AuthenticationException (e4.toString());
       }
       catch (SignatureException e5) {
          throw new AuthenticationException (e5.toString());
       }
       return result;
    }

    /**
     * Verifies the certificate serial number against CRL.
     */
    public boolean verifyCertCRL() {
       if (!isDecoded) decode();
       if (issuerCRL == null)
          throw new IllegalStateException ("Issuer CRL not set");
       // Check CRL for revoked serial number.
       return !issuerCRL.isRevoked(serialNo);
    }

    /**
     * Return the holder name of the certificate.
     */
    public Entity getHolder() {
       if (!isDecoded) decode();
       return holder;
    }

    /**
     * Set holder entity of the certificate.
     *
     * @param h The entity to represent the holder.
     *
     */
    public void setHolder(X500Name h) { holder = h; resetAll(); }

    /**
     * Return the public key.
     */
    public PublicKey getKey() { return getPublicKey(); }

    /**
     * Set the public key of the holder.
     *
     * @param k The holder's public key.
     */
     public void setKey(PublicKey k) { setPublicKey(k); }

    /**
     * Return the public key.
     */
    public PublicKey getPublicKey() {
       if (!isDecoded) decode();
       return key;
    }

    /**
     * Set the public key for the holder.
     *
     * @param pub Public key of holder.
     */
    public void setPublicKey(PublicKey pub) {
       key = pub;
       resetAll();
    }

    /**
     * Return the notBefore date.
     */
    public Date getNotBeforeDate() { 
       if (!isDecoded) decode();
       return notBeforeDate; 
    }

    /**
     * Set the notBefore date.
     * 
     * @param d Date to be set.
     */
    public void setNotBeforeDate(Date d) { 
       notBeforeDate = d; 
       resetAll();
    }

    /**
     * Return the notAfter date.
     */
    public Date getNotAfterDate() { 
       if (!isDecoded) decode();
       return notAfterDate; 
    }

    /**
     * Set the notAfter date.
     * 
     * @param d Date to be set.
     */
    public void setNotAfterDate(Date d) { 
       notAfterDate = d; 
       resetAll();
    }

    /**
     * Set the validity period in number of days from now.
     *
     * @param validDays validity period in number of days, least granularity.
     */
    public void setValidity(int validDays) {
       notBeforeDate = new Date ();
       notAfterDate = Utils.daysFrom(notBeforeDate, validDays);
       resetAll();
    }

    /**
     * Get the subject.
     *
     * @return Subject name of the certificate.
     */
    public X500Name getSubject() { 
       if (!isDecoded) decode();
       return (X500Name)holder; 
    }

    /**
     * Set the subject.
     *
     * @param n Subject name of the certificate.
     */
    public void setSubject(X500Name n) { 
       holder = n; 
       resetAll();
    }

    /**
     * Get the issuer name.
     *
     * @return Issuer name of the certificate.
     */
    public X500Name getIssuer() { 
       if (!isDecoded) decode();
       return issuer; 
    }

    /**
     * Set the issuer name.
     *
     * @param n Issuer name of the certificate.
     */
    public void setIssuer(X500Name n) { 
       issuer = n; 
       if (issuerCRL != null) {
          if (!n.equals(issuerCRL.getIssuer()))
             throw new IllegalStateException("Certificate issuer does not match CRL issuer");
       }
       resetAll();
    }

    /**
     * Set the issuer certificate.
     *
     * @param x Certificate of the issuer of this certificate.
     */
    public void setIssuerCertificate(X509 x) { 
       issuerCertificate = x; 
       if (issuer == null)
          setIssuer(x.getSubject());
    }

    /**
     * Set the issuer's private key.
     *
     * @param k The private key for signing the certificate.
     */
    public void setIssuerPrivateKey (PrivateKey k) {
       setIssuerPrivateKey(k, null);
    }

    /**
     * Set the issuer's private key.
     *
     * @param k Issuer's private key.
     * @param a The signature algorithm identifier.
     *
     */
    public void setIssuerPrivateKey (PrivateKey k, AlgorithmIdentifier a) { 
       issuerPrivateKey = k; 
       setSigAlgID(a);
    }

    /**
     * Set the signature algorithm ID.
     *
     * @param a The signature algorithm identifier. 
     */
    public void setSigAlgID(AlgorithmIdentifier a) {
       sigAlgID = a;
       resetAll();
    }
    /**
     * Set the issuer's CRL
     *
     * @param c Certificate Revocation List
     */
    public void setIssuerCRL(CRL c) { 
       if (!isDecoded) decode();
       issuerCRL = c;
       // check for match cert issuer name and CRL issuer name
       if (issuer != null && issuer.equals(c.getIssuer()) == false)
          throw new IllegalStateException("CRL issuer does not match certificate issuer");
    }

    /**
     * Get the serial number of the certificate.
     */
    public BigInteger getSerialNo() { 
       if (!isDecoded) decode();
       return serialNo; 
    }

    /**
     * Set the serial number of the certificate.
     */
    public void setSerialNo(BigInteger s) { 
       serialNo = s; 
       resetAll();
    }

    /**
     * Checks whether there is any critical extension that is not 
     * recognized.
     *
     * @return truth if unrecognized critical extensions.
     */
    public boolean hasUnrecognizedCriticalExtension () {
       if (!isDecoded) decode();
       if (extensions != null && extensions.hasUnrecognizedCriticalExtension())
          return true;
       return false;
    }


    /**
     * Get all extensions in a certificate.
     *
     * @return A vector of <I>Extension</I> objects.
     */
    public Vector getExtensions() { 
       if (!isDecoded) decode();
       return extensions != null ? extensions.getExtensions() : null;
    }

    /**
     * Get the extension set
     */
    public X509ExtensionSet getExtensionSet() { 
       if (!isDecoded) decode();
       return extensions; 
    }

    /**
     * Get an extension by matching its OID.
     *
     * @param oid Extension ID to be looked for.
     *
     * @return Extension with matching OID.
     */
    public X509Extension getExtension(ASN1ObjectID oid) { 
       if (!isDecoded) decode();
       return extensions != null ? extensions.getExtension(oid) : null;
    }

    /**
     * Set all extensions. 
     *
     * @param v <I>Vector</I> of <I>Extension</I>s to be applied.
     */
    public void setExtensions(Vector v) { 
       setExtensions(new X509ExtensionSet(v)); 
    }

    /**
     * Set all extensions. 
     *
     * @param e <I>X509ExtensionSet</I> of <I>Extension</I>s to be applied.
     */
    public void setExtensions(X509ExtensionSet e) {
       extensions = e;
       resetAll();
    }

    /**
     * Add an extension to the certificate.
     */
    public void addExtension(X509Extension ext) {
       if (!isDecoded) decode(); 
       if (extensions == null)
          extensions = new X509ExtensionSet();
       extensions.addExtension(ext);
       resetAll();
    }

    /**
     * Get the attributes defined in the extensions.
     */
    public X509Attributes getAttributes() {
       if (!isDecoded) decode();
       return X509Attributes.fromExtensionSet(extensions, 0);
    }

    /**
     * Set attributes in the extensions, keeping the existing extensions.
     */
    public void setAttributes(X509Attributes attrs) {
       if (!isDecoded) decode();
       X509ExtensionSet oldExtensions = extensions;
       extensions = X509Attributes.toExtensionSet(attrs);
       if (oldExtensions != null) {
          Enumeration e = oldExtensions.getExtensions().elements();
          while (e.hasMoreElements()) {
             X509Extension ext = (X509Extension)e.nextElement();
             if (!extensions.hasExtension(ext.getType()))
                extensions.addExtension(ext);
          }
       }
       resetAll();
    }

    /**
     * Get the MD5 hash.
     */
    public byte[] getFingerprint() {
       if (!isDecoded) decode();
       try {
          if (md5 == null) {
             md5 = MessageDigest.getInstance(AlgID.md5);
          }
          return md5.computeDigest(Utils.toBytes(toASN1Sequence()));
       } catch (AlgorithmIdentifierException e) {
          throw new IllegalStateException("MD5 class not found. " + e.toString());
       } catch (SignatureException e) {
          throw new IllegalStateException (e.toString());
       }
    }

    /**
     * Compute the certID of a certificate as a digest over the issuer
     * name and serial number.
     *
     * @param issuer Issuer X.500 name.
     * @param serial Certificate serial number.
     * @param md Message digest to use.
     *
     * @return Byte array of digest value.
     *
     */
    public static byte[] getCertID (X500Name issuer, BigInteger serial, MessageDigest md) {
       md.init();
       md.updateASCII(issuer.toString());
       md.updateASCII(serial.toString());

       md.computeCurrent();
       return md.getDigestBits();
    }

    /**
     * Compute the certID of this certificate.
     *
     * @param digest Message digest to use.
     *
     * @return Byte array of digest value.
     */
    public byte[] getCertID (MessageDigest digest) {
       if (!isDecoded) decode();
       return getCertID(issuer, serialNo, digest);
    }

    /**
     * Get the signature algorithm ID in the certificate.
     *
     * @return The objectId of the signature algorithm.
     *
     */

    public ASN1ObjectID getSigAlgOID() {
       getTBSCert();
       if (sigAlgID != null) 
          return sigAlgID.getOID();
       throw new IllegalStateException ("Sig alg not defined");
    }
    
    /**
     * Return the signature algorithm OID in compact string form.
     *
     * @return signature algorithm OID string.
     */
    public String getSigAlgString() {
       return getSigAlgOID().toStringCompact(); 
    }

    /**
     * Verify the signature.
     *
     * @param buf The bytes over which the signature is computed.
     * @param sig Presented signature.
     *
     * @return true if and only is signature is successfully verified
     *
     * @exception AuthenticationException if signature verification fails.
     */

    public boolean verifySignature(byte[] buf, byte[] sig) 
    throws AuthenticationException {
       if (!isDecoded) decode();
       return CryptoUtils.verifySignature(key, buf, sig);
    }

    /**
     * Verify the signature.
     *
     * @param buf The bytes over which the signature is computed.
     * @param sig Presented signature.
     * @param id The object identifier for the algorithm used.
     *
     * @return true if and only if signature is successfully verified.
     *
     * @exception AuthenticationException if signature verification fails.
     */
    public boolean verifySignature(byte[] buf, byte[] sig, AlgorithmIdentifier id)
    throws AuthenticationException {
       if (!isDecoded) decode();
       try {
          Signature verifier = Signature.getInstance(id);
          verifier.setPublicKey(key);
          verifier.setDocument(buf);
          verifier.setSigBytes(sig);

          return verifier.verify();
       } catch (AlgorithmIdentifierException ex2) {
          throw new AuthenticationException(ex2.toString());
       } catch (InvalidKeyException kex) {
          throw new AuthenticationException(kex.toString());
       }
    }

    /**
     * Return true if this certificate object equals to the cert 
     * object.  This comparison is performed on the DER encodings, 
     * not just on the referenced pointers.
     *
     * @param o Certificate to be compared to.
     *
     * @return true if the encodings are the same.
     */

    public boolean equals(Object o) {
       if (!isDecoded) decode();
       if (o != null && o instanceof X509)
          return equals((X509)o);
       return false;
    }

    private boolean equals(X509 cert) {
       if (!isDecoded) decode();
       return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(cert));
    }

    public int hashCode() {
       if (!isDecoded) decode();
       return new String(Utils.toBytes(this)).hashCode();
    }

    /**
     * Return the string form of the certificate object.
     *
     * @return stringform of the certificate.
     */

    public String toString() {
       if (!isDecoded) decode();
       String s = "";
       s += "{ fingerprint = " + Utils.toHexString(getFingerprint());
       s += ", notBefore = " + notBeforeDate; 
       s += ", notAfter = " + notAfterDate;
       s += ", holder = " + holder;
       s += ", issuer = " + issuer; 
       s += ", serialNo = " + serialNo;
       s += ", sigAlgOID = " + getSigAlgString();
       s += ", key = " + key;
       if (extensions != null && extensions.size() > 0) {
          s += ", extensions = {";
          boolean second = false;
          for (Enumeration e = extensions.getExtensions().elements(); e.hasMoreElements();) {
             if (second)
                s += ", ";
             s += e.nextElement();
             second = true;
          }
          s += " }";
       }
       s += " }";
       return s;
    }

/*
 * Externalizable interface
 */
   public void writeExternal (ObjectOutput out) throws IOException {
      // the cert structure
      out.writeObject(Utils.toBytes(this));
   }

   public void readExternal(ObjectInput in)
   throws IOException, ClassNotFoundException {
      byte[] buf;
      try {
         buf = (byte[])in.readObject();
      } catch (ClassCastException e) {
         throw new InvalidInputException (e);
      }
      // the cert structure
      input(new UnsyncByteArrayInputStream(buf));
   }   
} // end of class X509
