package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 * Object identifiers of the Internet X.509 Public Key Infrastructure
 * (RFC 5280) and of the PKCS #9 attributes used by certificate requests.
 */
public interface PKIX {

    /** id-pkix: 1.3.6.1.5.5.7 */
    public static final ASN1ObjectID id_pkix =
	new ASN1ObjectID("1.3.6.1.5.5.7");

    /** id-kp, the extended key purposes: 1.3.6.1.5.5.7.3 */
    public static final ASN1ObjectID id_kp = new ASN1ObjectID(id_pkix, 3);

    /** id-ad, the access descriptors: 1.3.6.1.5.5.7.48 */
    public static final ASN1ObjectID id_ad = new ASN1ObjectID(id_pkix, 48);

    /** id-ad-ocsp: 1.3.6.1.5.5.7.48.1 */
    public static final ASN1ObjectID id_ad_ocsp = new ASN1ObjectID(id_ad, 1);

    /** id-ce, the standard certificate extensions: 2.5.29 */
    public static final ASN1ObjectID id_ce = new ASN1ObjectID("2.5.29");

    /** id-ce-subjectDirectoryAttributes: 2.5.29.9 */
    public static final ASN1ObjectID id_ce_subjectDirectoryAttributes =
	new ASN1ObjectID(id_ce, 9);

    /** id-ce-subjectKeyIdentifier: 2.5.29.14 */
    public static final ASN1ObjectID id_ce_subjectKeyIdentifier =
	new ASN1ObjectID(id_ce, 14);

    /** id-ce-keyUsage: 2.5.29.15 */
    public static final ASN1ObjectID id_ce_keyUsage =
	new ASN1ObjectID(id_ce, 15);

    /** id-ce-subjectAltName: 2.5.29.17 */
    public static final ASN1ObjectID id_ce_subjectAltName =
	new ASN1ObjectID(id_ce, 17);

    /** id-ce-basicConstraints: 2.5.29.19 */
    public static final ASN1ObjectID id_ce_basicConstraints =
	new ASN1ObjectID(id_ce, 19);

    /** id-ce-cRLNumber: 2.5.29.20 */
    public static final ASN1ObjectID id_ce_cRLNumber =
	new ASN1ObjectID(id_ce, 20);

    /** PKCS #9 extensionRequest attribute: 1.2.840.113549.1.9.14 */
    public static final ASN1ObjectID extensionRequest =
	new ASN1ObjectID("1.2.840.113549.1.9.14");
}
