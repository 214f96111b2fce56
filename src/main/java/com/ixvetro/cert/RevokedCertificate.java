package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An entry of a CRL: the serial number of a revoked certificate and the
 * date of its revocation.
 * <pre>
 * SEQUENCE {
 *     userCertificate       CertificateSerialNumber,
 *     revocationDate        Time,
 *     crlEntryExtensions    Extensions OPTIONAL }
 * </pre>
 */
public class RevokedCertificate implements ASN1Object {

    private BigInteger serialNo;
    private Date revocationDate;
    private X509ExtensionSet extensions;

    /**
     * Construct an entry.
     *
     * @param serialNo The serial number of the revoked certificate
     * @param revocationDate The revocation date
     */
    public RevokedCertificate(BigInteger serialNo, Date revocationDate) {
	this.serialNo = serialNo;
	this.revocationDate = revocationDate;
    }

    /**
     * Construct an entry from its DER encoding.
     *
     * @param is The stream to read from
     */
    public RevokedCertificate(InputStream is) throws IOException {
	input(is);
    }

    /**
     * Return the serial number of the revoked certificate.
     */
    public BigInteger getSerialNo() {
	return serialNo;
    }

    /**
     * Return the revocation date.
     */
    public Date getRevocationDate() {
	return revocationDate;
    }

    /**
     * Read the entry from its DER encoding.
     */
    public void input(InputStream is) throws IOException {
	ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
	serialNo = ASN1Integer.inputValue(seq);
	revocationDate = ASN1Date.inputValue(seq);
	extensions = null;
	if (seq.hasMoreData())
	    extensions = new X509ExtensionSet(seq);
	seq.terminate();
    }

    /**
     * Write the DER encoding of the entry.
     */
    public void output(OutputStream os) throws IOException {
	toASN1Sequence().output(os);
    }

    /**
     * Return the length of the DER encoding of the entry.
     */
    public int length() {
	return toASN1Sequence().length();
    }

    private ASN1Sequence toASN1Sequence() {
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(new ASN1Integer(serialNo));
	seq.addElement(toTime(revocationDate));
	if (extensions != null && extensions.size() > 0)
	    seq.addElement(extensions);
	return seq;
    }

    /**
     * Return a Time: UTCTime for years up to 2049, GeneralizedTime after.
     */
    static ASN1Date toTime(Date d) {
	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	c.setTime(d);
	return new ASN1Date(d, c.get(Calendar.YEAR) > 2049);
    }

    /**
     * Return a printable form of the entry.
     */
    public String toString() {
	return new StringBuffer("{ serialNo = ").append(serialNo)
	    .append(", revocationDate = ").append(revocationDate)
	    .append(" }").toString();
    }
}
