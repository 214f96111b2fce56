package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represent the subject alternative names extension, an X.509 
 * extension that can be used to associate a Certificate owner with additional 
 * names. <BR>
 */
public class SubjectAltNameExtension extends X509Extension {

    /**
     * The extension type ID
     */
    private final static ASN1ObjectID TYPE = PKIX.id_ce_subjectAltName;

    /**
     * The general names
     */
    private Vector subjAltName = new Vector();


    /******************************** CONSTRUCTORS ******************************/

    /**
     * Constructor for an empty extension.
     */
    public SubjectAltNameExtension() {
        super(TYPE);
    }


    /**
     * Constructor with a general name.
     *
     * @param name The subject alternative name
     */
    public SubjectAltNameExtension(GeneralName name) {
        this(name, false);
    }


    /**
     * Constructor with a general name and a flag.
     *
     * @param name The subject alternative name
     * @param critical The criticality flag
     */
    public SubjectAltNameExtension(GeneralName name, boolean critical) {
        super(TYPE, critical);
        subjAltName.addElement(name);
        setValue(toByteArray());
    }


    /**
     * Constructor with a general name list.
     *
     * @param names The subject alternative names
     */
    public SubjectAltNameExtension(Vector names) {
        this(names, false);
    }


    /**
     * Constructor with a general name list and a flag.
     *
     * @param names The subject alternative names
     * @param critical The criticality flag
     */
    public SubjectAltNameExtension(Vector names, boolean critical) {
        super(TYPE, critical);
        // The caller's Vector is kept, not copied, so later changes to it show up in this
        // extension's list but not in the encoded value until addSubjectAltName re-encodes.
        subjAltName = names;
        setValue(toByteArray());
    }


    /**
     * Constructor for reconstituting an X509Extension object
     * that has been previously encoded. 
     *
     * @param source The input stream from which to decode the object
     */
    public SubjectAltNameExtension(InputStream source) throws IOException {
        // Names are not decoded here; they are parsed from the value when first needed.
        super(source);
    }




    /********************************* METHODS **********************************/

    /**
     * Returns the subject alternative names
     */
    public Enumeration subjectAltName() {
        // An extension read from a stream holds only the encoded value; the names are parsed on
        // first access.
        if (!isDecoded)
            decodeValue();
        return subjAltName.elements();
    }


    /**
     * Adds a subject alternative name.
     */
    public void addSubjectAltName(GeneralName n) {
        subjAltName.addElement(n);
        // The whole list is re-encoded after each addition so the stored value always matches the
        // names.
        setValue(toByteArray());
    }


    /**
     * Provide the ASN1 encoding of the extension.
     *
     * @return The value in ASN1 encoded format
     */
    private byte[] toByteArray() {

        byte[] rc = Utils.toBytes(new ASN1Sequence(subjAltName));
        // Marks the list as matching the value, so the accessors do not decode the value and
        // replace the list.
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
            ASN1ConstructedInputStream seq = 
                new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(getValue()));
            // A fresh Vector replaces the list, so a Vector passed to a constructor is no longer
            // shared once the value has been decoded.
            subjAltName = new Vector();
            while (seq.hasMoreData())
                subjAltName.addElement(new GeneralName(seq));
            seq.terminate();

            // An empty sequence is rejected; the extension must carry at least one name.
            if (subjAltName.size() == 0)
                throw new ASN1FormatException("No GeneralName defined for " + 
                                              "extension");

        } catch (IOException ioe) {
            // Parse failures surface as an unchecked IllegalStateException, so subjectAltName()
            // and toString() can throw it.
            throw new IllegalStateException(ioe.toString());
        }
        isDecoded = true; 
    }


    /**
     * Provide a printable form of the extension.
     */
    public String toString() {

        if (!isDecoded) decodeValue();
        StringBuffer buffer = 
            new StringBuffer("subjectAltNameExtension {oid = ")
	    .append(TYPE.toStringCompact())
	    .append(", critical = ")
	    .append(getCritical())
	    .append(", value = [");

        if (subjAltName != null) {
            buffer.append("subjectAltNames = {");
            boolean first = true;
            int size = subjAltName.size();
            for (int i = 0; i < size; i++) {
                // Names are separated by ", ", with nothing before the first.
                if (!first) buffer.append(", ");
                buffer.append(((GeneralName)subjAltName.elementAt(i))
                              .toString());
                first = false;
            }
            buffer.append("}");			
        }
        buffer.append("]}");

        return buffer.toString();
    }


}
