package com.ixvetro.cert.LDAP;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * <B>Generic LDAP Utilities.</B>
 * This class provide functionality for storing
 * or retrieving certificates to or from an LDAP directory, as well as for
 * creating a CA entry and for publishing and updating CRLs.
 *
 */

public class LDAPUtils {

    /**
     * Adds a certificate into the specified LDAP directory.
     * The certificate is published into the user certificate attribute
     * of its subject <I>directory entry</I>.
     *
     * @param cert the certificate to add
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void addUserCert(X509 cert,
				   DirContext ctx) 
	throws IOException, NamingException {
	// The entry name is taken from the certificate's subject, so the subject's distinguished name
	// must resolve under ctx.
	addUserCert(cert.getSubject(), cert, ctx);
    }

    /**
     * Adds a certificate into the specified LDAP directory.
     * The certificate is published into the user certificate attribute
     * of the specified user <I>directory entry</I>.
     *
     * @param subject the name representing the user's directory entry
     * @param cert the certificate to add
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void addUserCert(X500Name subject, X509 cert,
				   DirContext ctx) 
	throws IOException, NamingException {
	// Callers pass the plain attribute name; addCert appends the ";binary" option itself.
	addCert(subject, cert, "userCertificate", ctx);
    }

    /**
     * Adds a CA certificate into the specified LDAP directory.
     * In other words, the coordinates specified in the
     * subject of the certificate are part of the CA's
     * parent. The CA certificate is published into the
     * CA certificate attribute of the CA's <I>directory entry</I>.
     *
     * @param cert the certificate to add
     * @param ctx the directory context containing the CA's parent
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void addCACert(X509 cert,
				 DirContext ctx) 
	throws IOException, NamingException {
	addCACert(cert.getSubject(), cert, ctx);
    }

    /**
     * Adds a CA certificate into the specified LDAP directory.
     * In other words, the X.500 coordinates or <I>distinguished name</I>
     * specified in the
     * subject of the certificate are part of the specified coordinates,
     * parent or context. The CA certificate is published into the
     * CA certificate attribute of the CA's <I>directory entry</I>.
     *
     * @param subject the name representing the CA's directory's parent
     * @param cert the certificate to add
     * @param ctx the directory context containing the CA's parent
     *
     * @see javax.naming.directory.Attribute
     */

    public static void addCACert(X500Name subject, X509 cert,
				 DirContext ctx) 
	throws IOException, NamingException {
	// The name given here is the entry the value is written to, whatever the certificate's own
	// subject says.
	addCert(subject, cert, "cACertificate", ctx);
    }

    /**
     * Adds a certificate into the LDAP directory using the
     * specified attribute.
     * The certificate is published into the specified certificate attribute
     * of its subject <I>directory entry</I>.
     *
     * @param cert the certificate to add
     * @param attrID string identifying the attribute
     * @param ctx the directory context containing the user's entry
     */

    public static void addCert(X509 cert,
			       String attrID,
			       DirContext ctx)
	throws IOException, NamingException {
	addCert(cert.getSubject(), cert, attrID, ctx);
    }

    /**
     * Adds a certificate into the specified LDAP directory with
     * the specified <I>distinguished name</I> and attribute ID.
     *
     * @param subject the name representing the user's directory entry
     * @param cert the certificate to add
     * @param attrID string identifying the attribute
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void addCert(X500Name subject, X509 cert,
			       String attrID,
			       DirContext ctx) 
	throws IOException, NamingException {
	// The ";binary" option asks the directory to transfer the DER bytes unchanged rather than a
	// string form.
	ModificationItem[] mods = new ModificationItem[1];
	// ADD_ATTRIBUTE adds one more value and keeps the existing ones. Under LDAP modify rules,
	// adding a value that is already present fails with a NamingException. The entry must already
	// exist; nothing is created here.
	mods[0] = new ModificationItem
	    (DirContext.ADD_ATTRIBUTE,
	     new BasicAttribute(attrID + ";binary",
				Utils.toBytes(cert)));
	// The name is resolved relative to ctx, so it must be the entry's name as seen from that
	// context.
	ctx.modifyAttributes(subject.toString(), mods);
    }

    /**
     * Gets the user certs stored in the specified
     * LDAP directory for a given <I>distinguished name</I>.
     *
     * @param subject the name representing the user's directory entry
     * @param ctx the directory context containing the user's entry
     *
     * @return a vector of {@link X509} certificates
     * of the entry's user certs attribute,
     * or <CODE>null</CODE> if no attribute exists.
     * @see javax.naming.directory.Attribute
     */

    public static Vector getUserCerts(X500Name subject,
				      DirContext ctx)
	throws IOException, NamingException {
	return getCerts(subject, "userCertificate", ctx);
    }

    /**
     * Gets the CA certs stored in the specified
     * LDAP directory for a given <I>distinguished name</I>.
     *
     * @param subject the name representing the CA's directory entry
     * @param ctx the directory context containing the CA's entry
     *
     * @return a vector of {@link X509} certificates
     * of the entry's CA certs attribute,
     * or <CODE>null</CODE> if no attribute exists.
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static Vector getCACerts(X500Name subject,
				    DirContext ctx)
	throws IOException, NamingException {
	return getCerts(subject, "cACertificate", ctx);
    }

    /**
     * Gets the certs stored in the specified
     * LDAP directory for a given <I>distinguished name</I>,
     * and for the specified <I>attribute ID</I>.
     *
     * @param subject the name representing the entry
     * @param attrID string identifying the attribute
     * @param ctx the directory context
     *
     * @return a vector of {@link X509} certificates
     * of the entry's certs attribute,
     * or <CODE>null</CODE> if no attribute exists.
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static Vector getCerts(X500Name subject,
				  String attrID,
				  DirContext ctx)
	throws IOException, NamingException {

	// A present attribute with no values yields this empty vector, not null. Callers must check
	// for both.
	Vector certs = new Vector();
	String[] attrIDarr = new String[1];
	Attributes attrs;
	// Only this attribute is requested, so the server returns nothing else from the entry.
	attrIDarr[0] = attrID + ";binary";
	attrs = ctx.getAttributes(subject.toString(), attrIDarr);
	// The lookup id must match the requested one including ";binary". A missing attribute gives
	// null here, while a missing entry throws a NamingException from getAttributes.
	Attribute attr = attrs.get(attrID + ";binary");
	if (attr == null) {
	    return null;
	}
	Enumeration values = attr.getAll();
	while (values.hasMoreElements()) {
	    // This cast relies on the ";binary" option making the provider return byte arrays; a value
	    // of any other type raises ClassCastException.
	    byte[] b = (byte[]) values.nextElement();
	    // One value that fails to parse aborts the whole call with an IOException; no partial list
	    // is returned.
	    certs.addElement(new X509(new ByteArrayInputStream(b)));
	}

	return certs;

    }

    /**
     * Retrieves a CRL stored in the specified
     * LDAP directory for a given <I>distinguished name</I>.
     *
     * @param subject the name representing the entry
     * @param ctx the directory context
     *
     * @return the encoded {@link CRL} sitting in the entry's
     * CRL attribute.
     */

    public static CRL getCRL(X500Name subject,
			     DirContext ctx)
	throws IOException, NamingException {
	String[] attrIDarr = new String[1];
	Attributes attrs;
	// The same ";binary" rule as getCerts applies, so the CRL comes back as raw bytes.
	attrIDarr[0] = "certificateRevocationList;binary";
	attrs = ctx.getAttributes(subject.toString(), attrIDarr);
	Attribute attr = attrs.get("certificateRevocationList;binary");
	if (attr == null) {
	    return null;
	}
	// Only the first value is read; any further CRL values in the attribute are ignored.
	byte[] b = (byte[]) attr.get();
	if (b == null) {
	    return null;
	}
	// Null is returned both when the attribute is absent and when its first value is null; a parse
	// failure throws instead.
	return new CRL(new ByteArrayInputStream(b));
    }

    /**
     * Removes a certificate from the specified LDAP directory.
     * The certificate is removed from the user certificate attribute
     * of its subject <I>directory entry</I>;
     * any additonal attributes in the certificate are ignored.
     *
     * @param cert the certificate to remove
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeUserCert(X509 cert,
				      DirContext ctx) 
	throws IOException, NamingException {
	removeUserCert(cert.getSubject(), cert, ctx);
    }

    /**
     * Removes a certificate from the specified LDAP directory.
     * The certificate is removed from the user certificate attribute
     * of the specified user <I>directory entry</I>;
     * any additonal attributes in the certificate are ignored.
     *
     * @param subject the name representing the user's directory entry
     * @param cert the certificate to remove
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeUserCert(X500Name subject,
				      X509 cert,
				      DirContext ctx) 
	throws IOException, NamingException {
	// The certificate's encoding selects the single value to drop; other certificates in the
	// attribute stay.
	removeCert(subject, cert, "userCertificate", ctx);
    }

    /**
     * Removes a certificate from the specified LDAP directory.
     * The certificate is removed from the user certificate attribute
     * of the specified user <I>directory entry</I>;
     * any additonal attributes in the certificate are ignored.
     *
     * @param subject the name representing the user's directory entry
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeUserCert(X500Name subject,
				      DirContext ctx) 
	throws IOException, NamingException {
	// This overload takes no certificate and therefore clears every user certificate of the entry.
	removeCert(subject, "userCertificate", ctx);
    }

    /**
     * Removes a CA certificate from the specified LDAP directory.
     * The certificate is removed from the CA certificate attribute
     * of its subject's <I>directory entry</I>.
     *
     * @param cert the CA certificate to remove
     * @param ctx the directory context containing the CA's parent
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeCACert(X509 cert,
				    DirContext ctx) 
	throws IOException, NamingException {
	removeCACert(cert.getSubject(), cert, ctx);
    }

    /**
     * Removes a CA certificate from the specified LDAP directory.
     * The certificate is removed from the CA certificate attribute
     * of the specified coordinates, context or parent <I>directory entry</I>.
     *
     * @param subject the name representing the CA's parent
     * @param cert the CA certificate to remove
     * @param ctx the directory context containing the CA's parent
     *
     * @see javax.naming.directory.Attribute
     */

    public static void removeCACert(X500Name subject,
				    X509 cert,
				    DirContext ctx) 
	throws IOException, NamingException {
	removeCert(subject, cert, "cACertificate", ctx);
    }

    /**
     * Removes a CA certificate from the specified LDAP directory.
     * The certificate is removed from the CA certificate attribute
     * of the specified coordinates, context or parent <I>directory entry</I>.
     *
     * @param subject the name representing the CA's parent
     * @param ctx the directory context containing the CA's parent
     *
     * @see javax.naming.directory.Attribute
     */

    public static void removeCACert(X500Name subject,
				    DirContext ctx) 
	throws IOException, NamingException {
	removeCert(subject, "cACertificate", ctx);
    }


    /**
     * Removes a certificate from the specified LDAP directory.
     * The certificate is removed from its subject <I>directory entry</I>
     * in the specified attribute;
     * any additonal attributes in the certificate are ignored.
     *
     * @param cert the certificate to remove
     * @param attrID string identifying the attribute
     * @param ctx the directory context containing the subject's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeCert(X509 cert,
				  String attrID,
				  DirContext ctx)
	throws IOException, NamingException {
	removeCert(cert.getSubject(), cert, attrID, ctx);
    }

    /**
     * Removes a certificate from the specified LDAP directory
     * with
     * the specified <I>distinguished name</I> and attribute ID.
     * The certificate is removed from the attribute;
     * any additonal attributes in the certificate are ignored.
     *
     * @param subject the name representing the user's directory entry
     * @param cert the certificate to remove
     * @param attrID string identifying the attribute
     * @param ctx the directory context containing the user's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeCert(X500Name subject, X509 cert,
				  String attrID,
				  DirContext ctx) 
	throws IOException, NamingException {
	// REMOVE_ATTRIBUTE with a value deletes only the value whose encoded bytes match. Under LDAP
	// modify rules, naming a value that is not present fails with a NamingException.
	ModificationItem[] mods = new ModificationItem[1];
	mods[0] = new ModificationItem
	    (DirContext.REMOVE_ATTRIBUTE,
	     new BasicAttribute(attrID + ";binary",
				Utils.toBytes(cert)));
	ctx.modifyAttributes(subject.toString(), mods);
    }

    /**
     * Removes a certificate from the specified LDAP directory.
     * The certificate is removed its subject <I>directory</I>,
     * and from the specified attribute;
     *
     * @param subject the certificate's subject's name
     * @param attrID string identifying the attribute
     * @param ctx the directory context containing the subject's entry
     *
     * @see X509
     * @see javax.naming.directory.Attribute
     */

    public static void removeCert(X500Name subject,
				  String attrID,
				  DirContext ctx) 
	throws IOException, NamingException {
	// With no values, REMOVE_ATTRIBUTE deletes the whole attribute, dropping all certificates
	// stored in it.
	ModificationItem[] mods = new ModificationItem[1];
	mods[0] = new ModificationItem
	    (DirContext.REMOVE_ATTRIBUTE,
	     new BasicAttribute(attrID + ";binary"));
	ctx.modifyAttributes(subject.toString(), mods);
    }

    /**
     * Adds a CRL
     * into the specified LDAP directory.
     * The name of the subject entry will be obtained from the
     * CRL itself.
     *
     * @param crl the CRL to add
     * @param ctx the directory context containing the CA's entry
     *
     * @see CRL
     * @see javax.naming.directory.Attribute
     */

    public static void addCRL(CRL crl,
			      DirContext ctx)
	throws IOException, NamingException {
	// The entry name comes from the CRL's issuer field, so it must match the CA's entry name under
	// ctx.
	addCRL(crl.getIssuer(), crl, ctx);
    }

    /**
     * Adds a CRL
     * into the specified {@link DirContext}.
     *
     * @param subject the name representing the CA's directory entry
     * @param crl the CRL to add
     * @param ctx the directory context containing the CA's entry
     *
     * @see CRL
     * @see javax.naming.directory.Attribute
     */

    public static void addCRL(X500Name subject, CRL crl,
			      DirContext ctx)
	throws IOException, NamingException {
	// ADD_ATTRIBUTE stores this CRL next to any existing value. getCRL reads only the first value,
	// so use updateCRL to swap an existing CRL.
	ModificationItem[] mods = new ModificationItem[1];
	mods[0] = new ModificationItem
	    (DirContext.ADD_ATTRIBUTE,
	     new BasicAttribute("certificateRevocationList;binary",
				Utils.toBytes(crl)));
	ctx.modifyAttributes(subject.toString(), mods);
    }

    /**
     * Replaces the CRL
     * into the specified LDAP directory.
     * The name of the subject entry will be obtained from the
     * CRL itself.
     *
     * @param crl the CRL to update
     * @param ctx the directory context containing the CA's entry
     *
     * @see CRL
     * @see javax.naming.directory.Attribute
     */

    public static void updateCRL(CRL crl,
				 DirContext ctx) 
	throws IOException, NamingException {
	updateCRL(crl.getIssuer(), crl, ctx);
    }

    /**
     * <B>Replaces</B>
     * the CRL associated with the specified
     * <I>
     * directory entry
     * </I>
     * into the specified LDAP directory.
     *
     * @param subject the name representing the CA's directory entry
     * @param crl the CRL to update
     * @param ctx the directory context containing the CA's entry
     *
     * @see CRL
     * @see javax.naming.directory.Attribute
     */

    public static void updateCRL(X500Name subject,
				 CRL crl,
				 DirContext ctx) 
	throws IOException, NamingException {
	// REPLACE_ATTRIBUTE drops every existing value and stores only this CRL. Under JNDI it also
	// creates the attribute when absent.
	ModificationItem[] mods = new ModificationItem[1];
	mods[0] = new ModificationItem
	    (DirContext.REPLACE_ATTRIBUTE,
	     new BasicAttribute("certificateRevocationList;binary",
				Utils.toBytes(crl)));
	ctx.modifyAttributes(subject.toString(), mods);
    }

    /**
     * Creates a entry for a CA certificate in the LDAP directory.
     * The method creates an empty CRL with
     * the CA as its signer.
     *
     * @param cert the CA certificate
     * @param casig the CA's signing key to definitely create the CRL
     * @param ctx the directory context that represents the CA
     * parent's node.
     *
     * @see X509
     * @see PrivateKey
     * @see javax.naming.directory.Attribute
     * @see #createCA(X509, PrivateKey, CRL, DirContext)
     */

    public static void createCA(X509 cert, PrivateKey casig,
				DirContext ctx) 
	throws IOException, NamingException, SignatureException {
	createCA(cert.getSubject(), cert, casig, ctx);
    }

    /**
     * Creates a entry for a CA certificate in the LDAP directory.
     * The method creates an empty CRL with
     * the CA as its signer.
     *
     * @param subject the name of the CA's entry
     * @param cert the CA certificate
     * @param casig the CA's signing key to definitely create the CRL
     * @param ctx the directory context that represents the CA
     * parent's node.
     *
     * @see X509
     * @see PrivateKey
     * @see javax.naming.directory.Attribute
     * @see #createCA(X500Name, X509, PrivateKey, CRL, DirContext)
     */

    public static void createCA(X500Name subject, X509 cert,
				PrivateKey casig,
				DirContext ctx) 
	throws IOException, NamingException, SignatureException {
	// The default CRL is named after the certificate's subject even when a different entry name is
	// passed as subject.
	createCA(subject, cert, casig,  new CRL(cert.getSubject(), casig), ctx);
    }

    /**
     * Creates a entry for a CA certificate in the LDAP directory,
     * with an empty CRL associated with the CA, and
     * the CA certificate published in the <I>cA-certificate</I>
     * attribute.
     *
     * @param cert the CA certificate
     * @param casig the CA's signing key to definitely create the CRL
     * @param crl the initial issued CRL
     * @param ctx the directory context that will represent the CA
     * parent's node.
     *
     * @see X509
     * @see CRL
     * @see PrivateKey
     * @see javax.naming.directory.Attribute
     * @see #createCA(X500Name, X509, PrivateKey, DirContext)
     */

    public static void createCA(X509 cert, PrivateKey casig, CRL crl,
				DirContext ctx) 
	throws IOException, NamingException, SignatureException {
	createCA(cert.getSubject(), cert, casig, crl, ctx);
    }

    /**
     * Creates a entry for a CA certificate in the LDAP directory,
     * with an empty CRL associated with the CA, and
     * the CA certificate published in the <I>cA-certificate</I>
     * attribute.
     *
     * @param subject the name of the CA's entry
     * @param cert the CA certificate
     * @param casig the CA's signing key to definitely create the CRL
     * @param crl the initial issued CRL
     * @param ctx the directory context that will represent the CA
     * parent's node.
     *
     * @see X509
     * @see CRL
     * @see PrivateKey
     * @see javax.naming.directory.Attribute
     * @see #createCA(X500Name, X509, PrivateKey, DirContext)
     */

    public static void createCA(X500Name subject, X509 cert,
				PrivateKey casig, CRL crl,
				DirContext ctx) 
	throws IOException, NamingException, SignatureException {
	// Attribute ids in this set are matched case-insensitively.
	Attributes attrs = new BasicAttributes(true);
	// These object classes are given at creation, so the new entry carries the CA attributes set
	// below.
	Attribute attr = new BasicAttribute("objectClass");
	attr.add("top");
	attr.add("certificationAuthority");
	attrs.put(attr);
	attr = new BasicAttribute("cACertificate;binary",
				  Utils.toBytes(cert));
	attrs.put(attr);
	attr = new BasicAttribute("certificateRevocationList;binary",
				  Utils.toBytes(crl));
	attrs.put(attr);
 	// The authority revocation list is always a fresh CRL of the CA itself, signed with casig; the
 	// crl argument is not used here.
 	attr = new BasicAttribute("authorityRevocationList;binary",
 			  	  Utils.toBytes(new CRL(cert.getSubject(), casig)));
	attrs.put(attr);
	// createSubcontext creates a new entry; under JNDI it fails if the name is already bound. The
	// parent of the entry must already exist under ctx.
	ctx.createSubcontext(subject.toString(), attrs);
    }

}
