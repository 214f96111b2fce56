package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * This class represent the CRL number extension, a sequence number that
 * grows with each CRL an issuer issues.<BR>
 * <pre>
 * CRLNumber ::= INTEGER (0..MAX)
 * </pre>
 */
public class CRLNumberExtension extends X509Extension {

    /**
     * The extension type ID
     */
    private final static ASN1ObjectID TYPE = PKIX.id_ce_cRLNumber;

    /**
     * The CRL number
     */
    private BigInteger crlNumber = null;


    /******************************** CONSTRUCTORS ******************************/

    /**
     * Constructor with the CRL number; the extension is not critical.
     *
     * @param crlNumber The CRL number
     */
    public CRLNumberExtension(BigInteger crlNumber) {
        super(TYPE, false);
        this.crlNumber = crlNumber;
        setValue(toByteArray());
    }


    /**
     * Constructor for reconstituting an X509Extension object
     * that has been previously encoded. 
     *
     * @param source The input stream from which to decode the object
     */
    public CRLNumberExtension(InputStream source) throws IOException {
        super(source);
    }


    /********************************* METHODS **********************************/

    /**
     * Returns the CRL number
     */
    public BigInteger getCRLNumber() {
        if (!isDecoded)
            decodeValue();
        return crlNumber;
    }


    /**
     * Provide the ASN1 encoding of the extension.
     *
     * @return The value in ASN1 encoded format
     */
    private byte[] toByteArray() {
        byte[] rc = Utils.toBytes(new ASN1Integer(crlNumber));
        isDecoded = true;
        return rc;
    }


    /**
     * Decodes the value from already ASN1 encoded data.
     *
     * @exception IllegalStateException if the data could not be parsed
     */
    private void decodeValue() {
        try {
            crlNumber = ASN1Integer.inputValue(
                new UnsyncByteArrayInputStream(getValue()));
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        }
        isDecoded = true;
    }


    /**
     * Provide a printable form of the extension.
     */
    public String toString() {
        StringBuffer buffer = 
            new StringBuffer("cRLNumberExtension {oid = ")
	    .append(TYPE.toStringCompact())
	    .append(", critical = ")
	    .append(getCritical())
	    .append(", value = ")
	    .append(getCRLNumber())
	    .append("}");
        return buffer.toString();
    }
}
