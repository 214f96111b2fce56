package com.ixvetro.cert;

import java.io.Serializable;
import java.util.Date;

/**
 * The status of a certificate, as a certificate database or a
 * directory reports it: a status code, an optional reason and,
 * for revoked certificates, the revocation date.
 */
public class CertificateStatus implements Serializable {

    /** The status of the certificate is unknown, for example because it is
     *  not in the database. */
    public static final int UNKNOWN = 0;

    /** The certificate is valid. */
    public static final int VALID = 1;

    /** The certificate is not among the published certificates of its
     *  subject. */
    public static final int NOT_FOUND = 2;

    /** The certificate has been revoked. */
    public static final int REVOKED = 3;

    /** The certificate has expired or is not valid yet. */
    public static final int EXPIRED = 4;

    /** The strings of the status codes, indexed by code. */
    private static final String[] statusCodeStrs = {
	"UNKNOWN",
	"VALID",
	"NOT_FOUND",
	"REVOKED",
	"EXPIRED"
    };

    private int statusCode = UNKNOWN;
    private String reason;
    private Date revocationDate;

    /**
     * Construct a status with code 0 (unknown).
     */
    public CertificateStatus() {
    }

    /**
     * Construct a status with the given code.
     *
     * @param code The status code
     */
    public CertificateStatus(int code) {
	statusCode = code;
    }

    /**
     * Construct a status with the given code and reason.
     *
     * @param code The status code
     * @param reason The reason of the status
     */
    public CertificateStatus(int code, String reason) {
	statusCode = code;
	this.reason = reason;
    }

    /**
     * Return the status code.
     */
    public int getStatusCode() {
	return statusCode;
    }

    /**
     * Set the status code.
     *
     * @param code The status code
     */
    public void setStatusCode(int code) {
	statusCode = code;
    }

    /**
     * Set the status code from its string, as returned by
     * {@link #getStatusCodeString()}. An unknown or null string gives
     * code 0 (unknown).
     *
     * @param s The string of the status code
     */
    public void setStatusCode(String s) {
	statusCode = UNKNOWN;
	if (s == null)
	    return;
	for (int i = 0; i < statusCodeStrs.length; i++) {
	    if (statusCodeStrs[i].equals(s.trim())) {
		statusCode = i;
		return;
	    }
	}
    }

    /**
     * Return the string of the status code: UNKNOWN (0), VALID (1),
     * NOT_FOUND (2), REVOKED (3) or EXPIRED (4). Any other code gives
     * UNKNOWN.
     */
    public String getStatusCodeString() {
	if (statusCode >= 0 && statusCode < statusCodeStrs.length)
	    return statusCodeStrs[statusCode];
	return statusCodeStrs[UNKNOWN];
    }

    /**
     * Return the reason of the status, or null.
     */
    public String getReason() {
	return reason;
    }

    /**
     * Set the reason of the status.
     *
     * @param reason The reason, or null
     */
    public void setReason(String reason) {
	this.reason = reason;
    }

    /**
     * Return the revocation date, or null.
     */
    public Date getRevocationDate() {
	return revocationDate;
    }

    /**
     * Set the revocation date.
     *
     * @param d The revocation date, or null
     */
    public void setRevocationDate(Date d) {
	revocationDate = d;
    }

    /**
     * Return a printable form of the status.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("{ statusCode = ");
	sb.append(getStatusCodeString());
	if (reason != null)
	    sb.append(", reason = ").append(reason);
	if (revocationDate != null)
	    sb.append(", revocationDate = ").append(revocationDate);
	sb.append(" }");
	return sb.toString();
    }
}
