package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 
   This extension of <code>X509Extension</code> is used to transport references to the
   CRL describing the certificate in question.  

   The extension value consists of up to three optional values:
   <ul>
   <li>An {@link ASN1String ASN1String} of type
   IA5String.  Its value is the URL of the CRL describing the
   certificate in question, if this OCSP server keeps a copy of the CRL.</li>
   <li>An {@link ASN1Integer ASN1Integer}.  Its value is the CRL number of the CRL describing
   the certificate in question, if that CRL is known.</li>
   <li>An {@link ASN1Date ASN1Date}.  Its value is the date of the CRL describing
   the certificate in question, if that CRL is known.</li>
   </ul>

 */
public class CRLReferenceExtension extends X509Extension {
    /**
     * OID under which this extension is identified.
     */
    private static final ASN1ObjectID TYPE = OCSP.id_pkix_ocsp_crl;

    /**
     * Each of the three fields is optional, and null means the item is left out of the encoded
     * sequence.
     */
    private String crlUrl = null;
    private BigInteger crlNum = null;
    private Date crlTime = null;


    /**
       Constructs an empty extension object for the CRL reference extension.
     */
    public CRLReferenceExtension() {
        super(TYPE);

        // Encodes an empty sequence so the extension carries a value from the start.
        setValue(toByteArray());
    }

    /**
       Constructs an empty extension object for the CRL reference extension,
       explicitly specifying the criticality.
       @param isCritical a boolean, where true means critical.
    */
    public CRLReferenceExtension (boolean isCritical) {
        super(TYPE, isCritical);

        // Encodes an empty sequence so the extension carries a value from the start.
        setValue(toByteArray());
    }

    /**
       Constructs an extension object for the CRL reference extension.
       @param crlUrl the URL at which a copy of the CRL describing the certificate
       in question may be obtained.
     */

    public CRLReferenceExtension(String crlUrl) {
        super(TYPE);
        this.crlUrl = crlUrl;
        setValue(toByteArray());
    }

    /**
       Constructs an extension object for the CRL reference extension.
       @param crlNum the number of the CRL describing the certificate in question.
    */
    public CRLReferenceExtension(BigInteger crlNum) {
        super(TYPE);
        this.crlNum = crlNum;
        setValue(toByteArray());
    }

    /**
       Constructs an extension object for the CRL reference extension.
       @param crlTime the time of the CRL describing the certificate in question.
    */
    public CRLReferenceExtension(Date crlTime) {
        super(TYPE);
        this.crlTime = crlTime;
        setValue(toByteArray());
    }

    /**
       Reads the CRL reference extension from a DER encoded input stream.
       @param in the DER encoded InputStream
     */
    public CRLReferenceExtension(InputStream in) throws IOException {
        // The fields stay null here. The getters decode the stored value on first use while
        // isDecoded is false.
        super(in);
    }

    /**
      Sets the URL of the CRL describing the certificate in question.
    */
    public void setCrlUrl(String crlUrl) {
        this.crlUrl = crlUrl;
        // Every setter re-encodes the whole sequence, so the stored value always matches the three
        // fields.
        setValue(toByteArray());
    }

    /**
       Gets the URL of the CRL describing the certificate in question.
    */
    public String getCrlUrl() {
        // Decoding is lazy, and it throws IllegalStateException if the stored value cannot be
        // parsed.
        if (!isDecoded) {
            decodeValue();
        }
        return crlUrl;
    }

    /**
       Sets the number of the CRL describing the certificate in question.
      @param crlNum the number of the CRL.
    */
    public void setCrlNum(BigInteger crlNum) {
        this.crlNum = crlNum;
        setValue(toByteArray());
    }

    /**
       Gets the CRL number of the CRL describing the certificate in question.
    */
    public BigInteger getCrlNum() {
        if (!isDecoded) {
            decodeValue();
        }
        return crlNum;
    }

    /**
       Sets the date of the CRL describing the certificate in question.
      @param crlTime the date of the CRL.
    */
    public void setCrlTime(Date crlTime) {
        this.crlTime = crlTime;
        setValue(toByteArray());
    }

    /**
       Gets the date of the CRL describing the certificate in question.
    */
    public Date getCrlTime() {
        if (!isDecoded) {
            decodeValue();
        }
        return crlTime;
    }

    private byte[] toByteArray() {
        /*
          Encodes a sequence of the values that are present, each wrapped
          in a context tag:
          <ul>
          <li>[TAG 0] ASN1String (the CRL URL)
          <li>[TAG 1] ASN1Integer (the CRL number)
          <li>[TAG 2] ASN1Date (the CRL time)
          </ul>
        */

        ASN1Sequence extVal = new ASN1Sequence();

        if (crlUrl != null)  {
            // string type 22 is IA5String
            extVal.addElement (new ASN1GenericConstructed(new ASN1String(crlUrl, 22), 0));
        }

        if (crlNum != null) {
            extVal.addElement(new ASN1GenericConstructed(new ASN1Integer(crlNum), 1));
        }

        if (crlTime != null) {
            extVal.addElement (new ASN1GenericConstructed(new ASN1Date(crlTime, true), 2));
        }

        byte[] result = Utils.toBytes(extVal);

        // The fields now match the bytes being returned, so no later decode is needed.
        isDecoded = true;
        
        return result;
    }

    /**
     * Tags are expected in ascending order 0, 1, 2. A later tag ahead of an earlier one leaves the
     * earlier field null. IOException is wrapped because the getters declare none.
     */
    private void decodeValue() {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(getValue());
            ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(bin);

            if (sin.getCurrentTag() == 0) {
                ASN1ConstructedInputStream tin = new ASN1ConstructedInputStream(sin, 0);
                crlUrl = ASN1String.inputValue(tin);
                tin.terminate();
            } else {
                crlUrl = null;
            }

            if (sin.getCurrentTag() == 1) {
                ASN1ConstructedInputStream tin = new ASN1ConstructedInputStream(sin, 1);
                crlNum = ASN1Integer.inputValue(tin);
                tin.terminate();
            }  else {
                crlNum = null;
            }

            if (sin.getCurrentTag() == 2) {
                ASN1ConstructedInputStream tin = new ASN1ConstructedInputStream(sin, 2);
                crlTime = ASN1Date.inputValue(tin);
                tin.terminate();
            } else {
                crlTime = null;
            }

            sin.terminate();
        } catch (IOException e) {
            // the stored value could not be decoded
            throw new IllegalStateException(e.toString());
        }

        // This is set only after a full parse, so a failed decode is tried again on the next
        // getter call.
        isDecoded = true;
    }

    /**
     * Reads the fields directly without decoding. A stream-built object shows no values until a
     * getter has run.
     */
    public String toString() {
        return new StringBuffer("CRL reference extension: ")
            .append(crlUrl != null ? "crlURL = "+crlUrl : "")
            .append(crlNum != null ? "crlNum = "+crlNum : "")
            .append(crlTime != null ? "crlTime = "+crlTime : "")
            .toString();
    }

}
