/*
 * Base type for OCSP response payloads. OCSPResponse passes the decoded type OID and inner bytes
 * to inputInstance, which builds a BasicOCSPResponse for id_pkix_ocsp_basic and rejects any other
 * type.
 */
package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract class for various response types.
 */
public abstract class ResponseInfo implements ASN1Object {

    /**
     * Loading this class creates an OIDRegistrar, running its static registration of OCSP
     * extension classes.
     */
    static private final OCSP.OIDRegistrar oidReg = new OCSP.OIDRegistrar();

    ResponseInfo() {}

    public abstract void input(InputStream is) throws IOException;
    public abstract void output(OutputStream os) throws IOException;
    public abstract int length();

    /**
     * Return the response type.
     */
    public abstract ASN1ObjectID getResponseType();

    static ResponseInfo inputInstance(ASN1ObjectID type, InputStream is) 
	throws IOException {

	ResponseInfo info = null;

	if (type.equals(OCSP.id_pkix_ocsp_basic)) {
	    info = new BasicOCSPResponse(is);
	} else {
	    throw new InvalidInputException("Response type not recognized");
	}

	return info;
    }
}
