package com.ixvetro.cert.database;

import com.ixvetro.cert.X500Name;
import com.ixvetro.utils.CryptoUtils;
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

/**
 * 
 * This class implements a certificate requests database using JDBC. The
 * database is read/write.
 */
public class JDBCCertReqDatabase extends CertReqDatabase {

  /**
   * Connection to database.
   */
  protected Connection con;

  /**
   * Type used for the public keys.
   */
  protected String pubKeyTypeName = "TEXT";

  /**
   * Only read by createDatabase. It decides whether nullable columns carry " NULL" in the CREATE
   * TABLE text.
   */
  protected boolean explicitNull = true;

  /**
   * Only read when the statements are prepared and in getNextID. lockStmt exists only if this was
   * true when prepStatements ran.
   */
  private boolean useOracleLocks = false;

  /**
   * Base name of the tables in the database.
   */
  protected String table;

  // represents a row to be added
  protected PreparedStatement addStmt;

  // represents a row to be tested for
  protected PreparedStatement testStmt;

  // represents a row to be retrieved
  protected PreparedStatement getStmt;

  // represents all the rows in the database
  protected PreparedStatement getAllStmt;

  // represents all the rows containing some text
  protected PreparedStatement searchStmt;

  // represents all the rows containing some text (ignore case version)
  protected PreparedStatement searchIgnStmt;

  // represents all the rows with a given status containing some text
  protected PreparedStatement searchSStmt;

  // represents all the rows with a given status containing some text (ignore
  // case version)
  protected PreparedStatement searchIgnSStmt;

  // represents all the rows with a given status
  protected PreparedStatement getStatStmt;

  // represents all the rows for a given subject
  protected PreparedStatement getSubjStmt;

  // represents a row to be removed
  protected PreparedStatement delStmt;

  // represents all the rows with a given status to be removed
  protected PreparedStatement delStatStmt;

  // represents a row to be updated
  protected PreparedStatement updStmt;

  // represents a row to be updated
  protected PreparedStatement comStmt;

  // represents a row to be updated
  protected PreparedStatement setNameStmt;

  // represents a row to be updated
  protected PreparedStatement setCntStmt;

  // represents a query to retrieve the counter
  protected PreparedStatement getCntStmt;

  // represents a lock statement
  protected PreparedStatement lockStmt;

  /**
   * Stays false until initialize or createDatabase succeeds. Every public operation calls
   * initialize first.
   */
  protected boolean initialized;

  protected String name;

  /**
   * Constructs JDBCCertReqDatabase to an open connection. The table name is the
   * base name of the table or tables in the database.
   * <p>
   * It is the responsibility of the caller to close the connection using close()
   * (if needed).
   * 
   * @exception DatabaseException
   *              (never thrown)
   */
  public JDBCCertReqDatabase(Connection con, String table)
      throws DatabaseException {
    // Nothing is read from the database here; a bad connection or table name shows up on the first
    // operation.
    this.con = con;
    this.table = table;

    // metainformation is read lazily by initialize()
    initialized = false;
  }

  /** Reads the database metainformation and prepares the statements. */
  public void initialize() throws DatabaseException {
    // Once it has succeeded, later calls return at once. After a failure the next call tries
    // again.
    if (initialized)
      return;

    Statement stmt = null;
    try {
      // check version
      stmt = con.createStatement();
      ResultSet rs = stmt.executeQuery(
          "SELECT phname, phvers FROM " + table + "m");
      // The master table must hold a row. createDatabase writes exactly one.
      if (!rs.next())
        throw new DatabaseException("Can't obtain database metainformation");
      name = rs.getString("phname");
      String vers = rs.getString("phvers");
      try {
        // The version needs a dot and a numeric major part of at most 1. "1.0" passes, "2.0" is
        // unsupported, and "1" or "x.0" is invalid.
        int pos = vers.indexOf('.');
        if (pos == -1)
          throw new DatabaseException("Invalid database version " + vers);
        int maj = Integer.parseInt(vers.substring(0, pos));
        if (maj > 1)
          throw new DatabaseException("Unsupported database version " + vers);
      } catch (NumberFormatException nfe) {
        throw new DatabaseException("Invalid database version " + vers);
      }
    } catch (Exception e) {
      // Also catches the DatabaseExceptions thrown above, so the message ends up wrapped with the
      // exception's class name.
      throw new DatabaseException(e.toString());
    } finally {
      // Closing the statement closes its result set too.
      try { if (stmt != null) stmt.close(); } catch (SQLException sqle) {}
    }
    // Statements are prepared only after the version check passed.
    prepStatements();
    initialized = true;
  }

  /**
   * Creates a new database. (Re)creates the database so that it is outwardly
   * identical to a new one (no entries).
   * <p>
   * All the data that was present in the old database is lost.
   */
  public void createDatabase() throws DatabaseException {
    createDatabase(200);
  }

  /**
   * Creates a new database. (Re)creates the database so that it is outwardly
   * identical to a new one (no entries).
   * <p>
   * All the data that was present in the old database is lost.
   * 
   * @param columnSize
   *          most VARCHARs will be of this size.
   */
  public void createDatabase(int columnSize) throws DatabaseException {
    // Each drop may fail, for example on first creation when nothing exists yet. Such failures are
    // ignored so creation goes on.
    Statement stmt = null;
    PreparedStatement pStmt = null;
    try {
      stmt = con.createStatement();
      try {
        stmt
            .executeUpdate("DROP TABLE " + table);
      } catch (SQLException sqle) {
      };
      try {
        stmt.executeUpdate("DROP INDEX " + table + "i");
      } catch (SQLException sqle) {
      };
      try {
        stmt.executeUpdate("DROP INDEX " + table + "is");
      } catch (SQLException sqle) {
      };
      try {
        stmt.executeUpdate("DROP TABLE " + table + "m");
      } catch (SQLException sqle) {
      };

      // Chooses between " NULL" and nothing on the nullable columns.
      String nullStr = (explicitNull ? " NULL" : ""); // set this to "" for
                                                 // ORACLE
      // entry table
      stmt.executeUpdate("CREATE TABLE " + table + " (phid VARCHAR("
          + columnSize + ") NOT NULL, phsubject VARCHAR(" + columnSize + ")"
          + nullStr + ", phpubKey " + pubKeyTypeName
          + " NOT NULL, phsubmitDate VARCHAR(" + columnSize + ")" + nullStr
          + ", phauthInfo VARCHAR(" + columnSize + ")" + nullStr
          + ", phcomment VARCHAR(" + columnSize + ")" + nullStr
          + ", phstatusCode VARCHAR(" + columnSize + ") NOT NULL)");
      // indexes on id and subject
      stmt.executeUpdate("CREATE UNIQUE INDEX " + table + "i ON " + table
          + " (phid)");
      // Not unique: several requests may share a subject, as getSubjectEntries expects.
      stmt.executeUpdate("CREATE INDEX " + table + "is ON " + table
          + " (phsubject)");

      // master database
      stmt.executeUpdate("CREATE TABLE " + table + "m (phname VARCHAR("
          + columnSize + ")" + nullStr + ", phvers VARCHAR(" + columnSize
          + ") NOT NULL, phcnt VARCHAR(30) NOT NULL)");
      // name holds whatever an earlier initialize read. On a fresh instance it is null, so phname
      // is written as NULL.
      pStmt = con.prepareStatement("INSERT INTO " + table
          + "m (phname, phvers, phcnt) VALUES (?, ?, ?)");
      if (name == null) {
        pStmt.setNull(1, Types.VARCHAR);
      } else {
        pStmt.setString(1, name);
      }
      // Must keep a major part of 1 to pass the check in initialize.
      pStmt.setString(2, "1.0");
      // Kept as text and parsed as a BigInteger by getNextID. Starting at "0" makes the first
      // generated ID "0".
      pStmt.setString(3, "0"); // counter
      pStmt.executeUpdate();
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    } finally {
      try { if (stmt != null) stmt.close(); } catch (SQLException sqle) {}
      try { if (pStmt != null) pStmt.close(); } catch (SQLException sqle) {}
    }
    // Marks the instance ready without reading the master table, so name keeps its earlier value.
    prepStatements();
    initialized = true;
  }

  /**
   * Initialize the prepared statements.
   */
  private void prepStatements() throws DatabaseException {
    try {
      // The column order must match the seven placeholders and the order of the bi++ bindings in
      // addEntry.
      String fields = "phid, phsubject, phpubKey, phsubmitDate, phauthInfo, phcomment, phstatusCode";
      addStmt = con.prepareStatement("INSERT INTO " + table + " (" + fields
          + ") VALUES (?, ?, ?, ?, ?, ?, ?)");
      testStmt = con
          .prepareStatement("SELECT phid FROM " + table + " WHERE phid = ?");
      getStmt = con.prepareStatement("SELECT " + fields + " FROM " + table
          + " WHERE phid = ?");
      getAllStmt = con.prepareStatement("SELECT " + fields + " FROM " + table);
      searchStmt = con.prepareStatement("SELECT " + fields + " FROM " + table
          + " WHERE phsubject LIKE ?");
      // The column is lowered in SQL; callers must lower the pattern themselves, as
      // getEntriesContaining does.
      searchIgnStmt = con.prepareStatement("SELECT " + fields + " FROM "
          + table + " WHERE LOWER(phsubject) LIKE ?");
      searchSStmt = con.prepareStatement("SELECT " + fields + " FROM " + table
          + " WHERE phsubject LIKE ? AND phstatusCode = ?");
      searchIgnSStmt = con.prepareStatement("SELECT " + fields + " FROM "
          + table + " WHERE LOWER(phsubject) LIKE ? AND phstatusCode = ?");
      getStatStmt = con.prepareStatement("SELECT " + fields + " FROM " + table
          + " WHERE phstatusCode = ?");
      getSubjStmt = con.prepareStatement("SELECT " + fields + " FROM " + table
          + " WHERE phsubject = ?");
      delStmt = con
          .prepareStatement("DELETE FROM " + table + " WHERE phid = ?");
      delStatStmt = con.prepareStatement("DELETE FROM " + table
          + " WHERE phstatusCode = ?");
      updStmt = con.prepareStatement("UPDATE " + table
          + " SET phstatusCode = ? WHERE phid = ?");
      comStmt = con.prepareStatement("UPDATE " + table
          + " SET phcomment = ? WHERE phid = ?");
      // No WHERE clause: this relies on the master table having its single row. The same holds for
      // the counter statements below.
      setNameStmt = con.prepareStatement("UPDATE " + table + "m SET phname = ?");
      getCntStmt = con.prepareStatement("SELECT phcnt FROM " + table + "m");
      setCntStmt = con.prepareStatement("UPDATE " + table + "m SET phcnt = ?");
      // Prepared only when locking is enabled; otherwise lockStmt stays null.
      if (useOracleLocks)
        lockStmt = con.prepareStatement("LOCK TABLE " + table
            + "m IN EXCLUSIVE MODE");
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Sets the database-specific data type used for the public key. By default
   * is <code>TEXT</code>.
   */
  public void setPubKeyTypeName(String typeName) {
    pubKeyTypeName = typeName;
  }

  /**
   * Returns the database-specific data type currently used for the public keys.
   */
  public String getPubKeyTypeName() {
    return pubKeyTypeName;
  }

  /**
   * Sets whether nullable columns are declared with an explicit "NULL" when
   * the tables are created. ORACLE doesn't seem to support it.
   * 
   * @param b
   *          <code>true</code> (the default) declares "NULL" explicitly,
   *          <code>false</code> leaves it out.
   */
  public void setExplicitNull(boolean b) {
    explicitNull = b;
  }

  /**
   * Returns the status of the explicitNull flag, see {@link #setExplicitNull}.
   * 
   * @return <code>true</code> if "NULL" is declared explicitly,
   *         <code>false</code> otherwise.
   */
  public boolean getExplicitNull() {
    return explicitNull;
  }

  /**
   * Potential ORACLE-specificity, see {@link #getUseOracleLocks}
   */
  public void setUseOracleLocks(boolean b) {
    useOracleLocks = b;
  }

  /**
   * Potential ORACLE-specificity. When set, the counter update locks the
   * master table with "LOCK TABLE ... IN EXCLUSIVE MODE" instead of using
   * serializable transaction isolation. Must be set before the statements are
   * prepared.
   * <p>
   * Default is <code>false</code>.
   */
  public boolean getUseOracleLocks() {
    return useOracleLocks;
  }

  public void setName(String name) throws DatabaseException {
    initialize();
    try {
      setNameStmt.setString(1, name);
      setNameStmt.executeUpdate();
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns the value read by initialize, not a fresh read of the master table.
   */
  public String getName() throws DatabaseException {
    initialize();
    return name;
  }

  // ------------------------------------------------------------------------------------------
  /**
   * Tests for the existence of an entry. Returns <code>true</code> if the
   * entry exists and <code>false</code> otherwise.
   */
  public boolean containsEntry(String id) throws DatabaseException {
    initialize();
    try {
      testStmt.setString(1, id);
      ResultSet rs = testStmt.executeQuery();
      if (rs.next()) {
        rs.close();
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an entry of the database. Returns null if the entry is not found.
   * 
   * @param id
   *          the ID of the entry to retrieve.
   */
  public CertReqDBEntry getEntry(String id) throws DatabaseException {
    initialize();
    try {
      getStmt.setString(1, id);
      ResultSet rs = getStmt.executeQuery();
      if (rs.next()) {
        // phid has a unique index, so at most one row can match.
        return getEntry(rs);
      } else {
        return null;
      }
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an entry of the database. Returns null if the entry is not found.
   * 
   * @param name
   *          the <code>X500Name</code> of the subject of the entries to be
   *          retrieved.
   */
  public CertReqDBEntry getEntry(X500Name name) throws DatabaseException {
    initialize();
    try {
      // Subjects are matched by exact X500Name.toString text. Only the first of possibly several
      // rows is returned, in unspecified order.
      getSubjStmt.setString(1, name.toString());
      ResultSet rs = getSubjStmt.executeQuery();
      if (rs.next()) {
        CertReqDBEntry entry = getEntry(rs);
        rs.close();
        return entry;
      } else {
        return null;
      }
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an enumeration over the entries in the database ({@link
   * CertReqDBEntry} objects). The order in which the entries are returned is
   * unspecified.
   */
  public Enumeration getEntries() throws DatabaseException {
    initialize();
    try {
      ResultSet rs = getAllStmt.executeQuery();
      // The ResultSet stays open while enumerating. Under JDBC, re-executing the same prepared
      // statement closes it, so two enumerations from one method cannot run interleaved.
      // getEntry(X500Name) and getSubjectEntries share getSubjStmt.
      return new JDBC_Enumerator(this, rs);
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an enumeration over the entries of a given subject.
   * 
   * @param subject
   *          the subject to match.
   */
  public Enumeration getSubjectEntries(X500Name subject)
      throws DatabaseException {
    initialize();
    try {
      getSubjStmt.setString(1, subject.toString());
      ResultSet rs = getSubjStmt.executeQuery();
      return new JDBC_Enumerator(this, rs);
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an enumeration over the entries containing the given string (match
   * on subject).
   * 
   * @param dnPattern
   *          the string to be matched against.
   * @param ignoreCase
   *          <code>true</code> for a case-insensitive match.
   */
  public Enumeration getEntriesContaining(String dnPattern, boolean ignoreCase)
      throws DatabaseException {
    initialize();
    try {
      ResultSet rs = null;
      if (ignoreCase) {
        // The text is wrapped as a substring pattern: "CN=Bob" becomes "%CN=Bob%". Any % or _
        // inside dnPattern acts as a LIKE wildcard too.
        searchIgnStmt.setString(1, "%" + dnPattern.toLowerCase() + "%");
        rs = searchIgnStmt.executeQuery();
      } else {
        searchStmt.setString(1, "%" + dnPattern + "%");
        rs = searchStmt.executeQuery();
      }
      return new JDBC_Enumerator(this, rs);
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an enumeration over the entries with the given status and
   * containing the given string (match on subject).
   * 
   * @param status
   *          the status to match.
   * @param dnPattern
   *          the string to be matched against.
   * @param ignoreCase
   *          <code>true</code> for a case-insensitive match.
   */
  public Enumeration getEntriesContaining(int status, String dnPattern,
      boolean ignoreCase) throws DatabaseException {
    initialize();
    try {
      ResultSet rs = null;
      if (ignoreCase) {
        searchIgnSStmt.setString(1, "%" + dnPattern.toLowerCase() + "%");
        // The int status is turned into the same string code that addEntry and setStatusCode
        // store.
        searchIgnSStmt.setString(2, CertReqDBEntry.getStatusCodeString(status));
        rs = searchIgnSStmt.executeQuery();
      } else {
        searchSStmt.setString(1, "%" + dnPattern + "%");
        searchSStmt.setString(2, CertReqDBEntry.getStatusCodeString(status));
        rs = searchSStmt.executeQuery();
      }
      return new JDBC_Enumerator(this, rs);
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns an enumeration over the entries with given status.
   * 
   * @param status
   *          the status to match.
   */
  public Enumeration getEntriesWithStatus(int status) throws DatabaseException {
    initialize();
    try {
      ResultSet rs = null;
      getStatStmt.setString(1, CertReqDBEntry.getStatusCodeString(status));
      rs = getStatStmt.executeQuery();
      return new JDBC_Enumerator(this, rs);
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  // extracts an entry from the current row of the result set
  protected CertReqDBEntry getEntry(ResultSet rs) throws DatabaseException {
    initialize();
    try {
      CertReqDBEntry cre = new CertReqDBEntry();
      cre.setID(rs.getString("phid"));
      cre.setSubject(new X500Name(rs.getString("phsubject")));
      // The key is stored as Base64 text of the SubjectPublicKeyInfo encoding, the reverse of
      // addEntry.
      byte[] enSPKI = Utils.fromBase64(rs.getString("phpubKey"));
      cre.setPublicKey(CryptoUtils.inputSPKI(enSPKI));
      // Dates round-trip as text through Utils.formatDate and Utils.parseDate.
      cre.setSubmitDate(Utils.parseDate(rs.getString("phsubmitDate")));
      cre.setAuthInfo(rs.getString("phauthInfo"));
      cre.setComment(rs.getString("phcomment"));
      cre.setStatusCode(rs.getString("phstatusCode"));
      return cre;
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Adds a new entry to the database.
   * 
   * @param cre
   *          the new entry to add.
   * @return the new ID assigned to the new entry.
   */
  public String addEntry(CertReqDBEntry cre) throws DatabaseException {
    initialize();
    try {
      // Parameter index 1 to 7. Each branch must advance it exactly once, in the column order of
      // the insert.
      int bi = 1;
      // force non-null ID
      String newId = cre.getID();
      // A counter ID is drawn only when the entry has none, and it is written back into the
      // caller's entry. A caller-chosen ID that already exists fails on the unique phid index.
      if (newId == null) {
        newId = getNextID();
        cre.setID(newId);
      }
      addStmt.setString(bi++, newId);
      if (cre.getSubject() == null) {
        addStmt.setNull(bi++, Types.VARCHAR);
      } else {
        addStmt.setString(bi++, cre.getSubject().toString());
      }

      String bstr = Utils.toBase64(Utils.toBytes(CryptoUtils
          .subjectPublicKeyInfo(cre.getPublicKey())));
      // Base64 text is ASCII, so its length in characters equals the byte count given for the
      // stream.
      addStmt.setAsciiStream(bi++, new ByteArrayInputStream(bstr.getBytes()), bstr.length());
      if (cre.getSubmitDate() == null) {
        addStmt.setNull(bi++, Types.VARCHAR);
      } else {
        addStmt
            .setString(bi++, Utils.formatDate(cre.getSubmitDate(), true));
      }

      if (cre.getAuthInfo() == null) {
        addStmt.setNull(bi++, Types.VARCHAR);
      } else {
        addStmt.setString(bi++, cre.getAuthInfo());
      }

      if (cre.getComment() == null) {
        addStmt.setNull(bi++, Types.VARCHAR);
      } else {
        addStmt.setString(bi++, cre.getComment());
      }

      // phstatusCode is NOT NULL, so it is always bound as a string.
      addStmt.setString(bi++, cre.getStatusCodeString());

      addStmt.executeUpdate();

      return newId;
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Returns the stored counter and stores it plus one. If phcnt is "41", this returns "41" and
   * leaves "42".
   */
  protected String getNextID() throws DatabaseException {
    initialize();
    boolean autocom = false;

    // the counter update runs in its own transaction
    try {
      // Auto-commit is turned off so the read and the update commit together. It is turned back on
      // only if it was on before.
      autocom = con.getAutoCommit();
      if (autocom)
        con.setAutoCommit(false);
    } catch (SQLException sqle) {
      sqle.printStackTrace();
    }
    try {
      if (useOracleLocks) {
        lockStmt.executeUpdate();
      } else {
        // Either the table lock or serializable isolation keeps two callers from reading the same
        // counter. The isolation level stays set on the connection afterwards.
        con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      }
      ResultSet rs = getCntStmt.executeQuery();
      // Relies on the single master row written by createDatabase.
      rs.next();
      BigInteger nextNo = new BigInteger(rs.getString("phcnt"));
      setCntStmt.setString(1, nextNo.add(BigInteger.valueOf(1)).toString());
      setCntStmt.executeUpdate();

      // A failed commit reaches the catch below, so no ID is handed out unstored.
      con.commit();
      try {
        if (autocom)
          con.setAutoCommit(true);
      } catch (SQLException sqle) {
        sqle.printStackTrace();
      }

      return nextNo.toString();
    } catch (Exception e) {
      // The counter's transaction is undone, and auto-commit turned back on if it was on.
      if (autocom) {
        try {
          con.rollback();
          con.setAutoCommit(true);
        } catch (SQLException sqle) {
          sqle.printStackTrace();
        }
      }
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Removes an entry from the database.
   * 
   * @param id
   *          the id of the entry to be removed.
   */
  public void removeEntry(String id) throws DatabaseException {
    initialize();
    // Checked first so an unknown ID raises "Entry not found" instead of a silent zero-row delete.
    // The check and the delete are separate statements.
    if (!containsEntry(id))
      throw new DatabaseException("Entry not found");
    try {
      delStmt.setString(1, id);
      delStmt.executeUpdate();
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Removes all entries with given status.
   * 
   * @param status
   *          the status to remove
   */
  public void removeEntriesWithStatus(int status) throws DatabaseException {
    initialize();
    try {
      // Deletes every matching row; no match is not an error.
      delStatStmt.setString(1, CertReqDBEntry.getStatusCodeString(status));
      delStatStmt.executeUpdate();
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Updates the status of an entry.
   * 
   * @param id
   *          the id of the entry to be updated.
   * @param status
   *          the new status.
   */
  public void setStatusCode(String id, int status) throws DatabaseException {
    initialize();
    // Checked first so an unknown ID raises instead of updating nothing.
    if (!containsEntry(id))
      throw new DatabaseException("Entry not found");
    try {
      updStmt.setString(1, CertReqDBEntry.getStatusCodeString(status));
      updStmt.setString(2, id);
      updStmt.executeUpdate();
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Sets the comment associated with the entry.
   * 
   * @param id
   *          the id of the entry to be updated.
   * @param comment
   *          the comment to attach to the entry.
   * 
   */
  public void setComment(String id, String comment) throws DatabaseException {
    initialize();
    if (!containsEntry(id))
      throw new DatabaseException("Entry not found");
    try {
      // A null comment clears the column.
      if (comment == null)
        comStmt.setNull(1, Types.VARCHAR);
      else
        comStmt.setString(1, comment);
      comStmt.setString(2, id);
      comStmt.executeUpdate();
    } catch (Exception e) {
      throw new DatabaseException(e.toString());
    }
  }

  /**
   * Turns rows into CertReqDBEntry objects lazily, one per nextElement call.
   */
  class JDBC_Enumerator implements Enumeration {

    protected ResultSet rs;

    protected boolean more;

    protected JDBCCertReqDatabase crd;

    JDBC_Enumerator(JDBCCertReqDatabase crd, ResultSet rs) throws SQLException {
      this.crd = crd;
      this.rs = rs;
      // Reads one row ahead. more is true while the current row has not yet been returned.
      more = rs.next();
    }

    public boolean hasMoreElements() {
      return more;
    }

    /**
     * Never throws. Past the end, or when a row cannot be converted, it returns null and ends the
     * enumeration.
     */
    public Object nextElement() {
      Object entry = null;
      try {
        try {
          entry = crd.getEntry(rs);
          // Advances only after the current row was converted.
          more = rs.next();
        } catch (Exception e) {
          // stop enumerating on error
          more = false;
        }
      } catch (Throwable t) {
      }
      return entry;
    }

  }

}
