package com.ixvetro.cert.OCSP;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.utils.OIDManager;

/** Constants related to OCSP. */
public interface OCSP {

    /** The type field used in the OCSP related accessDescriptions. */
    public static final ASN1ObjectID id_pkix_ocsp = PKIX.id_ad_ocsp;

    /** The type field used in 
	<code>OCSPResponse.responseInfo.responseType</code>. */
    public static final ASN1ObjectID id_pkix_ocsp_basic =
	new ASN1ObjectID(id_pkix_ocsp, 1);

    /** The type for the nonce extension. */
    public static final ASN1ObjectID id_pkix_ocsp_nonce =
	new ASN1ObjectID(id_pkix_ocsp, 2);

    /** The type for CRL reference extension. */
    public static final ASN1ObjectID id_pkix_ocsp_crl =
	new ASN1ObjectID(id_pkix_ocsp, 3);

    /** The type for acceptable response extension. */
    public static final ASN1ObjectID id_pkix_ocsp_response =
	new ASN1ObjectID(id_pkix_ocsp, 4);

    /** The type for no check extension. */
    public static final ASN1ObjectID id_pkix_ocsp_nocheck =
	new ASN1ObjectID(id_pkix_ocsp, 5);

    /** The type for archive cutoff extension. */
    public static final ASN1ObjectID id_pkix_ocsp_archive_cutoff =
	new ASN1ObjectID(id_pkix_ocsp, 6);

    /** The type for service locator extension. */
    public static final ASN1ObjectID id_pkix_ocsp_service_locator =
	new ASN1ObjectID(id_pkix_ocsp, 7);

    /** The extended key usage field indicating the certificate can be used
	to sign an OCSP response. */
    public static final ASN1ObjectID id_kp_OCSPSigning = 
	new ASN1ObjectID(PKIX.id_kp, 9);

    /** Register OCSP extension OID's with <code>OIDManager</code>. */
    class OIDRegistrar {
	static {
	    // Copies the current global manager, adds the six OCSP extension mappings, and installs
	    // the copy. The global manager is replaced, not changed in place. This runs once, when the
	    // class is first initialised.
	    OIDManager m = new OIDManager(OIDManager.getOIDManager());
	    // Only extension OIDs are mapped. The basic response type and the OCSP signing key usage
	    // are not extensions and are not registered.
	    m.setProperty(id_pkix_ocsp_nonce, "extension", 
			  "com.ixvetro.cert.OCSP.NonceExtension");
	    m.setProperty(id_pkix_ocsp_crl, "extension", 
			  "com.ixvetro.cert.OCSP.CRLReferenceExtension");
	    m.setProperty(id_pkix_ocsp_response, "extension", 
			  "com.ixvetro.cert.OCSP.AcceptableResponseTypeExtension");
	    m.setProperty(id_pkix_ocsp_nocheck, "extension", 
			  "com.ixvetro.cert.OCSP.NoCheckExtension");
	    m.setProperty(id_pkix_ocsp_archive_cutoff, "extension", 
			  "com.ixvetro.cert.OCSP.ArchiveCutOffExtension");
	    m.setProperty(id_pkix_ocsp_service_locator, "extension", 
			  "com.ixvetro.cert.OCSP.ServiceLocatorExtension");
	    // Installed after all entries are set, so the new manager becomes global with all six
	    // mappings at once.
	    OIDManager.setOIDManager(m);
	}

	/**
	 * Instances exist only to trigger the static block. OCSPRequest and ResponseInfo each hold
	 * one, so the mappings are in place before those classes parse extensions.
	 */
	OIDRegistrar() {}
    }
}
