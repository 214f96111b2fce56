package com.ixvetro.cert.LDAP;

import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.CertificateValidator;
import com.ixvetro.cert.ValidationException;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * <B>LDAP-based certificate validator.</B>
 * As part of the validation process,
 * the subject <I>directory entry</I> is looked up from the LDAP
 * directory, and the certificate is checked to see if it is
 * on the subject certificate list or the CA certificate list.
 * If it is not there,
 * it could be because it was published in a DIT that
 * differs from the one associated with the assigned directory context.
 *
 */

public class LDAPCertificateValidator implements CertificateValidator {

    /**
     * The directory context of the DIT to perform the validation against.
     */

    protected transient DirContext ctx;

    /**
     * Constructs an LDAP certificate validator. Before
     * the
     * {@link #validateCert(X509) validateCert()} method
     * can be used, the directory context must be assigned
     * by calling {@link #setDirContext(DirContext) setDirContext()}.
     */

    public LDAPCertificateValidator() {}

    /**
     * Constructs an LDAP certificate validator associated with
     * the specified LDAP directory context.
     *
     * @param ctx the directory context to do the lookups against
     *
     * @see javax.naming.directory.DirContext
     */

    public LDAPCertificateValidator(DirContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Gets the directory context being used to
     * carry out the validation.
     *
     * @return the directory context
     */

    public DirContext getDirContext() {
        return ctx;
    }

    /**
     * Sets the directory context to be used in carrying out
     * the validation.  Initially, if the directory context is not set,
     * the certificate will never be declared good.
     *
     * @param ctx the directory context to use
     *
     * @see javax.naming.directory.DirContext
     */

    public void setDirContext(DirContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Validates a certificate.
     *
     * @param cert the certificate to validate
     *
     * @see CertificateStatus
     * @see ValidationException
     */

    public CertificateStatus validateCert(X509 cert)
	throws ValidationException {

    // The entry looked up is the certificate's own subject name, so a certificate published under
    // a different entry is never matched by this overload.
    return validateCert(cert.getSubject(), cert);

    }

    /**
     * Validates a certificate purported to be subject of the
     * specified directory entry.
     *
     * @param subject the name representing the directory entry
     * @param cert the certificate to validate
     *
     * @see CertificateStatus
     * @see ValidationException
     */

    public CertificateStatus validateCert(X500Name subject, X509 cert)
	throws ValidationException {
	
	try {

	    // The status starts at code 2 and keeps it when the entry holds certificates but none of
	    // them equals this one.
	    CertificateStatus certStatus =
		new CertificateStatus(CertificateStatus.NOT_FOUND);

	    // With no context the method returns status 0 with a reason instead of throwing, and no
	    // directory lookup is made.
	    if (ctx == null) {
		certStatus.setStatusCode(CertificateStatus.UNKNOWN);
		certStatus.setReason("No directory context has been set");
		return certStatus;
	    }

	    Vector userCerts;
	    Vector caCerts;
	    Enumeration certEnum;

	    // Status code 1 is returned as soon as the certificate is found
	    userCerts = LDAPUtils.getUserCerts(subject, ctx);
	    if (userCerts != null) {
		certEnum = userCerts.elements();
		while (certEnum.hasMoreElements()) {
		    if (cert.equals(certEnum.nextElement())) {
			certStatus.setStatusCode(CertificateStatus.VALID);
			return certStatus;
		    }
		}
	    }

	    // The CA list is fetched only when the user list had no match, so a match in the user list
	    // stops the search early.
	    caCerts = LDAPUtils.getCACerts(subject, ctx);
	    if (caCerts != null) {
		certEnum = caCerts.elements();
		while (certEnum.hasMoreElements()) {
		    if (cert.equals(certEnum.nextElement())) {
			certStatus.setStatusCode(CertificateStatus.VALID);
			return certStatus;
		    }
		}
	    }

	    // Status 0 is set only when both lists are missing or empty; a non-empty list without this
	    // certificate leaves code 2.
	    if ((userCerts == null || userCerts.size() == 0) &&
		(caCerts == null || caCerts.size() == 0)) {
		certStatus.setStatusCode(CertificateStatus.UNKNOWN);
		certStatus.setReason("Subject directory entry not found, " +
				     "or does not contain any certificates");
	    }
		
	    return certStatus;

	}
	catch (Exception e) {
	    // Every failure is rethrown as a ValidationException that carries only the exception's
	    // text. This includes a NamingException, an IOException from parsing, or a null
	    // certificate or subject.
	    throw new ValidationException(e.toString());
	}
    }

}
