/*
 * Implements a JDBC connection whose state lives almost entirely in a shared settings map.
 * Catalog, schema, read-only flag and timeout are read from and written to that map, and
 * ConnectionManager gets it back when the connection closes or fails to open. Statements and
 * metadata objects are created fresh on each call and given this connection, which also serves as
 * their ConnectionInfo. Transactions are not supported: auto-commit and holdability are only
 * stored, commit does nothing past the closed check, and rollback and savepoints throw. The
 * SqlDialect cache is built on first use and closed with the connection.
 */
package cdata.jdbc.azuredevops;

import LorraRex.ConnectionHandler;
import LorraRex.ConnectionInfo;
import LorraRex.ConnectionManager;
import LorraRex.ConnectionSettings;
import LorraRex.AnalyticsMetadataTable;
import LorraRex.ConnectionUtil;
import LorraRex.MetadataHelper;
import LorraRex.ProcessingException;
import LorraRex.QueryEngine;
import LorraRex.ResultRow;
import LorraRex.Session;
import LorraRex.SqlDialect;
import LorraRex.StringUtil;
import LorraRex.TableInfo;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * The JDBC connection to Azure DevOps, over the settings the driver merged.
 */
public class AzureDevOpsConnection implements Connection, ConnectionInfo {
  /**
   * Shared with ConnectionManager, which receives it back in release(); all property reads and
   * writes go through it, so a value set with setCatalog or setReadOnly is what getProperty
   * returns.
   */
  private final ConnectionSettings settings;
  private final ConnectionHandler handler = new ConnectionHandler();
  /**
   * Kept apart from settings; only the getClientInfo methods read it back.
   */
  private final Properties clientInfo = new Properties();
  /**
   * Set once by close(), which does its release work only on the first call.
   */
  private boolean closed;
  /**
   * Only stored and reported back; nothing in this class acts on it.
   */
  private boolean autoCommit = true;
  private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
  /**
   * Created during field initialization, which runs before the constructor body assigns settings.
   */
  private final Session session = new Session(this);
  /**
   * Built lazily by getCache and closed by close(); stays null until the first getCache call.
   */
  private SqlDialect cache;

  public AzureDevOpsConnection(ConnectionSettings settings) throws SQLException {
    this.settings = settings;
    // Boolean.parseBoolean accepts only "true" in any case, so a missing or other value skips the
    // test request and no network call happens on open.
    if (Boolean.parseBoolean(getProperty("ConnectOnOpen"))) {
      try {
        new QueryEngine(this).testConnection();
      } catch (Exception e) {
        // The caller never receives a connection object to close, so the settings are released
        // here before the error is rethrown as an SQLException.
        ConnectionManager.getInstance().release(settings);
        throw ConnectionUtil.toSQLException(e);
      }
    }
  }

  public ConnectionHandler getHandler() {
    return handler;
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      // SQLState 08003 is the standard code for a connection that does not exist.
      throw new SQLException("The connection is closed.", "08003");
    }
  }

  // ConnectionInfo

  public String getProperty(String name) {
    Object value = settings.get(name);
    // Any stored object is turned into text with toString; a missing name stays null rather than
    // becoming an empty string.
    return value == null ? null : value.toString();
  }

  public void setProperty(String name, Object value) {
    settings.put(name, value);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    return StringUtil.toBoolean(getProperty(name), defaultValue);
  }

  public List<String> getPropertyNames() {
    return settings.getNames();
  }

  public String getHashCode() {
    // Copying into a TreeMap sorts the keys, so the text does not depend on insertion order: {b=2,
    // a=1} and {a=1, b=2} both become "{a=1, b=2}" and give the same hex hash.
    return Integer.toHexString(new TreeMap<String, Object>(settings.getProperties()).toString().hashCode());
  }

  public String getConnectionObject() {
    return settings.getUrl();
  }

  public String getFilePath() {
    return null;
  }

  public Session getTempTableStore() {
    return session;
  }

  public int getMaxResults() {
    String max = getProperty("MaxRows");
    // An unset or empty MaxRows gives -1; otherwise the trimmed text is parsed, so " 50 " gives 50
    // and non-numeric text throws NumberFormatException.
    return max == null || max.isEmpty() ? -1 : Integer.parseInt(max.trim());
  }

  public ConnectionInfo getConnectionInfo() {
    return this;
  }

  /**
   * Synchronized so that two threads making the first call concurrently build and share a single
   * dialect.
   */
  public synchronized SqlDialect getCache() throws ProcessingException {
    if (cache == null) {
      cache = SqlDialect.forCache(this);
    }
    return cache;
  }

  /** For Analytics, the views AnalyticsMetadataTable lists for the catalog; no tables for other schemas. */
  public TableInfo[] findTables(String catalog, String schema, String table) throws ProcessingException {
    // The schema is compared ignoring case, so "analytics" also qualifies; a null schema gives the
    // empty array.
    if (!"Analytics".equalsIgnoreCase(schema)) {
      return new TableInfo[0];
    }
    ArrayList<TableInfo> tables = new ArrayList<TableInfo>();
    for (ResultRow row : MetadataHelper.list(this, new AnalyticsMetadataTable(), "CatalogName", catalog, "SchemaName", schema, "operationname", "ListViews")) {
      // A null or empty table name keeps every view; otherwise the name must equal TableName
      // ignoring case, and % or _ are taken literally.
      if (table == null || table.isEmpty() || table.equalsIgnoreCase(row.getValue("TableName"))) {
        tables.add(MetadataHelper.tableOf(row));
      }
    }
    return tables.toArray(new TableInfo[0]);
  }

  // Connection

  public Statement createStatement() throws SQLException {
    checkOpen();
    return new AzureDevOpsStatement(this);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    checkOpen();
    return new AzureDevOpsPreparedStatement(this, sql);
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    // Throws even on a closed connection; every prepareCall overload delegates here.
    throw new SQLFeatureNotSupportedException("Callable statements are not supported: procedures run with EXEC through a statement.");
  }

  public String nativeSQL(String sql) throws SQLException {
    checkOpen();
    // The SQL is returned unchanged; there is no translation step.
    return sql;
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    checkOpen();
    this.autoCommit = autoCommit;
  }

  public boolean getAutoCommit() throws SQLException {
    checkOpen();
    return autoCommit;
  }

  /** Every change is sent to the service when its statement runs, so there is nothing left to commit. */
  public void commit() throws SQLException {
    // Only the closed check runs; with no pending changes there is nothing to send.
    checkOpen();
  }

  public void rollback() throws SQLException {
    // Throws whether or not the connection is open.
    throw new SQLFeatureNotSupportedException("Changes sent to Azure DevOps cannot be rolled back.");
  }

  public void close() throws SQLException {
    // The guard makes close idempotent: a second call, or abort after close, neither releases the
    // settings again nor closes the cache twice.
    if (!closed) {
      closed = true;
      ConnectionManager.getInstance().release(settings);
      if (cache != null) {
        cache.close();
      }
    }
  }

  public boolean isClosed() {
    return closed;
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return new AzureDevOpsDatabaseMetaData(this);
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    checkOpen();
    // Stored as the text "true" or "false" in settings; isReadOnly parses it back.
    setProperty("Readonly", String.valueOf(readOnly));
  }

  public boolean isReadOnly() throws SQLException {
    checkOpen();
    return Boolean.parseBoolean(getProperty("Readonly"));
  }

  public void setCatalog(String catalog) throws SQLException {
    checkOpen();
    setProperty("Catalog", catalog);
  }

  public String getCatalog() {
    // An empty catalog reads back as null, so setCatalog("") followed by getCatalog() gives null.
    return emptyToNull(getProperty("Catalog"));
  }

  public void setSchema(String schema) throws SQLException {
    checkOpen();
    setProperty("Schema", schema);
  }

  public String getSchema() {
    return emptyToNull(getProperty("Schema"));
  }

  private static String emptyToNull(String s) {
    return s == null || s.isEmpty() ? null : s;
  }

  public void setTransactionIsolation(int level) throws SQLException {
    checkOpen();
    // Only TRANSACTION_NONE is accepted, and the level is not stored because
    // getTransactionIsolation always reports NONE.
    if (level != TRANSACTION_NONE) {
      throw new SQLFeatureNotSupportedException("Transactions are not supported.");
    }
  }

  public int getTransactionIsolation() throws SQLException {
    checkOpen();
    return TRANSACTION_NONE;
  }

  public SQLWarning getWarnings() throws SQLException {
    checkOpen();
    return null;
  }

  public void clearWarnings() throws SQLException {
    checkOpen();
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    // Type and concurrency are ignored; the statement is the same as from the plain overload.
    return createStatement();
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareStatement(sql);
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareCall(sql);
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException {
    checkOpen();
    // A new empty map on each call; changes to it are not kept.
    return new HashMap<String, Class<?>>();
  }

  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException("Type maps are not supported.");
  }

  public void setHoldability(int holdability) throws SQLException {
    checkOpen();
    // Any value is stored unchecked and only reported back by getHoldability.
    this.holdability = holdability;
  }

  public int getHoldability() throws SQLException {
    checkOpen();
    return holdability;
  }

  public Savepoint setSavepoint() throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return createStatement();
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return prepareStatement(sql);
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return prepareCall(sql);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return prepareStatement(sql);
  }

  public Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createClob is not supported.");
  }

  public Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createBlob is not supported.");
  }

  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createNClob is not supported.");
  }

  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("createSQLXML is not supported.");
  }

  /** Whether the connection is open and one project of the organization can be read. */
  public boolean isValid(int timeout) throws SQLException {
    // The timeout argument is not used; a closed connection answers false without any request.
    if (closed) {
      return false;
    }
    try {
      new QueryEngine(this).testConnection();
      return true;
    } catch (Exception e) {
      // Any failure of the test request, whatever its type, becomes false rather than an
      // exception.
      return false;
    }
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    // Properties is a Hashtable, so a null name or value throws NullPointerException.
    clientInfo.setProperty(name, value);
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    clientInfo.putAll(properties);
  }

  public String getClientInfo(String name) throws SQLException {
    return clientInfo.getProperty(name);
  }

  public Properties getClientInfo() throws SQLException {
    // A copy, so a caller's changes to the returned object do not reach the stored client info.
    return (Properties) clientInfo.clone();
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLFeatureNotSupportedException("createArrayOf is not supported.");
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLFeatureNotSupportedException("createStruct is not supported.");
  }

  public void abort(Executor executor) throws SQLException {
    // The executor is ignored; closing happens synchronously on the calling thread.
    close();
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    checkOpen();
    // Milliseconds are rounded up to whole seconds: 1500 gives (1500+999)/1000 = 2, 1000 gives 1
    // and 0 gives 0.
    setProperty("Timeout", String.valueOf((milliseconds + 999) / 1000));
  }

  public int getNetworkTimeout() throws SQLException {
    checkOpen();
    String timeout = getProperty("Timeout");
    // Seconds are multiplied back, so after setNetworkTimeout(1500) this returns 2000.
    return timeout == null || timeout.isEmpty() ? 0 : Integer.parseInt(timeout) * 1000;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself can be returned; nothing is wrapped behind it.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("The connection does not wrap " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
