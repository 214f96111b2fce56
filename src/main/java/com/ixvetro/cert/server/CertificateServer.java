package com.ixvetro.cert.server;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateRequest;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.SPKAC;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.X509Attributes;
import com.ixvetro.cert.X509ExtensionSet;
import com.ixvetro.cert.database.CertReqDBEntry;
import com.ixvetro.cert.database.CertReqDatabase;
import com.ixvetro.cert.database.CertificateDatabase;
import com.ixvetro.cert.database.CertificateDatabaseEntry;
import com.ixvetro.cert.database.DatabaseException;
import com.ixvetro.cert.database.JDBCCertReqDatabase;
import com.ixvetro.cert.database.JDBCCertificateDatabase;
import com.ixvetro.cert.database.PrivateKeyDatabase;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.FileInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;


/**
 * This class implements a public key Certificate Authority (CA). A CertificateServer object
 *  can be used 
 * for various purposes such as providing an interface in JSP and servlets 
 * to a database of certification requests and certificates, causing the
 * issuance of Certificates, CRLs and performing administrative functions.<BR>
 * 
 */
public class CertificateServer implements Serializable {


    /********************************** FIELDS ***********************************/

    /**
     * The CA certificate
     */
    private X509 caCert;

    /**
     * The private key of the CA
     */
    private transient PrivateKey privateKey;

    /**
     * The certificates database
     */
    private CertificateDatabase certDB;

    /**
     * The certification requests database
     */
    private CertReqDatabase certReqDB;

    /**
     * When true, issued serial numbers get the current date bytes appended (see addTimestamp).
     */
    private boolean timestampSerialNo = false;

    /******************************** CONSTRUCTORS ******************************/

    /**
     * Empty constructor.
     */
    public CertificateServer() {
        // Leaves everything null; databases, the CA certificate and the key must be set before
        // use.
        ;
    }

    /**
     * Constructor to be used with JDBC databases. The CA certificate and the
     * private key are not set by this constructor.
     *
     * @param propertiesFile The name of the properties file to be used. This
     *  file contains the configuration parameters used to set up and open
     *  a connection to the Databases. It contains the following fields:
     *  - driverClass: the JDBC driver class to be loaded.
     *  - dbUsername: Database username (login name). 
     *  - dbURL: Database URL.
     *  - certificateTable: certificates table.
     *  - requestTable: certification requests table.
     *  - longVarCharName: optional string to use as the field data type for
     *    the public keys in the certification requests database.
     *  - longVarBinaryName: optional string to use as the field data type for
     *    the certificates in the certificates database.
     *  - dbLocks: when set to "oracle" (case insensitive), Oracle locks are
     *    used; any other value, or absence of this field, disables them.
     *  - Null: optional argument which, when set to "true", disables
     *    explicit NULL values.
     * @param password The password (database key) to access the Database.
     */
    public CertificateServer(String propertiesFile, String password)
        throws DatabaseException {

        try {
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                prop.load(in);
            }

            // Loads the JDBC driver class so DriverManager can find a driver for dbURL.
            Class.forName(prop.getProperty("driverClass"));

            String dbUsername = prop.getProperty("dbUsername");
            String dbURL = prop.getProperty("dbURL");
            String certificateDBName = prop.getProperty("certificateTable");
            String requestDBName = prop.getProperty("requestTable");
            String Null = prop.getProperty("Null");
            String longVarCharName = prop.getProperty("longVarCharName");
            String longVarBinaryName = prop.getProperty("longVarBinaryName");
            String dbLocks = prop.getProperty("dbLocks");

            // One connection is shared by both databases, and closing it affects both.
            Connection con =
                DriverManager.getConnection(dbURL, dbUsername, password);

            JDBCCertificateDatabase cdb = 
                new JDBCCertificateDatabase(con, certificateDBName);
            // Lock use is decided by the same dbLocks value for both databases; only "oracle", in
            // any case, turns it on.
            if ((dbLocks != null) && dbLocks.equalsIgnoreCase("oracle")) 
                cdb.setUseOracleLocks(true);
            else
                cdb.setUseOracleLocks(false);
            // The Null property is inverted: "true" turns explicit NULL values off, and any other
            // value or absence keeps them on.
            if ((Null != null) && Null.equalsIgnoreCase("true"))
                cdb.setExplicitNull(false);
            else
                cdb.setExplicitNull(true); 
            // The certificate column type is changed only when longVarBinaryName is given;
            // otherwise the database's own default stands.
            if (longVarBinaryName != null)
                cdb.setCertTypeName(longVarBinaryName); 

            JDBCCertReqDatabase crdb =
                new JDBCCertReqDatabase(con, requestDBName);
            if ((dbLocks != null) && dbLocks.equalsIgnoreCase("oracle")) 
                crdb.setUseOracleLocks(true);
            else
                crdb.setUseOracleLocks(false); 
            if ((Null != null) && Null.equalsIgnoreCase("true"))
                crdb.setExplicitNull(false);
            else
                crdb.setExplicitNull(true); 
            // The public key column type is changed only when longVarCharName is given.
            if (longVarCharName != null)
                crdb.setPubKeyTypeName(longVarCharName); 

            // The fields are assigned only after both databases are configured, so a failure
            // leaves them unset.
            certDB = cdb;
            certReqDB = crdb;

        } catch (Exception e) {
            // Any failure, including a missing properties file, a missing driver or a refused
            // connection, becomes a DatabaseException carrying the original exception's text.
            throw new DatabaseException(e.toString());
        }

    }


    /**
     * General constructor. The caCertificate and the private key
     * have not been set. Also, the databases have not been created.
     *
     * @param certDB The certificates database
     * @param certReqDB The certification requests database
     */
    public CertificateServer(CertificateDatabase certDB,
                             CertReqDatabase certReqDB) {
        // Neither the CA certificate nor the private key is set, so issuing and CRL methods need
        // setCACert and setPrivateKey first.
        this.certDB = certDB;
        this.certReqDB = certReqDB;
    }


    /**
     * General constructor. The private key of the CA certificate is read
     * from the given private key database.
     *
     * @param caCertificate The CA certificate
     * @param privKeyDB The database storing the private keys
     * @param certDB The certificates database
     * @param certReqDB The certification requests database
     * @throws DatabaseException if no private key was found for the
     * CA certificate in the database
     */
    public CertificateServer(X509 caCertificate, 
                             PrivateKeyDatabase privKeyDB,
                             CertificateDatabase certDB,
                             CertReqDatabase certReqDB)
        throws DatabaseException {

        // The delegated constructor stores the key first; a null key from the database is then
        // rejected.
        this(caCertificate, privKeyDB.getKey(caCertificate), certDB, certReqDB);
        if (privateKey == null) throw 
                                new DatabaseException("Key not found in the database");
    }


    /**
     * General constructor.
     *
     * @param caCertificate The CA certificate
     * @param privateKey The private key of the CA
     * @param certDB The certificates database
     * @param certReqDB The certification requests database
     */
    public CertificateServer(X509 caCertificate, 
                             PrivateKey privateKey, 
                             CertificateDatabase certDB,
                             CertReqDatabase certReqDB) {

        this.caCert = caCertificate;
        this.privateKey = privateKey;
        this.certDB = certDB;
        this.certReqDB = certReqDB;
    }




    /******************************* DATABASES METHODS ******************************/

    /**
     * Creates the databases. If the CA certificate is self-signed, it is
     * added to the certificates database and the next serial number is
     * set to the one following its serial number.
     */
    public void createDatabases()
        throws DatabaseException {

        // Both tables are created before the CA entry is added, since the add needs the
        // certificates table.
        certDB.createDatabase();
        certReqDB.createDatabase();

        // Only a self-signed CA certificate is added, so a CA certificate issued by another
        // authority is never stored in this database.
        if (caCert != null)
            if (caCert.getSubject().equals(caCert.getIssuer())) {
                certDB.addEntry(caCert);
                // The next serial follows the CA's own serial: a CA serial of 1 sets the next
                // issued serial to 2.
                certDB.setNextSerialNo(caCert.getSubject(),
                                       caCert.getSerialNo().add(BigInteger.ONE));
            }
    }




    /******************************* CA CERTIFICATE METHODS ******************************/ 

    /**
     * Creates a self-signed CA certificate with the default CA extensions, and adds it to the
     * certificates database.
     *
     * @param issuer The subject of the CA certificate
     * @param keyPair The issuer key pair
     * @param validity The validity period of the certificate
     *
     * @return The CA certificate
     */
    public X509 createCACert(X500Name issuer, KeyPair keyPair, int validity)
        throws SignatureException, DatabaseException {

        // An empty set is passed, not null, so the default basic constraints and key usage
        // extensions are added.
        return createCACert(issuer, keyPair, new X509ExtensionSet(), validity);

    }


    /**
     * Creates a self-signed CA certificate with attributes, and adds it to the certificates
     * database.
     *
     * @param issuer The subject of the CA certificate
     * @param keyPair The issuer key pair
     * @param validity The validity period of the certificate
     * @param atts The list of attributes to be tagged onto the certificate
     *
     * @return The CA certificate
     */
    public X509 createCACert(X500Name issuer, KeyPair keyPair, int validity, X509Attributes atts)
        throws SignatureException, DatabaseException {

        // A null atts gives a null extension set, which skips the default basic constraints and
        // key usage extensions, unlike the three-argument overload.
        return createCACert(issuer, keyPair, 
                            atts != null ? X509Attributes.toExtensionSet(atts) : null, validity);
    }


    /**
     * Creates a self-signed CA certificate with extensions, and adds it to the certificates
     * database. If a set of extensions is given, the basic constraints and key usage
     * extensions are added to it when missing.
     *
     * @param issuer The subject of the CA certificate
     * @param keyPair The issuer key pair
     * @param validity The validity period of the certificate
     * @param extensions The list of extensions to be tagged onto the certificate
     *
     * @return The CA certificate
     */
    public X509 createCACert(X500Name issuer, KeyPair keyPair, X509ExtensionSet extensions,
                             int validity)
        throws SignatureException, DatabaseException {

        // The caller's set is changed in place: the defaults are added only when the caller's set
        // lacks them. A null set leaves the certificate with no extensions.
        if (extensions != null)  {
            if (!extensions.hasExtension(PKIX.id_ce_basicConstraints))
                extensions.addExtension(new BasicConstraintsExtension(true, true));

            // key usage bits 5 and 6: certificate signing and CRL signing
            if (!extensions.hasExtension(PKIX.id_ce_keyUsage))
                extensions.addExtension(new KeyUsageExtension(
                                                              new int[] {5, 6}, true));
        }	

        // The new certificate replaces caCert before it is signed and stored.
        this.caCert = new X509();
        // Self-signed: holder and issuer are the same name, and the key pair's private key signs
        // its own public key.
        caCert.setHolder(issuer);
        caCert.setPublicKey(keyPair.getPublic());
        caCert.setIssuer(issuer);
        caCert.setIssuerPrivateKey(keyPair.getPrivate());
        // The serial is taken from the database's next number for this issuer, so the issuer name
        // must match the one later used as caCert's subject.
        if (timestampSerialNo)
            caCert.setSerialNo(addTimestamp(certDB.getNextSerialNo(issuer)));
        else 
            caCert.setSerialNo(certDB.getNextSerialNo(issuer));
        caCert.setValidity(validity);
        if (extensions != null && extensions.size() > 0)
            caCert.setExtensions(extensions);

        caCert.sign();
        certDB.addEntry(caCert);
        return caCert;
    }


    /**
     * Sets the CA certificate.
     *
     * @param caCertificate The CA certificate
     */
    public void setCACert(X509 caCertificate) {
        this.caCert = caCertificate;
    }

    /**
     * Returns the CA certificate.
     *
     * @return The CA certificate
     */
    public X509 getCACert() {
        return caCert;
    }




    /*********************************** KEY METHODS ********************************/

    /**
     * Sets the private key.
     *
     * @param privKeyDB The database storing the private keys
     * @throws DatabaseException if no private key was found for the
     * CA certificate in the database
     */
    public void setPrivateKey(PrivateKeyDatabase privKeyDB)
        throws DatabaseException {

        // caCert must be set first, since it is the lookup key into the private key database. A
        // null result is stored before the exception is thrown.
        setPrivateKey(privKeyDB.getKey(caCert));
        if (privateKey == null) throw 
                                new DatabaseException("Key not found in the database");
    }

    /**
     * Sets the private key.
     *
     * @param privateKey The private key
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }




    /******************************* CERTIFICATES DATABASE METHODS ******************************/

    /**
     * Sets the certificates database.
     *
     * @param certDB The certificates database
     */
    public void setCertDB(CertificateDatabase certDB) {
        this.certDB = certDB;
    }


    /**
     * Returns the certificates database.
     *
     * @return The certificateDB.
     */
    public CertificateDatabase getCertDB() {
        return certDB;
    }


    /**
     * Sets the certification requests database.
     *
     * @param certReqDB The certification requests database
     */
    public void setCertReqDB(CertReqDatabase certReqDB) {
        this.certReqDB = certReqDB;
    }


    /**
     * Returns the certification requests database.
     *
     * @return The certification requests database
     */
    public CertReqDatabase getCertReqDB() {
        return certReqDB;
    }




    /**************************** CERTIFICATION REQUESTS DATABASE METHODS ******************************/

    /**
     * Submits a certification request.
     *
     * @param request The certification request
     *
     * @return The entry ID
     */
    public String submitRequest(CertificateRequest request)
        throws DatabaseException {

        // The database assigns and returns the entry ID used by all later request calls.
        return certReqDB.addEntry(request);
    }


    /**
     * Submits a certification request.
     *
     * @param subject The subject of the request
     * @param spki The Netscape SPKAC
     *
     * @return The entry ID
     */
    public String submitRequest(X500Name subject, SPKAC spki)
        throws DatabaseException {

        return certReqDB.addEntry(subject, spki);
    }


    /**
     * Submits a certification request.
     *
     * @param subject The subject of the request
     * @param key The public key of the request
     *
     * @return The entry ID
     */
    public String submitRequest(X500Name subject, PublicKey key)
        throws DatabaseException {

        return certReqDB.addEntry(new CertReqDBEntry(subject, key));
    }


    /**
     * Submits a certification request.
     *
     * @param request The certification request
     *
     * @return The entry ID
     */
    public String submitRequest(CertReqDBEntry request)
        throws DatabaseException {

        return certReqDB.addEntry(request);
    }


    /**
     * Returns a certification request entry.
     *
     * @param id The request entry ID
     *
     * @return The certification request entry
     */
    public CertReqDBEntry getRequest(String id)
        throws DatabaseException {

        return certReqDB.getEntry(id);
    }


    /**
     * Returns all the certification request entries.
     *
     * @return The Enumeration of the certification requests
     */
    public Enumeration getRequests()
        throws DatabaseException {

        return certReqDB.getEntries();
    }


    /**
     * Returns the certification request entry with the given subject
     *
     * @param subject The subject of the request
     *
     * @return The certification request
     */
    public CertReqDBEntry getRequest(X500Name subject) throws DatabaseException {

        return certReqDB.getEntry(subject);
    }

    /**
     * Returns the certification requests with the given subject
     *
     * @param subject The subject to be matched
     *
     * @return The certification requests enumeration
     */
    public Enumeration getSubjectRequests(X500Name subject) throws DatabaseException {

        return certReqDB.getSubjectEntries(subject);
    }

    /**
     * Returns the certification requests containing the given
     * string in their subject
     *
     * @param subject The subject string to be matched
     * @param caseSensitiveFlag A boolean indicating whether the search is
     *  case sensitive
     *
     * @return The certification requests enumeration
     */
    public Enumeration getRequestsContaining(String subject, boolean caseSensitiveFlag) throws DatabaseException {

        return certReqDB.getEntriesContaining(subject, !caseSensitiveFlag);
    }

    /**
     * Returns the certification requests containing the given
     * string in their subject
     *
     * @param subject The subject string to be matched
     *
     * @return The certification requests enumeration
     */
    public Enumeration getRequestsContaining(String subject) throws DatabaseException {

        return getRequestsContaining(subject, false);
    }

    /**
     * Returns the certification requests with the given status
     * containing the given string in their subject
     *
     * @param status The status of the requests to be returned
     * @param subject The subject string to be matched
     * @param caseSensitiveFlag A boolean indicating whether the search is
     *  case sensitive
     *
     * @return The certification requests enumeration
     */
    public Enumeration getRequestsContaining(int status, String subject, boolean caseSensitiveFlag) throws DatabaseException {

        return certReqDB.getEntriesContaining(status, subject, !caseSensitiveFlag);
    }

    /**
     * Returns the certification requests with the given status
     * containing the given string in their subject
     *
     * @param status The status of the requests to be returned
     * @param subject The subject string to be matched
     *
     * @return The certification requests enumeration
     */
    public Enumeration getRequestsContaining(int status, String subject) throws DatabaseException {

        return getRequestsContaining(status, subject, false);
    }


    /**
     * Returns the certification requests with the given status.
     *
     * @param status The status of the requests to be returned
     *
     * @return The certification requests enumeration
     */
    public Enumeration getRequestsWithStatus(int status)
        throws DatabaseException {

        return certReqDB.getEntriesWithStatus(status);
    }


    /**
     * Returns the pending certification requests (status code 1).
     *
     * @return The certification requests enumeration
     */
    public Enumeration getPendingRequests()  throws DatabaseException {

        return getRequestsWithStatus(CertReqDBEntry.PENDING);
    }


    /**
     * Returns the pending certification requests (status code 1) containing
     * the given string in their subject
     *
     * @param subject The subject string to be matched
     * @param caseSensitiveFlag A boolean indicating whether the search is
     *  case sensitive
     *
     * @return The certification requests enumeration
     */
    public Enumeration getPendingRequestsContaining(String subject, boolean caseSensitiveFlag)
        throws DatabaseException {

        // Status 1 marks pending requests, the same code used by getPendingRequests.
        return certReqDB.getEntriesContaining(CertReqDBEntry.PENDING, subject, !caseSensitiveFlag);
    }

    /**
     * Returns the pending certification requests containing
     * the given string in their subject
     *
     * @param subject The subject string to be matched
     *
     * @return The certification requests enumeration
     */
    public Enumeration getPendingRequestsContaining(String subject)
        throws DatabaseException {

        return getPendingRequestsContaining(subject, false);
    }


    /**
     * Sets the status code of a certification request.
     *
     * @param id The request ID
     * @param statusCode The status code
     */
    public void setStatusCode(String id, int statusCode)
        throws DatabaseException {

        certReqDB.setStatusCode(id, statusCode);
    }


    /**
     * Sets the comment of a certification request.
     *
     * @param id The request ID
     * @param comment The comment
     */
    public void setComment(String id, String comment)
        throws DatabaseException {

        certReqDB.setComment(id, comment);

    }

    /**
     * Approves a certification request by setting its status code to 3.
     *
     * @param id The ID of the certification request to approve
     */
    public void approveRequest(String id)
        throws DatabaseException {

        // Status 3 marks a request as approved; issueCertificates picks up only requests in this
        // state.
        setStatusCode(id, CertReqDBEntry.APPROVED);
    }


    /**
     * Removes a certification request.
     *
     * @param id The ID of the certification request to remove
     */
    public void removeRequest(String id)
        throws DatabaseException {

        certReqDB.removeEntry(id);
    }


    /**
     * Removes all the certification requests with a given status.
     *
     * @param status The status of the requests to be removed
     */
    public void removeRequestsWithStatus(int status)
        throws DatabaseException {

        certReqDB.removeEntriesWithStatus(status);
    }




    /**************************************** CERTIFICATES DATABASE METHODS ******************************/ 

    /**
     * Issues a certificate corresponding to a certification request in the database.
     * Sets the subject and the public key, signs the certificate with the CA
     * private key, adds it to the certificates database and updates the status
     * of the request in the request database.
     *
     * @param reqID The request ID
     * @param validity The validity period of the certificate
     *
     * @return  The new certificate
     */
    public X509 issueCertificate(String reqID, int validity)
        throws SignatureException, DatabaseException {
        return issueCertificate(reqID, null, validity);
    }


    /**
     * Issues a certificate corresponding to a certification request in the database.
     * Sets the subject, the public key and the attributes, if provided, signs the
     * certificate with the CA private key, adds it to the certificates database and
     * updates the status of the request in the request database.
     *
     * @param reqID The request ID
     * @param validity The validity period of the certificate
     * @param atts The list of attributes to be tagged onto the certificate.
     *
     * @return  The new certificate
     */
    public X509 issueCertificate(String reqID, int validity, X509Attributes atts)
        throws SignatureException, DatabaseException {

        return issueCertificate(reqID, atts != null ? 
                                X509Attributes.toExtensionSet(atts) : null, validity);
    }


    /**
     * Issues a certificate corresponding to a certification request in the database.
     * Sets the subject, the public key and the extensions, if provided, signs the
     * certificate with the CA private key, adds it to the certificates database and
     * sets the status of the request to 5 (certified) in the request database.
     *
     * @param reqID The request ID
     * @param validity The validity period of the certificate
     * @param extensions The list of extensions to be tagged onto the certificate.
     *
     * @return  The new certificate
     * @throws DatabaseException if the request is not found or has already
     * been certified
     */
    public X509 issueCertificate(String reqID,X509ExtensionSet extensions, int validity)
        throws SignatureException, DatabaseException {

        CertReqDBEntry req = getRequest(reqID);
        if (req == null)
            throw new DatabaseException("Request with ID " + reqID +
                                        " not found");

        // Status 5 means the request was already certified; issuing it twice is refused. Other
        // statuses, including pending, are not checked here.
        if (req.getStatusCode() == CertReqDBEntry.CERTIFIED)
            throw new DatabaseException("The request has already been certified");

        X509 cert = new X509();
        cert.setHolder(req.getSubject());
        cert.setPublicKey(req.getPublicKey());
        // caCert must be set before issuing, and privateKey is handed to the certificate as it
        // stands. The key is transient, so after deserialization it must be set again with
        // setPrivateKey.
        cert.setIssuer(caCert.getSubject());
        cert.setIssuerPrivateKey(privateKey);
        // The serial number comes from the database's next number for the CA subject, widened with
        // the date bytes when timestamping is on.
        if (timestampSerialNo)
            cert.setSerialNo(addTimestamp(certDB.getNextSerialNo(caCert.getSubject())));
        else 
            cert.setSerialNo(certDB.getNextSerialNo(caCert.getSubject()));
        cert.setValidity(validity);
        // An empty or null set leaves the certificate without an extensions field.
        if (extensions != null && extensions.size() > 0)
            cert.setExtensions(extensions);

        cert.sign();
        certDB.addEntry(cert);
        // The request is marked certified only after the certificate is signed and stored, so a
        // failure in signing or storing leaves the request eligible to be issued again.
        setStatusCode(reqID, CertReqDBEntry.CERTIFIED);
        return cert;
    }


    /**
     * Issues certificates for all the requests that have been approved.
     *
     * @param validity The validity period of the certificates
     */
    public void issueCertificates(int validity)
        throws SignatureException, DatabaseException {

        issueCertificates(null, validity);
    }


    /**
     * Issues certificates for all the requests that have been approved.
     *
     * @param validity The validity period of the certificates
     * @param atts The list of attributes to be tagged onto the certificates.
     */
    public void issueCertificates(int validity,X509Attributes atts)
        throws SignatureException, DatabaseException {

        issueCertificates(atts != null ? 
                          X509Attributes.toExtensionSet(atts) : null, validity);
    }


    /**
     * Issues certificates for all the requests that have been approved
     * (status code 3).
     *
     * @param validity The validity period of the certificates
     * @param extensions The list of extensions to be tagged onto the certificates.
     */
    public void issueCertificates(X509ExtensionSet extensions, int validity)
        throws SignatureException, DatabaseException {

        // Every approved request (status 3) is issued with the same extension set. An exception
        // stops the loop, and certificates issued before it stay issued.
        Enumeration e = getRequestsWithStatus(CertReqDBEntry.APPROVED);
        while (e.hasMoreElements()) {
            CertReqDBEntry entry = (CertReqDBEntry)e.nextElement();
            // issueCertificate sets each request to status 5, so a later run skips requests
            // already processed.
            issueCertificate(entry.getID(), extensions, validity);			
        }
    }


    /**
     * Returns a certificate entry having a given serial number.
     *
     * @param serialNo The serial number
     * @return  A certificate from the certificate database having the given serial number.
     */
    public CertificateDatabaseEntry getCertEntry(BigInteger serialNo)
        throws DatabaseException {

        // The lookup uses the CA subject as issuer, so only certificates issued by this CA are
        // found.
        return certDB.getEntry(caCert.getSubject(), serialNo);
    }


    /**
     * Returns the entry stored in the certificates database
     * for a given certificate.
     *
     * @param cert The certificate
     * @return  The certificates database entry of the given certificate.
     */
    public CertificateDatabaseEntry getCertEntry(X509 cert)
        throws DatabaseException {

        return certDB.getEntry(cert);
    }


    /**
     * Returns the certificate entry corresponding to a given subject.
     *
     * @param subject The subject of the certificate
     * @return  The certificate entry having the given subject.
     */
    public CertificateDatabaseEntry getCertEntry(X500Name subject) throws DatabaseException {

        return certDB.getEntry(subject);
    }


    /**
     * Returns the certificate entries in the certificates database.
     *
     * @return The certificates database cursor
     */
    public Enumeration getCertEntries() throws DatabaseException {

        return certDB.getEntries();
    }


    /**
     * Returns the certificate entries in the certificates database with
     * a given subject.
     *
     * @param subject The subject to be matched
     *
     * @return The certificates database cursor
     */
    public Enumeration getSubjectCertEntries(X500Name subject) throws DatabaseException {

        return certDB.getSubjectEntries(subject);
    }


    /**
     * Returns the certificate entries in the certificates database with
     * a subject containing the given string.
     *
     * @param subject The subject string to be matched
     * @param caseSensitiveFlag A boolean indicating whether the search is
     *  case sensitive
     *
     * @return The certificates database cursor
     */
    public Enumeration getCertEntriesContaining(String subject, boolean caseSensitiveFlag) 
        throws DatabaseException {

        return certDB.getEntriesContaining(subject, !caseSensitiveFlag);
    }


    /**
     * Returns the certificate entries in the certificates database with
     * a subject containing the given string.
     *
     * @param subject The subject string to be matched
     *
     * @return The certificates database cursor
     */
    public Enumeration getCertEntriesContaining(String subject) 
        throws DatabaseException {

        return certDB.getEntriesContaining(subject);
    }


    /**
     * Creates and signs the certificate revocation list (CRL).
     *
     * @param validity The validity period of the CRL
     *
     * @return The CRL
     */
    public CRL issueCRL(int validity)
        throws SignatureException, DatabaseException {
        
        // The CRL is built from this CA's entries and signed with privateKey, which must be set;
        // its dates are set before signing.
        CRL crl = certDB.getCRL(caCert.getSubject());
        crl.setPrivateKey(privateKey);
        crl.setDates(validity);
        crl.sign();
        return crl;
    }


    /**
     * Removes a certificate.
     *
     * @param serialNo The serial number of the entry
     */
    public void removeCert(BigInteger serialNo) throws DatabaseException {

        // Entries are addressed by the CA subject and serial number, so a serial from another
        // issuer is not matched.
        certDB.removeEntry(caCert.getSubject(), serialNo);
    }


    /**
     * Removes a certificate.
     *
     * @param cert The certificate to remove
     */
    public void removeCert(X509 cert) throws DatabaseException {

        certDB.removeEntry(cert);
    }


    /**
     * Sets the status of a certificate.
     *
     * @param serialNo The serial number of the entry
     * @param status The certificate status to be set
     */
    public void setStatus(BigInteger serialNo, CertificateStatus status) throws DatabaseException {

        // The status is set on the entry under the CA subject and the given serial.
        certDB.setStatus(caCert.getSubject(), serialNo, status);
    }


    /**
     * Sets the status of a certificate.
     *
     * @param cert The certificate whose status is set
     * @param status The certificate status to be set
     */
    public void setStatus(X509 cert, CertificateStatus status) throws DatabaseException {

        certDB.setStatus(cert, status);
    }


    /**
     * Revokes a certificate.
     *
     * @param serialNo The serial number of the certificate to be revoked
     * @param d The revocation date
     */
    public void revokeCert(BigInteger serialNo, Date d)
        throws DatabaseException {
    
        // Revocation is recorded under the CA subject and the given serial.
        certDB.revokeCert(caCert.getSubject(), serialNo, d);

    }


    /**
     * Revokes a certificate as of the current date.
     *
     * @param serialNo The serial number of the certificate to be revoked
     */
    public void revokeCert(BigInteger serialNo)
        throws DatabaseException {
    
        revokeCert(serialNo, new Date());
    }


    /**
     * Revokes a certificate.
     *
     * @param cert The certificate to be revoked
     * @param d The revocation date
     */
    public void revokeCert(X509 cert, Date d)
        throws DatabaseException {

        certDB.revokeCert(cert, d);
    }


    /**
     * Revokes a certificate as of the current date.
     *
     * @param cert The certificate to be revoked
     */
    public void revokeCert(X509 cert)
        throws DatabaseException {

        revokeCert(cert, new Date());
    }


    /**
     * Sets whether the bytes of the formatted current date are appended
     * to the right of the sequential serial number of issued certificates.
     *
     * @param b Flag that's set if timestamp is to be used
     */
    public void setTimestampSerialNo(boolean b) {
        timestampSerialNo = b;
    }


    // Shifts the serial number left and appends the formatted current date bytes.
    private static BigInteger addTimestamp(BigInteger serialNo) {
        // Only the certificate gets the widened number; nothing in this method changes the counter
        // kept by the certificates database.
        byte[] dateBytes = Utils.formatDate(new Date(), true).getBytes();
        // Shifts the sequence number left by eight bits per date byte and adds those bytes as an
        // unsigned integer. For a 14-byte date string, serial 5 becomes 5 * 2^112 plus the date
        // bytes, so the number grows with the length of the date string. The bytes come from
        // getBytes, which uses the platform default charset.
        return serialNo.shiftLeft(8*dateBytes.length).add(new BigInteger(1,dateBytes));	
    }

}
