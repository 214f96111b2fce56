/*
 * Models the OCSP no-check extension: built instances carry the fixed id_pkix_ocsp_nocheck type
 * with an encoded ASN.1 NULL as value, while the stream constructor leaves parsing to
 * X509Extension.
 */
package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The OCSP no check extension used in responder certificates.
 */
public class NoCheckExtension extends X509Extension {

    private static final ASN1ObjectID TYPE = OCSP.id_pkix_ocsp_nocheck;

    public NoCheckExtension() {
	// Delegates with critical set to false.
	this(false);
    }

    public NoCheckExtension(boolean critical) {
	super(TYPE, critical, Utils.toBytes(new ASN1Null()));
    }

    public NoCheckExtension(InputStream is) throws IOException {
	super(is);
    }

    public String toString() {
	return "no check extension";
    }
}
