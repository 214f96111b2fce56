package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represent an extension that is used to associate a unique 
 * identifier to a Certificate.<BR>
 */
public class SubjectKeyIDExtension extends X509Extension {

    /**
     * The extension type ID
     */
    private final static ASN1ObjectID TYPE = PKIX.id_ce_subjectKeyIdentifier;

    /**
     * The key ID
     */
    private byte keyID[] = null;


    /******************************** CONSTRUCTORS ******************************/

    /**
     * Constructor for an empty extension.
     */
    public SubjectKeyIDExtension() {
        super(TYPE);
    }


    /**
     * Constructor with the key ID.
     *
     * @param keyID The key ID
     */
    public SubjectKeyIDExtension(byte[] keyID) {
        this(keyID, false);
    }


    /**
     * Constructor with the key ID and a flag.
     *
     * @param keyID The key ID
     * @param critical A flag to indicate if the extension
     *   is critical of not.
     */
    public SubjectKeyIDExtension(byte[] keyID, boolean critical) {
        super(TYPE, critical);
        // The array is stored as given and getSubjectKeyID returns this same array, so changes by
        // either side alter the key ID without updating the encoded value.
        this.keyID = keyID;
        setValue(toByteArray());
    }


    /**
     * Constructor for reconstituting an X509Extension object
     * that has been previously encoded. 
     *
     * @param source The input stream from which to decode the object
     */
    public SubjectKeyIDExtension(InputStream source) throws IOException {
        super(source);
    }




    /********************************* METHODS **********************************/

    /**
     * Returns the subject key ID
     */
    public byte[] getSubjectKeyID() {
        // An extension read from a stream keeps only the encoded value; the octet string is parsed
        // on the first call.
        if (!isDecoded)
            decodeValue();
        return keyID;
    }


    /**
     * Provide the ASN1 encoding of the extension.
     *
     * @return The value in ASN1 encoded format
     */
    private byte[] toByteArray() {

        byte[] rc = Utils.toBytes(new ASN1OctetString(keyID));
        // Marks keyID as matching the value, so the getter does not decode over it.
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
            keyID = ASN1OctetString.inputValue(
                                               new UnsyncByteArrayInputStream(getValue()));
        } catch (IOException ioe) {
            // Parse failures become an unchecked IllegalStateException, which both the getter and
            // toString pass on.
            throw new IllegalStateException(ioe.toString());
        }
        isDecoded = true; 
    }


    /**
     * Provide a printable form of the extension.
     */
    public String toString() {

        if (!isDecoded) decodeValue();
        // A null key ID prints as an empty value; otherwise the bytes are shown in hex.
        StringBuffer buffer = 
            new StringBuffer("subjectKeyIDExtension {oid = ")
	    .append(TYPE.toStringCompact())
	    .append(", critical = ")
	    .append(getCritical())
	    .append(", value = ")
	    .append(getSubjectKeyID() != null ? 
                    Utils.toHexString(getSubjectKeyID()) : "")
	    .append("}");

        return buffer.toString();
    }


}
