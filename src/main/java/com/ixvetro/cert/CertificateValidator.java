package com.ixvetro.cert;

/**
 * Finds out the status of certificates, for example from a
 * certificate database or a directory.
 */
public interface CertificateValidator {

    /**
     * Returns the status of a certificate.
     *
     * @param cert The certificate to validate
     *
     * @return The status of the certificate
     *
     * @exception ValidationException if the status could not be established
     */
    public CertificateStatus validateCert(X509 cert) throws ValidationException;
}
