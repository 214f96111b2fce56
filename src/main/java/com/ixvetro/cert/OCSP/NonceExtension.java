package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The OCSP nonce extension.
 */
public class NonceExtension extends X509Extension {

    /** Type of this extension. */
    private static final ASN1ObjectID TYPE = OCSP.id_pkix_ocsp_nonce;

    /**
     * Create a nonce extension without giving any nonce data.
     */
    public NonceExtension() {
	// No nonce value is set here; one must come from a later call or from parsing.
	super(TYPE);
    }

    /**
     * Create a nonce extension out of the given data, marked as non-critical.
     * @param nonce The nonce data.
     */
    public NonceExtension(byte[] nonce) {
	this(nonce, false);
    }

    /**
     * Consruct a nonce extension from data.
     * @param nonce The nonce data.
     * @param isCritical True if the extension is marked as critical.
     */
    public NonceExtension(byte[] nonce, boolean isCritical) {
	// The nonce bytes are used directly as the extension value; no further ASN.1 wrapping is added
	// here.
	super(TYPE, isCritical, nonce);
    }

    /**
     * Create a nonce extension from its binary encoding.
     * @param is Used to input the DER encoding of this nonce extension.
     * @exception IOException In case of error.
     */
    public NonceExtension(InputStream is) throws IOException {
	super(is);
    }

    /**
     * Return the data in this nonce.
     * @return the nonce data.
     */
    public byte[] getNonce() {
	// For an extension read from a stream, this is whatever value bytes the encoding held.
	return getValue();
    }

    /**
     * Return a printable representation of this nonce extension.
     * @return printable representation of this nonce extension.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("nonce extension = ");
	// Shown as hex because nonces are arbitrary bytes.
	return sb.append(Utils.toHexString(getNonce())).toString();
    }
}
