package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represent the basic constraints extension, which tells whether
 * the subject of a certificate is a CA.<BR>
 * <pre>
 * BasicConstraints ::= SEQUENCE {
 *     cA                  BOOLEAN DEFAULT FALSE,
 *     pathLenConstraint   INTEGER (0..MAX) OPTIONAL }
 * </pre>
 */
public class BasicConstraintsExtension extends X509Extension {

    /**
     * The extension type ID
     */
    private final static ASN1ObjectID TYPE = PKIX.id_ce_basicConstraints;

    /**
     * Whether the subject is a CA
     */
    private boolean ca = false;


    /******************************** CONSTRUCTORS ******************************/

    /**
     * Constructor with the CA flag and the criticality flag.
     *
     * @param ca Whether the subject is a CA
     * @param critical A flag to indicate if the extension
     *   is critical of not.
     */
    public BasicConstraintsExtension(boolean ca, boolean critical) {
        super(TYPE, critical);
        this.ca = ca;
        setValue(toByteArray());
    }


    /**
     * Constructor for reconstituting an X509Extension object
     * that has been previously encoded. 
     *
     * @param source The input stream from which to decode the object
     */
    public BasicConstraintsExtension(InputStream source) throws IOException {
        super(source);
    }


    /********************************* METHODS **********************************/

    /**
     * Returns whether the subject is a CA
     */
    public boolean getCA() {
        if (!isDecoded)
            decodeValue();
        return ca;
    }


    /**
     * Provide the ASN1 encoding of the extension.
     *
     * @return The value in ASN1 encoded format
     */
    private byte[] toByteArray() {
        ASN1Sequence seq = new ASN1Sequence();
        // DER leaves out cA when it has its default value FALSE
        if (ca)
            seq.addElement(new ASN1Boolean(true));
        byte[] rc = Utils.toBytes(seq);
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
            ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(
                new UnsyncByteArrayInputStream(getValue()));
            boolean isCA = false;
            // BOOLEAN, identifier 0x01
            if (seq.getCurrentIdentifier() == 0x01)
                isCA = ASN1Boolean.inputValue(seq);
            // the path length constraint, INTEGER, is not kept
            if (seq.getCurrentIdentifier() == 0x02)
                ASN1Integer.inputValue(seq);
            seq.terminate();
            ca = isCA;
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
            new StringBuffer("basicConstraintsExtension {oid = ")
	    .append(TYPE.toStringCompact())
	    .append(", critical = ")
	    .append(getCritical())
	    .append(", cA = ")
	    .append(getCA())
	    .append("}");
        return buffer.toString();
    }
}
