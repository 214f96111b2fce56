package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Archive cut-off extension.
 *
 * <pre>
 *
 *     id-pkix-ocsp-archive-cutoff OBJECT IDENTIFIER ::= { id-pkix-ocsp 6 }
 * </pre>
 * The value of the OCSP archive cutoff extension
 * is an ASN.1 <I>GeneralizedTime</I>, thus stored as a {@link Date}.
 * 
 * The archive cut-off is encoded with the following ASN.1 structure:
 * <pre>
 * ArchiveCutoff ::= GeneralizedTime
 * </pre>
 * 
 * Example of constructing an OCSP basic response archive cutoff extension:
 * <pre>
 *     Date d = ...,
 *     ArchiveCutOffExtension x = new ArchiveCutOffExtension(d);
 * 
 *     // x contains the encoded definition of the extension.
 * </pre>
 *
 * Example of retrieving information found in an OCSP response extension:
 * <pre>
 *     // Suppose ocspExtension is an instance of X509Extension,
 *     // and we know this instance contains an encoded ArchiveCutoff OCSP extension.
 * 
 *     ArchiveCutOffExtension x = new ArchiveCutOffExtension(ocspExtension.getDEREncoded());
 * 
 *     // Now x contains the parsed ASN1 structure,
 *     // in this instance a date value.
 *
 *     // Get the archive cutoff date.
 *
 *     Date d = x.getArchiveCutOff();
 * </pre>
 * 
 * @see com.ixvetro.cert.X509Extension
 *
 * @see #ArchiveCutOffExtension()
 * @see #ArchiveCutOffExtension(InputStream)
 *
 * @see #getArchiveCutOff()
 *
 */

public class ArchiveCutOffExtension extends X509Extension {

    private static final ASN1ObjectID TYPE =
    OCSP.id_pkix_ocsp_archive_cutoff;

    /**
     * This field stays null until it is set by the date constructor or filled by decodeValue().
     */
    private Date archiveCutOff;

    /**
     * Constructs an initial extension value,
     * with no archive cut-off date.
     */

    public ArchiveCutOffExtension() {
	super(TYPE);
    }

    /**
     * 
     * Constructs an extension associated with a known
     * archive cutoff date.
     * 
     * @param date the archive cut-off date
     */

    public ArchiveCutOffExtension(Date date) {
	this(date, false);
    }

    /**
     * Constructs a criticalized archive cut-off extension.
     *
     * @param date the archive cut-off date
     * @param critical whether or not this extension is critical
     */
    
    public ArchiveCutOffExtension(Date date, boolean critical) {
	// The date is encoded at once, so the extension value is complete as soon as the constructor
	// returns.
	super(TYPE, critical);
	archiveCutOff = date;
	// need to set value now
	setValue(toByteArray());
    }
    
    /**
     * Constructs an extension from an InputStream
     * of the encoded parsed ASN.1
     * value.
     *
     * @param is the InputStream from which to derive the value.
     */

    public ArchiveCutOffExtension(InputStream is) 
	throws IOException {
	super(is);
    }
    
    /**
     * Gets the archive cut_off date.
     *
     * @return the cut-off date.
     */
    
    public Date getArchiveCutOff() {
	if (!isDecoded) {
	    decodeValue();
	}
	return archiveCutOff;
    }

    private byte[] toByteArray() {
		byte[] retVal = Utils.toBytes(new ASN1Date(archiveCutOff, true));
		// Setting isDecoded lets getArchiveCutOff() return the field without parsing the bytes
		// just produced.
		isDecoded = true;
		return retVal;
    } 

    private void decodeValue() {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(getValue());
			// The extension value holds only the GeneralizedTime, so it is parsed directly with no
			// enclosing sequence.
			archiveCutOff = ASN1Date.inputValue(bais);
		}
		catch (IOException ioe) {
	    // The exception is unchecked because getArchiveCutOff() declares no checked exceptions.
	    throw new IllegalStateException(ioe.toString());
		}
		isDecoded = true;
    }
    
    /**
     * This does not decode the value, so a stream-built instance shows null until
     * getArchiveCutOff() has been called.
     */
    public String toString() {
	return new StringBuffer
	    ("archive cut off extension = " + archiveCutOff).toString();
    }

}
