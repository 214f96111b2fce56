/*
 * Keeps certificate entries in a relational database over one JDBC connection, using three tables
 * named from one base name: the entry table keyed by an id string, a table with suffix "m" holding
 * the database name, version and raw-certificate flag, and a table with suffix "s" holding each
 * issuer's next serial and CRL numbers. Either createDatabase builds the tables or initialize
 * reads the metadata row, and both then prepare every statement; each public operation calls
 * initialize first so those statements exist. Numbers are stored as hexadecimal strings and dates
 * as formatted strings, and the counter getters read, increment and commit inside one transaction.
 * Enumerations read lazily from a live result set through the inner enumerator.
 */
package com.ixvetro.cert.database;

import com.ixvetro.cert.CRL;
import com.ixvetro.cert.CertificateStatus;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.cert.extension.CRLNumberExtension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;

public class JDBCCertificateDatabase extends CertificateDatabase 
{
    //     A note on the database structure:
    //       - only one certificate database per table. 

    private transient Connection con;
    /**
     * SQL column type used for phcert when raw certificates are stored; while it is null,
     * createDatabase forces raw storage off.
     */
    private String certTypeName;
    /**
     * Only affects the DDL in createDatabase: when true, nullable columns are declared with an
     * explicit " NULL".
     */
    private boolean explicitNull = true;
    /**
     * Chooses how the counter getters serialize access: true runs lockStmt on the "s" table, false
     * sets serializable isolation.
     */
    private boolean useOracleLocks = false;
    /**
     * Base name that is concatenated into every SQL string; the "m" and "s" tables and the i, is,
     * ii and si indexes derive from it.
     */
    private String table;
    /**
     * The statements are built once by prepStatements and reused; transient fields are left out of
     * serialization.
     */
    private transient PreparedStatement addStmt;
    private transient PreparedStatement testStmt;
    private transient PreparedStatement getStmt;
    private transient PreparedStatement getAllStmt;
    private transient PreparedStatement searchStmt;
    private transient PreparedStatement searchIgnStmt;
    private transient PreparedStatement getSubjStmt;
    private transient PreparedStatement crlStmt;
    private transient PreparedStatement delStmt;
    private transient PreparedStatement updStmt;
    private transient PreparedStatement comStmt;
    private transient PreparedStatement setNameStmt;
    private transient PreparedStatement getIssStmt;
    private transient PreparedStatement addIssStmt;
    private transient PreparedStatement setSNStmt;
    private transient PreparedStatement getSNStmt;
    private transient PreparedStatement setCNStmt;
    private transient PreparedStatement getCNStmt;
    private transient PreparedStatement lockStmt;
    /**
     * Set once the metadata has been read or the tables created, so later initialize calls return
     * at once.
     */
    private transient boolean initialized;
    /**
     * Whether phcert holds certificate bytes; read from phrawCerts, or set by createDatabase.
     */
    private boolean storeRawCerts;
    private String name;

    /**
     * Touches no table; the database is read on the first initialize or built by createDatabase.
     */
    public JDBCCertificateDatabase(Connection con, String table) 
	throws DatabaseException
    {
	this.con = con;
	this.table = table;
	initialized = false;
    }

    private void prepStatements() throws DatabaseException
    {
	// addEntry binds parameters in this column order after phid, so the two must stay in step;
	// getEntry(ResultSet) reads by name instead.
	String columns = "phcert, phissuer, phserialNo, phsubject, phissueDate, phexpirationDate, phstatusCode, phreason, phrevocationDate, phcomment";
	try 
	{
	    // Eleven placeholders: phid followed by the ten columns.
	    addStmt = con.prepareStatement(new StringBuffer("INSERT INTO ").append(table).append(" (phid, ").append(columns).append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString());
	    testStmt = con.prepareStatement(new StringBuffer("SELECT phid FROM ").append(table).append(" WHERE phid = ?").toString());
	    getStmt = con.prepareStatement(new StringBuffer("SELECT ").append(columns).append(" FROM ").append(table).append(" WHERE phid = ?").toString());
	    getAllStmt = con.prepareStatement(new StringBuffer("SELECT ").append(columns).append(" FROM ").append(table).toString());
	    searchStmt = con.prepareStatement(new StringBuffer("SELECT ").append(columns).append(" FROM ").append(table).append(" WHERE phsubject LIKE ?").toString());
	    searchIgnStmt = con.prepareStatement(new StringBuffer("SELECT ").append(columns).append(" FROM ").append(table).append(" WHERE LOWER(phsubject) LIKE ?").toString());
	    getSubjStmt = con.prepareStatement(new StringBuffer("SELECT ").append(columns).append(" FROM ").append(table).append(" WHERE phsubject = ?").toString());
	    // Matches only rows whose stored phstatusCode is exactly 'REVOKED' for the given issuer
	    // string.
	    crlStmt = con.prepareStatement(new StringBuffer("SELECT phcert, phserialNo, phrevocationDate, phcomment FROM ").append(table).append(" WHERE phissuer = ? AND phstatusCode = 'REVOKED'").toString());
	    delStmt = con.prepareStatement(new StringBuffer("DELETE FROM ").append(table).append(" WHERE phid = ?").toString());
	    updStmt = con.prepareStatement(new StringBuffer("UPDATE ").append(table).append(" SET phstatusCode = ?, phreason = ?, phrevocationDate = ? WHERE phid = ?").toString());
	    comStmt = con.prepareStatement(new StringBuffer("UPDATE ").append(table).append(" SET phcomment = ? WHERE phid = ?").toString());
	    // No WHERE clause: the update applies to every row of the "m" table, which createDatabase
	    // fills with one row.
	    setNameStmt = con.prepareStatement(new StringBuffer("UPDATE ").append(table).append("m SET phname = ?").toString());
	        
	    getIssStmt = con.prepareStatement(new StringBuffer("SELECT phissuer FROM ").append(table).append("s WHERE phissuer = ?").toString());
	    addIssStmt = con.prepareStatement(new StringBuffer("INSERT INTO ").append(table).append("s (phissuer) VALUES (?)").toString());
	    setSNStmt = con.prepareStatement(new StringBuffer("UPDATE ").append(table).append("s SET phnextSerialNo = ? WHERE phissuer = ?").toString());
	    getSNStmt = con.prepareStatement(new StringBuffer("SELECT phnextSerialNo FROM ").append(table).append("s WHERE phissuer = ?").toString());
	    setCNStmt = con.prepareStatement(new StringBuffer("UPDATE ").append(table).append("s SET phnextCRLNo = ? WHERE phissuer = ?").toString());
	    getCNStmt = con.prepareStatement(new StringBuffer("SELECT phnextCRLNo FROM ").append(table).append("s WHERE phissuer = ?").toString());
	    // Prepared here only if the flag is already set; setUseOracleLocks prepares it when the
	    // flag is turned on later.
	    if (useOracleLocks)
		lockStmt = con.prepareStatement(new StringBuffer("LOCK TABLE ").append(table).append("s IN EXCLUSIVE MODE").toString());
	} 
	catch (Exception e) 
	{
	    // The cause is carried only as its string.
	    throw new DatabaseException(e.toString());
	}
    }

    public void setCertTypeName(String s)
    {
	certTypeName = s;
    }

    public void setExplicitNull(boolean b)
    {
	explicitNull = b;
    }

    /**
     * Prepares the lock statement on demand, so the flag can be switched on after initialization;
     * turning it off leaves the statement prepared.
     */
    public void setUseOracleLocks(boolean b) throws SQLException
    {
	if (b && lockStmt == null)
	    lockStmt = con.prepareStatement(new StringBuffer("LOCK TABLE ").append(table).append("s IN EXCLUSIVE MODE").toString());
	useOracleLocks = b;
    }

    public boolean getUseOracleLocks()
    {
	return useOracleLocks;
    }



    /**
     * Reads only the first metadata row and accepts versions whose major part is at most 1: "1.0"
     * passes, "2.3" is unsupported, and "1" (no dot) or "x.0" is invalid.
     */
    public void initialize() throws DatabaseException
    {
	if (initialized)
	    return;
	
	Statement stmt = null;
	try
	{
	    stmt = con.createStatement();
	    ResultSet rs = stmt.executeQuery(new StringBuffer("SELECT phname, phvers, phrawCerts FROM ").append(table).append("m").toString());
	    if (!rs.next()) 
		throw new DatabaseException("Can't obtain database metainformation");
	    name = rs.getString("phname");
	    String vers = rs.getString("phvers");
	    // Any nonzero phrawCerts value means raw certificates are stored.
	    storeRawCerts = (rs.getShort("phrawCerts") != 0);
	    try {
		int i = vers.indexOf('.');
		// A null version fails here with a runtime exception, which the outer catch turns into a
		// DatabaseException.
		if (i == -1)
		    throw new DatabaseException(new StringBuffer("Invalid database version ").append(vers).toString());
		int majVers = Integer.parseInt(vers.substring(0, i));
		if (majVers > 1)
		    throw new DatabaseException(new StringBuffer("Unsupported database version ").append(vers).toString());
	    } catch (NumberFormatException e) {
		throw new DatabaseException(new StringBuffer("Invalid database version ").append(vers).toString());
	    }
	} 
	catch (Exception e)
	{
	    throw new DatabaseException(e.toString());
	} finally {
	    // Closing the statement closes its result set too.
	    try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
	}
	// The flag is set before the statements are prepared.
	initialized = true;
	prepStatements();
    }

    public void createDatabase() throws DatabaseException
    {
	// Defaults: raw certificates on and every VARCHAR column 200 characters wide.
	createDatabase(true, 200);
    }

    /**
     * Rebuilds all three tables from scratch, discarding existing entries, counters and metadata,
     * then writes a fresh metadata row with version "1.0".
     */
    public void createDatabase(boolean storeRawCerts, int columnSize) 
	throws DatabaseException
    {
	// Without a column type for phcert, raw storage cannot be declared, so phcert becomes CHAR(1)
	// and addEntry always writes null there.
	if (certTypeName == null)
	    storeRawCerts = false;
	this.storeRawCerts = storeRawCerts;
	Statement stmt = null;
	PreparedStatement pStmt = null;
	try 
	{
	    stmt = con.createStatement();
	    // Each drop has its own try so a missing table or index does not stop the remaining drops.
	    try { stmt.executeUpdate(new StringBuffer("DROP TABLE ").append(table).toString()); } catch (SQLException e) {}
	    try { stmt.executeUpdate(new StringBuffer("DROP INDEX ").append(table).append("i").toString()); } catch (SQLException e) {}
	    try { stmt.executeUpdate(new StringBuffer("DROP INDEX ").append(table).append("is").toString()); } catch (SQLException e) {}
	    try { stmt.executeUpdate(new StringBuffer("DROP INDEX ").append(table).append("ii").toString()); } catch (SQLException e) {}
	    try { stmt.executeUpdate(new StringBuffer("DROP TABLE ").append(table).append("m").toString()); } catch (SQLException e) {}
	
	    try { stmt.executeUpdate(new StringBuffer("DROP TABLE ").append(table).append("s").toString()); } catch (SQLException e) {}
	    try { stmt.executeUpdate(new StringBuffer("DROP INDEX ").append(table).append("si").toString()); } catch (SQLException e) {}
		
	    // With explicitNull true and width 200, phreason is declared as "phreason VARCHAR(200)
	    // NULL".
	    String nullStr = (explicitNull ? " NULL" : "");
	    stmt.executeUpdate(new StringBuffer("CREATE TABLE ").append(table).append(" (phid VARCHAR(").append(columnSize).append(") NOT NULL, phcert ").append(storeRawCerts?certTypeName:"CHAR(1)").append(nullStr).append(", phissuer VARCHAR(").append(columnSize).append(") NOT NULL, phserialNo VARCHAR(").append(columnSize).append(") NOT NULL, phsubject VARCHAR(").append(columnSize).append(") NOT NULL, phissueDate VARCHAR(").append(columnSize).append(") NOT NULL, phexpirationDate VARCHAR(").append(columnSize).append(") NOT NULL, phstatusCode VARCHAR(").append(columnSize).append(") NOT NULL, phreason VARCHAR(").append(columnSize).append(")").append(nullStr).append(", phrevocationDate VARCHAR(").append(columnSize).append(")").append(nullStr).append(", phcomment VARCHAR(").append(columnSize).append(")").append(nullStr).append(")").toString());
	    // The unique index on phid means at most one row per id, which getEntry(byte[]) relies on.
	    stmt.executeUpdate(new StringBuffer("CREATE UNIQUE INDEX ").append(table).append("i ON ").append(table).append(" (phid)").toString());
	    // The subject index is not unique, so several entries may share one subject.
	    stmt.executeUpdate(new StringBuffer("CREATE INDEX ").append(table).append("is ON ").append(table).append(" (phsubject)").toString());
	    stmt.executeUpdate(new StringBuffer("CREATE INDEX ").append(table).append("ii ON ").append(table).append(" (phissuer)").toString());
	    stmt.executeUpdate(new StringBuffer("CREATE TABLE ").append(table).append("m (phname VARCHAR(").append(columnSize).append(")").append(nullStr).append(", phvers VARCHAR(").append(columnSize).append(") NOT NULL, phrawCerts SMALLINT NOT NULL)").toString());
	    stmt.executeUpdate(new StringBuffer("CREATE TABLE ").append(table).append("s (phissuer VARCHAR(").append(columnSize).append(") NOT NULL, phnextSerialNo VARCHAR(").append(columnSize).append(")").append(nullStr).append(", phnextCRLNo VARCHAR(").append(columnSize).append(")").append(nullStr).append(")").toString());
	    stmt.executeUpdate(new StringBuffer("CREATE UNIQUE INDEX ").append(table).append("si ON ").append(table).append("s (phissuer)").toString());
	    
	    pStmt = con.prepareStatement(new StringBuffer("INSERT INTO ").append(table).append("m (phname, phvers, phrawCerts) VALUES (?, ?, ?)").toString());
	    // Keeps a name cached from earlier use; otherwise the name column starts null.
	    if (name == null)
		pStmt.setNull(1, Types.VARCHAR);
	    else
		pStmt.setString(1, name);
	    pStmt.setString(2, "1.0");
	    pStmt.setShort(3, storeRawCerts ? (short) 1 : (short) 0);
	    pStmt.executeUpdate();
	} catch (Exception e)
	{
	    throw new DatabaseException(e.toString());
	} finally {
	    try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
	    try { if (pStmt != null) pStmt.close(); } catch (SQLException e) {}
	}
	initialized = true;
	prepStatements();
    }

    /**
     * The cache is updated only after the update succeeds.
     */
    public void setName(String name) throws DatabaseException
    {
	initialize();
	try {
	    setNameStmt.setString(1, name);
	    setNameStmt.executeUpdate();
	    this.name = name;
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    public String getName() throws DatabaseException
    {
	initialize();
	return name;
    }

    /**
     * Makes sure the issuer has a row in the "s" table, inserting one if absent, then overwrites
     * its next serial number, e.g. 255 is stored as "ff".
     */
    public void setNextSerialNo(X500Name issuer, BigInteger serialNo) 
	throws DatabaseException
    {
	initialize();
	try 
	{
	    // The issuer key is the name's string form, so issuers must give the same string each time
	    // to share a counter.
	    String issuerStr = issuer.toString();
	    getIssStmt.setString(1, issuerStr);
	    ResultSet rs = getIssStmt.executeQuery();
	    if (rs.next()) 
		rs.close();
	    else {
		addIssStmt.setString(1, issuerStr);
		addIssStmt.executeUpdate();
	    }
	    setSNStmt.setString(1, serialNo.toString(16));
	    setSNStmt.setString(2, issuerStr);
	    setSNStmt.executeUpdate();
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Returns the stored next serial number and stores that value plus one in the same
     * transaction; a missing row or null column yields 1, and a stored "a" returns 10 and leaves
     * "b".
     */
    public BigInteger getNextSerialNo(X500Name issuer) throws DatabaseException
    {
	initialize();
	boolean autoCommitMode = false;
	try 
	{
	    // Autocommit is turned off so the read and the increment commit together.
	    try {
		autoCommitMode = con.getAutoCommit();
		if (autoCommitMode)
		    con.setAutoCommit(false);
	    } catch (SQLException e) { e.printStackTrace(); }
	    if (useOracleLocks)
		lockStmt.executeUpdate();
	    else
		con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
	 
	    BigInteger b;
	    getSNStmt.setString(1, issuer.toString());
	    ResultSet rs = getSNStmt.executeQuery();
	    if (rs.next()) {
		String s = rs.getString("phnextSerialNo");
		if (s == null)
		    b = BigInteger.ONE;
		else
		    b = new BigInteger(s, 16);
	    } else
		b = BigInteger.ONE;
	    // Goes through setNextSerialNo, which also inserts the issuer row on first use.
	    setNextSerialNo(issuer, b.add(BigInteger.ONE));
	    // A failed commit reaches the catch below, so no number is handed out unstored.
	    con.commit();
	    try {
		if (autoCommitMode)
		    con.setAutoCommit(true);
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	    return b;
	} catch (Exception e) {
	    // The counter's transaction is undone, and autocommit switched back on if it was on.
	    if (autoCommitMode) {
		try {
		    con.rollback();
		    con.setAutoCommit(true);
		} catch (SQLException e2) {
		    e2.printStackTrace();
		}
	    }
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Same as setNextSerialNo but for the CRL counter column.
     */
    public void setNextCRLNo(X500Name issuer, BigInteger crlNo) 
	throws DatabaseException
    {
	initialize();
	try 
	{
	    String issuerStr = issuer.toString();
	    getIssStmt.setString(1, issuerStr);
	    ResultSet rs = getIssStmt.executeQuery();
	    if (rs.next()) 
		rs.close();
	    else {
		addIssStmt.setString(1, issuerStr);
		addIssStmt.executeUpdate();
	    }
	    setCNStmt.setString(1, crlNo.toString(16));
	    setCNStmt.setString(2, issuerStr);
	    setCNStmt.executeUpdate();
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Same scheme as getNextSerialNo for CRL numbers: first call for an issuer returns 1 and
     * stores "2".
     */
    public BigInteger getNextCRLNo(X500Name issuer) throws DatabaseException
    {
	initialize();
	boolean autoCommitMode = false;
	try 
	{
	    try {
		autoCommitMode = con.getAutoCommit();
		if (autoCommitMode)
		    con.setAutoCommit(false);
	    } catch (SQLException e) { e.printStackTrace(); }
	    if (useOracleLocks)
		lockStmt.executeUpdate();
	    else
		con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
	 
	    BigInteger b;
	    getCNStmt.setString(1, issuer.toString());
	    ResultSet rs = getCNStmt.executeQuery();
	    if (rs.next()) {
		String s = rs.getString("phnextCRLNo");
		if (s == null)
		    b = BigInteger.ONE;
		else
		    b = new BigInteger(s, 16);
	    } else
		b = BigInteger.ONE;
	    setNextCRLNo(issuer, b.add(BigInteger.ONE));
	    // A failed commit reaches the catch below, so no number is handed out unstored.
	    con.commit();
	    try {
		if (autoCommitMode)
		    con.setAutoCommit(true);
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	    return b;
	} catch (Exception e) {
	    // The counter's transaction is undone, and autocommit switched back on if it was on.
	    if (autoCommitMode) {
		try {
		    con.rollback();
		    con.setAutoCommit(true);
		} catch (SQLException e2) {
		    e2.printStackTrace();
		}
	    }
	    throw new DatabaseException(e.toString());
	}
    }



    /**
     * The byte id is converted with Utils.toHexString and matched against phid.
     */
    public boolean containsEntry(byte[] id) throws DatabaseException
    {
	initialize();
	try
	{
	    testStmt.setString(1, Utils.toHexString(id));
	    ResultSet rs = testStmt.executeQuery();
	    if (rs.next()) {
		rs.close();
		return true;
	    }
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
	return false;
    }

    /**
     * Returns null when no row matches the id.
     */
    public CertificateDatabaseEntry getEntry(byte[] id) throws DatabaseException
    {
	initialize();
	try
	{
	    getStmt.setString(1, Utils.toHexString(id));
	    ResultSet rs = getStmt.executeQuery();
	    if (rs.next()) {
		return getEntry(rs);
	    }
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
	return null;
    }

    /**
     * Returns only the first row whose subject string matches exactly; getSubjectEntries returns
     * all of them.
     */
    public CertificateDatabaseEntry getEntry(X500Name n) 
	throws DatabaseException
    {
	initialize();
	try
	{
	    getSubjStmt.setString(1, n.toString());
	    ResultSet rs = getSubjStmt.executeQuery();
	    if (rs.next()) {
		CertificateDatabaseEntry e = getEntry(rs);
		rs.close();
		return e;
	    }
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
	return null;
    }

    /**
     * The enumeration reads rows as it goes from getAllStmt's result set; re-executing a JDBC
     * statement closes its previous result set, so an enumeration should be finished before the
     * same query runs again.
     */
    public Enumeration getEntries() throws DatabaseException
    {
	initialize();
	try
	{
	    ResultSet rs = getAllStmt.executeQuery();
	    return new JDBC_Enumerator(this, rs);
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Shares getSubjStmt with getEntry(X500Name), so calling that method while enumerating ends
     * this result set.
     */
    public Enumeration getSubjectEntries(X500Name n) throws DatabaseException
    {
	initialize();
	try
	{
	    getSubjStmt.setString(1, n.toString());
	    ResultSet rs = getSubjStmt.executeQuery();
	    return new JDBC_Enumerator(this, rs);
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Substring search on the subject: "Smith" becomes the pattern "%Smith%", and with ignoreCase
     * both sides are lowercased; any % or _ in s also act as LIKE wildcards.
     */
    public Enumeration getEntriesContaining(String s, boolean ignoreCase) 
	throws DatabaseException
    {
	initialize();
	try
	{
	    ResultSet rs = null;
	    if (ignoreCase) {
		searchIgnStmt.setString(1, new StringBuffer("%").append(s.toLowerCase()).append("%").toString());
		rs = searchIgnStmt.executeQuery();
	    } else {
		searchStmt.setString(1, new StringBuffer("%").append(s).append("%").toString());
		rs = searchStmt.executeQuery();
	    }
	    return new JDBC_Enumerator(this, rs);
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Maps the current row of a result set positioned by the caller; serial numbers are parsed as
     * hexadecimal and dates through Utils.parseDate.
     */
    protected CertificateDatabaseEntry getEntry(ResultSet rs) 
	throws DatabaseException
    {
	initialize();
	try 
	{
	    CertificateDatabaseEntry entry = new CertificateDatabaseEntry();
	    if (storeRawCerts)
	    {
		byte[] bf; 
		bf = Utils.toBytes(rs.getBinaryStream("phcert"));
		// A null phcert leaves the entry without a certificate.
		if (bf != null)
		    entry.setCertificate(new X509(bf));
	    }
	    else {
		// Without raw storage the column is read and its value discarded.
		rs.getString("phcert");
	    }
	    entry.setIssuer(new X500Name(rs.getString("phissuer")));
	    entry.setSerialNo(new BigInteger(rs.getString("phserialNo"), 16));
	    entry.setSubject(new X500Name(rs.getString("phsubject")));
	    entry.setIssueDate(Utils.parseDate(rs.getString("phissueDate")));
	    entry.setExpirationDate(Utils.parseDate(rs.getString("phexpirationDate")));
	    CertificateStatus cs = new CertificateStatus();
	    cs.setStatusCode(rs.getString("phstatusCode"));
	    cs.setReason(rs.getString("phreason"));
	    cs.setRevocationDate(Utils.parseDate(rs.getString("phrevocationDate")));
	    entry.setStatus(cs);
	    entry.setComment(rs.getString("phcomment"));
	    return entry;
	} catch (Exception e) {
	    System.out.println(e.toString());
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Each call draws a new number through getNextCRLNo, so the CRL counter advances on every
     * call; if that fails, the CRL is built without a number extension.
     */
    public CRL getCRL(X500Name issuer) throws DatabaseException
    {
	initialize();
	try
	{
	    CRL crl = new CRL();
	    crl.setIssuer(issuer);
	    try {
		crl.addExtension(new CRLNumberExtension(getNextCRLNo(issuer)));
	    } catch (DatabaseException e) {
	    }
	    crlStmt.setString(1, issuer.toString());
	    ResultSet rs = crlStmt.executeQuery();
	    // Each revoked row adds its hex serial number and parsed revocation date.
	    while (rs.next()) 
		crl.addCertificate(new BigInteger(rs.getString("phserialNo"), 16), Utils.parseDate(rs.getString("phrevocationDate")));
	    return crl;
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * The counter c walks the placeholders in the order of the column list in prepStatements,
     * binding null for each optional value that is absent.
     */
    public void addEntry(byte[] id, CertificateDatabaseEntry dbe) 
	throws DatabaseException
    {
	initialize();
	try {
	    int c = 1;

	    addStmt.setString(c++, Utils.toHexString(id));
	
	    if (storeRawCerts) {
		if (dbe.getCertificate() == null)
		    addStmt.setNull(c++, Types.LONGVARBINARY);
		else {
		    byte[] certBytes = Utils.toBytes(dbe.getCertificate());
		    // The certificate is encoded to bytes first so its length can be passed with the
		    // stream.
		    addStmt.setBinaryStream(c++, new ByteArrayInputStream(certBytes), certBytes.length);
		}
	    } else
		addStmt.setNull(c++, Types.CHAR);

	    addStmt.setString(c++, dbe.getIssuer().toString());
	    addStmt.setString(c++, dbe.getSerialNo().toString(16));
	    addStmt.setString(c++, dbe.getSubject().toString());
	    // Dates are written with Utils.formatDate(..., true), the same form getEntry parses back.
	    addStmt.setString(c++, Utils.formatDate(dbe.getIssueDate(), true));
	    addStmt.setString(c++, Utils.formatDate(dbe.getExpirationDate(), true));
	    addStmt.setString(c++, dbe.getStatus().getStatusCodeString());
	    if (dbe.getStatus().getReason() == null) 
		addStmt.setNull(c++, Types.VARCHAR);
	    else 
		addStmt.setString(c++, dbe.getStatus().getReason());
	    if (dbe.getStatus().getRevocationDate() == null) 
		addStmt.setNull(c++, Types.VARCHAR);
	    else 
		addStmt.setString(c++, Utils.formatDate(dbe.getStatus().getRevocationDate(), true));
	    if (dbe.getComment() == null) 
		addStmt.setNull(c++, Types.VARCHAR);
	    else 
		addStmt.setString(c++, dbe.getComment());
	    addStmt.executeUpdate();
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Checks existence first so a missing id fails with "Entry not found" rather than deleting
     * nothing.
     */
    public void removeEntry(byte[] id) throws DatabaseException
    {
	initialize();
	if (!containsEntry(id))
	    throw new DatabaseException("Entry not found");
	try 
	{
	    delStmt.setString(1, Utils.toHexString(id));
	    delStmt.executeUpdate();
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Rewrites status code, reason and revocation date together; absent reason or date clear the
     * column to null.
     */
    public void setStatus(byte[] id, CertificateStatus cs) 
	throws DatabaseException
    {
	initialize();
	if (!containsEntry(id))
	    throw new DatabaseException("Entry not found");
	try
	{
	    updStmt.setString(1, cs.getStatusCodeString());
	    if (cs.getReason() == null) 
		updStmt.setNull(2, Types.VARCHAR);
	    else 
		updStmt.setString(2, cs.getReason());
	    if (cs.getRevocationDate() == null) 
		updStmt.setNull(3, Types.VARCHAR);
	    else 
		updStmt.setString(3, Utils.formatDate(cs.getRevocationDate(), true));
	    updStmt.setString(4, Utils.toHexString(id));
	    updStmt.executeUpdate();
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * A null comment clears the column.
     */
    public void setComment(byte[] id, String s) throws DatabaseException
    {
	initialize();
	if (!containsEntry(id))
	    throw new DatabaseException("Entry not found");
	try {
	    if (s == null) 
		comStmt.setNull(1, Types.VARCHAR);
	    else comStmt.setString(1, s);
	    comStmt.setString(2, Utils.toHexString(id));
	    comStmt.executeUpdate();
	} catch (Exception e) {
	    throw new DatabaseException(e.toString());
	}
    }

    /**
     * Reads one row ahead: the constructor moves to the first row, so hasMoreElements answers from
     * the flag without touching the database.
     */
    class JDBC_Enumerator implements Enumeration
    {
	protected JDBCCertificateDatabase cd;
	protected ResultSet rs;
	protected boolean more;

	JDBC_Enumerator(JDBCCertificateDatabase cd, ResultSet rs) 
	    throws SQLException
	{
	    this.cd = cd; this.rs = rs; 
	    more = rs.next();
	}
	public boolean hasMoreElements()
	{
	    return more;
	}
	/**
	 * Maps the current row, then advances; any failure, including a call past the last row,
	 * returns null and ends the enumeration.
	 */
	public Object nextElement()
	{
	    CertificateDatabaseEntry dbe = null;
	    try {
		try 
		{
		    dbe = cd.getEntry(rs);
		    more = rs.next();
		} 
		catch (Exception e) 
		{
		    more = false;
		}
	    } catch (Throwable t) {}
	    return dbe;
	}
    }
}
