package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** <code>CertID</code> identifies a certificate by:
 *  <ul>
 *  <li>the issuer's distinguished name
 *  <li>the issuer's public key
 *  <li>the certificate serial number
 *  </ul>
 *  
 * <p>The issuer's distinguished name and public key are given as hashes,
 * computed with the hash algorithm identified in this <code>CertID</code>.
 */

public class CertID implements ASN1Object {
    /**
     * cid caches the encoding. The fields have no setters, so only input invalidates it.
     */
    private AlgorithmIdentifier hashAlgID;
    private byte[] nameHash;
    private byte[] keyHash;
    private BigInteger serialNo;
    private ASN1Sequence cid;

    /**
       Constructs the CertID for the given cert and issuer certs, using the
       SHA-1 hash algorithm
       @param theCert the certificate to be identified
       @param caCert the certificate of the CA that signed the certificate to be identified
    */
    public CertID(X509 theCert, X509 caCert) throws AlgorithmIdentifierException, IOException {
        this(theCert, caCert, AlgID.sha_1);
    }

    /**
       Constructs the CertID for the given cert and issuer certs, using the
       given hash algorithm
       @param theCert the certificate to be identified
       @param caCert the certificate of the CA that signed the certificate to be identified
       @param hashAlgID the algorithm to be used for the hash codes
    */
    public CertID(X509 theCert, X509 caCert, AlgorithmIdentifier hashAlgID) 
        throws AlgorithmIdentifierException, IOException {
        this.hashAlgID = hashAlgID;
        MessageDigest md = MessageDigest.getInstance(hashAlgID);
        // The name and serial come from theCert, but the key comes from caCert. Swapping the two
        // certificates yields a different ID.
        nameHash = md.computeDigest(Utils.toBytes(theCert.getIssuer()));
        // Only the key contents are hashed, not their tagged encoding.
        keyHash = md.computeDigest(Utils.toBytes(caCert.getPublicKey().getContents()));
        serialNo = theCert.getSerialNo();
    }

    /**
       Constructs a CertID from DER-encoded data.
       @param is the InputStream from which to read the DER-encoded data.
     */
    public CertID(InputStream is) throws IOException {
        input(is);
    }


    /**
       Returns the hash algorithm to be used
       @return the algorithm identifier for the hash algorithm
     */
    public AlgorithmIdentifier getHashAlgID() { return hashAlgID; }

    /**
       Returns the hash code of the issuer's distinguished name 
       @return the hash bytes
     */
    public byte[] getIssuerNameHash() { return nameHash; }

    /**
       Returns the hash code of the issuer's public key, ignoring tag and length. 
       @return the hash bytes
     */
    public byte[] getIssuerKeyHash() { return keyHash; }

    /**
       Returns the serial number of the certificate to be identified.  
       @return the serial number
     */
    public BigInteger getSerialNo() { return serialNo; }

    /**
       Compares this CertID to that of the given cert and issuer cert, using the 
       SHA-1 hash algorithm
       @param theCert the first certificate
       @param caCert the second certificate
       @return true, if this Cert ID is the same as that constructed from the given certs, false otherwise.  
     */
    public boolean compareTo(X509 theCert, X509 caCert) 
        throws AlgorithmIdentifierException, IOException {
        // Builds with SHA-1, so a CertID made with any other algorithm never compares equal.
        return compareTo(theCert, caCert, AlgID.sha_1);
    }

    /**
       Compares this CertID to that of the given cert and issuer cert, using the 
       given hash algorithm
       @param theCert the first certificate
       @param caCert the second certificate
       @param hashAlgID the hash algorithm
       @return true, if this Cert ID is the same as that constructed from the given certs, false otherwise.  
     */
    public boolean compareTo(X509 theCert, X509 caCert, AlgorithmIdentifier hashAlgID) 
        throws AlgorithmIdentifierException, IOException {
        // Builds a fresh CertID and relies on equals. The hash algorithm given must match this
        // one's for a match.
        return equals(new CertID(theCert, caCert, hashAlgID));
    }

    /**
       Indicates whether the object is equal to this CertID
       @return true, if the object is a <code>CertID</code> that is equal
       to this CertID, false otherwise
    */
    public boolean equals(Object obj) {
        if (!(obj instanceof CertID)) {
            return false;
        }

        CertID id = (CertID) obj;
        
        // All four parts must match. The hashes are compared byte by byte and the serial by value.
        if (!getHashAlgID().equals(id.getHashAlgID())) {
            return false;
        }

        if (!Utils.areEqual(getIssuerNameHash(), id.getIssuerNameHash())) {
            return false;
        }

        if (!Utils.areEqual(getIssuerKeyHash(), id.getIssuerKeyHash())) {
            return false;
        }

        if (!getSerialNo().equals(id.getSerialNo())) {
            return false;
        }
        
        return true;
    }


    /**
       Returns the hash code.
       @return the hash code
    */
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal IDs give equal hash codes.
        return hashAlgID.hashCode() ^
            new String(nameHash).hashCode() ^
            new String(keyHash).hashCode() ^
            serialNo.hashCode();
    }

    /**
       Reads a <code>CertID</code> from a DER-encoded InputStream.
       @param is the InputStream containing a DER-encoded <code>CertID</code>
       @exception IOException an I/O error occurred while reading from <code>is</code>.
    */
    public void input(InputStream is) throws IOException {
        try {
            // Drops the cached encoding before the fields are replaced.
            reset();
            ASN1ConstructedInputStream sin = new ASN1SequenceInputStream(is);
            // The DER order is fixed: algorithm, name hash, key hash, serial number.
            hashAlgID = new AlgorithmIdentifier(sin);
            nameHash = ASN1OctetString.inputValue(sin);
            keyHash = ASN1OctetString.inputValue(sin);
            serialNo = ASN1Integer.inputValue(sin);
            sin.terminate();
        } catch (ClassCastException e) {
            // thrown in case of type mismatch when accessing sequence elements
            throw new ASN1FormatException(e.toString());
        } catch (IndexOutOfBoundsException e) {
            // thrown in case of too few elements in sequence
            throw new ASN1FormatException(e.toString());
        }       
    }

    private ASN1Sequence toASN1Sequence() {
        if (cid != null) {
            return cid;
        }

        cid = new ASN1Sequence();
        cid.addElement(hashAlgID);
        cid.addElement(new ASN1OctetString(nameHash));
        cid.addElement(new ASN1OctetString(keyHash));
        cid.addElement(new ASN1Integer(serialNo));

        return cid;
    }

    /**
       Writes this certificate identifier in DER form to the given output stream
       @param os the output stream to which to write the certificate identifier
       @exception IOException thrown if the output stream throws it
     */ 
    public void output(OutputStream os) throws IOException {
        toASN1Sequence().output(os);
    }

    /**
       Returns the size of this certificate identifier in DER-encoded form
       @return the size.
     */
    public int length() {
        return toASN1Sequence().length();
    }

    private void reset() {
        cid = null;
    }


    /**
       Returns a string representation of this certificate identifier
       @return the string representation.
     */
    public String toString() {
        return new StringBuffer("hashAlgID = ").append(hashAlgID).append("; ")
            .append("nameHash = ").append(Utils.toHexString(nameHash)).append("; ")
            .append("keyHash = ").append(Utils.toHexString(keyHash)).append("; ")
            .append("serialNo = ").append(serialNo)
            .toString();
    }
}
