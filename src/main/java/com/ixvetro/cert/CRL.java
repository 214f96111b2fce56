package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An X.509 v2 certificate revocation list:
 * <pre>
 * CertificateList ::= SEQUENCE {
 *     tbsCertList          TBSCertList,
 *     signatureAlgorithm   AlgorithmIdentifier,
 *     signatureValue       BIT STRING }
 *
 * TBSCertList ::= SEQUENCE {
 *     version              INTEGER (v2 = 1),
 *     signature            AlgorithmIdentifier,
 *     issuer               Name,
 *     thisUpdate           Time,
 *     nextUpdate           Time OPTIONAL,
 *     revokedCertificates  SEQUENCE OF SEQUENCE {
 *         userCertificate      CertificateSerialNumber,
 *         revocationDate       Time,
 *         crlEntryExtensions   Extensions OPTIONAL } OPTIONAL,
 *     crlExtensions        [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 * A CRL read from a stream keeps its tbsCertList as read, until a setter
 * changes it. A changed CRL is signed again when it is written out, or by
 * {@link #sign()}.
 */
public class CRL implements ASN1Object {

    /**
     * The number of days from thisUpdate to nextUpdate when the dates were not
     * set before signing.
     */
    public static final int DEFAULT_VALIDITY = 30;

    private ASN1Sequence tbsCertList;
    private AlgorithmIdentifier sigAlgID;
    private byte[] sigBytes;

    private X500Name issuer;
    private Date thisUpdate;
    private Date nextUpdate;
    private Vector revoked = new Vector();
    private X509ExtensionSet extensions;

    private PrivateKey privateKey;

    private ASN1Sequence contents;

    /******************************** CONSTRUCTORS ******************************/

    /**
     * Construct an empty CRL.
     */
    public CRL() {
    }

    /**
     * Construct a CRL from its DER encoding.
     *
     * @param is The stream to read the CRL from
     */
    public CRL(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Construct a CRL without revoked certificates, signed by the issuer,
     * valid for {@link #DEFAULT_VALIDITY} days from now.
     *
     * @param issuer The issuer of the CRL
     * @param key The private key of the issuer
     *
     * @exception SignatureException if signing fails
     */
    public CRL(X500Name issuer, PrivateKey key) throws SignatureException {
	this.issuer = issuer;
	privateKey = key;
	setDates(DEFAULT_VALIDITY);
	sign();
    }

    /********************************* METHODS **********************************/

    /**
     * Set the issuer.
     *
     * @param issuer The issuer of the CRL
     */
    public void setIssuer(X500Name issuer) {
	this.issuer = issuer;
	resetAll();
    }

    /**
     * Return the issuer.
     */
    public X500Name getIssuer() {
	return issuer;
    }

    /**
     * Add a CRL extension, replacing one of the same type.
     *
     * @param ext The extension
     */
    public void addExtension(X509Extension ext) {
	if (extensions == null)
	    extensions = new X509ExtensionSet();
	extensions.addExtension(ext);
	resetAll();
    }

    /**
     * Add a revoked certificate. A certificate already listed gets the new
     * date.
     *
     * @param serialNo The serial number of the revoked certificate
     * @param revocationDate The revocation date; null stands for now
     */
    public void addCertificate(BigInteger serialNo, Date revocationDate) {
	if (revocationDate == null)
	    revocationDate = new Date();
	RevokedCertificate rc = new RevokedCertificate(serialNo, revocationDate);
	for (int i = 0; i < revoked.size(); i++) {
	    if (((RevokedCertificate) revoked.elementAt(i)).getSerialNo().equals(serialNo)) {
		revoked.setElementAt(rc, i);
		resetAll();
		return;
	    }
	}
	revoked.addElement(rc);
	resetAll();
    }

    /**
     * Indicate whether the certificate with the given serial number is
     * listed.
     *
     * @param serialNo The serial number
     */
    public boolean isRevoked(BigInteger serialNo) {
	Enumeration e = revoked.elements();
	while (e.hasMoreElements()) {
	    if (((RevokedCertificate) e.nextElement()).getSerialNo().equals(serialNo))
		return true;
	}
	return false;
    }

    /**
     * Return the listed certificates, a Vector of {@link RevokedCertificate}.
     * The Vector is a copy.
     */
    public Vector getRevokedCertificates() {
	return (Vector) revoked.clone();
    }

    /**
     * Set the private key that signs the CRL.
     *
     * @param key The private key of the issuer
     */
    public void setPrivateKey(PrivateKey key) {
	privateKey = key;
    }

    /**
     * Set thisUpdate to now and nextUpdate to the given number of days later.
     *
     * @param days The validity period in days
     */
    public void setDates(int days) {
	thisUpdate = new Date();
	nextUpdate = Utils.daysFrom(thisUpdate, days);
	resetAll();
    }

    /**
     * Sign the CRL with the private key, with the key's default signature
     * algorithm.
     *
     * @exception SignatureException if there is no private key or signing
     *   fails
     */
    public void sign() throws SignatureException {
	if (privateKey == null)
	    throw new SignatureException("No private key to sign the CRL");
	if (issuer == null)
	    throw new SignatureException("No issuer in the CRL");
	if (thisUpdate == null)
	    setDates(DEFAULT_VALIDITY);

	Signature sig = Signature.getInstance(privateKey);
	sigAlgID = sig.getAlgID();
	tbsCertList = null;
	sig.setRandomBitsSource(RandomBitsSource.getDefault());
	sig.setDocument(Utils.toBytes(getTBSCertList()));
	sigBytes = sig.sign();
	contents = null;
    }

    /**
     * Read the CRL from its DER encoding.
     */
    public void input(InputStream is) throws IOException {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	ASN1Sequence tbs = new ASN1Sequence(seq);
	AlgorithmIdentifier alg = new AlgorithmIdentifier(seq);
	byte[] sig = ASN1BitString.inputValue(seq);
	seq.terminate();

	ASN1ConstructedInputStream t = new ASN1SequenceInputStream(Utils.toStream(tbs));
	// version, INTEGER: absent for v1, 1 for v2
	if (t.getCurrentIdentifier() == 0x02) {
	    int version = ASN1Integer.inputValue(t).intValue();
	    if (version < 0 || version > 1)
		throw new ASN1FormatException("Unsupported CRL version " + version);
	}
	AlgorithmIdentifier innerAlg = new AlgorithmIdentifier(t);
	if (!innerAlg.equals(alg))
	    throw new ASN1FormatException("Inconsistent signature algorithm IDs");
	X500Name iss = new X500Name(t);
	Date tu = ASN1Date.inputValue(t);
	Date nu = null;
	// UTCTime 0x17 or GeneralizedTime 0x18
	if (t.getCurrentIdentifier() == 0x17 || t.getCurrentIdentifier() == 0x18)
	    nu = ASN1Date.inputValue(t);
	Vector rev = new Vector();
	if (t.getCurrentIdentifier() == 0x30) {
	    ASN1ConstructedInputStream r = new ASN1SequenceInputStream(t);
	    while (r.hasMoreData())
		rev.addElement(new RevokedCertificate(r));
	    r.terminate();
	}
	X509ExtensionSet exts = null;
	// [0] EXPLICIT, constructed: 0xa0
	if (t.getCurrentIdentifier() == 0xa0) {
	    ASN1ConstructedInputStream e = new ASN1ConstructedInputStream(t, 0);
	    exts = new X509ExtensionSet(e);
	    e.terminate();
	}
	t.terminate();

	tbsCertList = tbs;
	sigAlgID = alg;
	sigBytes = sig;
	issuer = iss;
	thisUpdate = tu;
	nextUpdate = nu;
	revoked = rev;
	extensions = exts;
	contents = null;
    }

    /**
     * Write the DER encoding of the CRL, signing it first if needed.
     */
    public void output(OutputStream os) throws IOException {
	try {
	    toASN1Sequence().output(os);
	} catch (SignatureException e) {
	    throw new OutputGenerationException(e.toString());
	}
    }

    /**
     * Return the length of the DER encoding of the CRL, signing it first if
     * needed.
     */
    public int length() {
	try {
	    return toASN1Sequence().length();
	} catch (SignatureException e) {
	    throw new StreamableOutputException(e.toString());
	}
    }

    private ASN1Sequence toASN1Sequence() throws SignatureException {
	if (contents == null) {
	    if (sigBytes == null || tbsCertList == null)
		sign();
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(tbsCertList);
	    seq.addElement(sigAlgID);
	    seq.addElement(new ASN1BitString(sigBytes));
	    contents = seq;
	}
	return contents;
    }

    /**
     * Return the tbsCertList, building it from the fields if needed.
     */
    private ASN1Sequence getTBSCertList() {
	if (tbsCertList == null) {
	    ASN1Sequence seq = new ASN1Sequence();
	    seq.addElement(new ASN1Integer(1L));       // v2
	    seq.addElement(sigAlgID);
	    seq.addElement(issuer);
	    seq.addElement(RevokedCertificate.toTime(thisUpdate));
	    if (nextUpdate != null)
		seq.addElement(RevokedCertificate.toTime(nextUpdate));
	    if (revoked.size() > 0)
		seq.addElement(new ASN1Sequence((Vector) revoked.clone()));
	    if (extensions != null && extensions.size() > 0)
		seq.addElement(new ASN1GenericConstructed(extensions, 0));
	    tbsCertList = seq;
	}
	return tbsCertList;
    }

    private void resetAll() {
	tbsCertList = null;
	sigBytes = null;
	contents = null;
    }

    /**
     * Return a printable form of the CRL.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("{ issuer = ").append(issuer)
	    .append(", thisUpdate = ").append(thisUpdate)
	    .append(", nextUpdate = ").append(nextUpdate)
	    .append(", revokedCertificates = {");
	for (int i = 0; i < revoked.size(); i++) {
	    if (i > 0)
		sb.append(",");
	    sb.append(" ").append(revoked.elementAt(i));
	}
	sb.append(" }");
	if (extensions != null && extensions.size() > 0)
	    sb.append(", extensions = ").append(extensions);
	return sb.append(" }").toString();
    }
}
