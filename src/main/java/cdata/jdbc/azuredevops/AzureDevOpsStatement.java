/*
 * Runs SQL text for a JDBC client against its AzureDevOpsConnection. execute(String) parses the
 * text through StatementInfo, then execute(SqlStatement) hands the parsed statement to a fresh
 * QueryEngine. The engine's rows become either the current result set, or an update count plus
 * generated-keys rows. The fields hold only the outcome of the most recent execution, and each run
 * clears them before the engine starts, so getResultSet, getUpdateCount and getGeneratedKeys
 * describe the last call. Batches, cancellation, named cursors and backward fetching throw
 * SQLFeatureNotSupportedException.
 */
package cdata.jdbc.azuredevops;

import LorraRex.ConnectionUtil;
import LorraRex.OperationType;
import LorraRex.ProcessingException;
import LorraRex.QueryEngine;
import LorraRex.SelectQuery;
import LorraRex.SelectStatement;
import LorraRex.SqlStatement;
import LorraRex.StatementInfo;
import org.h2.tools.SimpleResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement of the connection: each SQL text is parsed and run by the query engine. A SELECT,
 * GETDELETED or EXEC gives a result set, the other statements an update count and generated keys.
 */
public class AzureDevOpsStatement implements Statement {
  /**
   * Each new QueryEngine gets this connection, and checkOpen also refuses to run once the
   * connection reports closed.
   */
  protected final AzureDevOpsConnection connection;
  /**
   * Result set of the last execution that produced one; it is null after an update, after
   * getMoreResults, and before any execution.
   */
  private ResultSet resultSet;
  private ResultSet generatedKeys;
  /**
   * -1 is the JDBC value for no update count; it stays -1 when the last execution gave a result
   * set or nothing has run.
   */
  private int updateCount = -1;
  /**
   * Read only when a query's AzureDevOpsResultSet is built, so changing it affects later
   * executions, not the current result set.
   */
  private int maxRows;
  private int maxFieldSize;
  private int fetchSize;
  private int queryTimeout;
  private boolean closed;
  private boolean closeOnCompletion;

  public AzureDevOpsStatement(AzureDevOpsConnection connection) {
    this.connection = connection;
  }

  /**
   * Any failure inside StatementInfo, checked or not, reaches the caller as the SQLException that
   * ConnectionUtil converts it to.
   */
  static SqlStatement parse(String sql) throws SQLException {
    try {
      return StatementInfo.parse(sql).getStatement();
    } catch (Exception e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  /** Runs a parsed statement; true when it gives a result set. */
  protected boolean execute(SqlStatement statement) throws SQLException {
    // Checked before anything is reset, so a call on a closed statement leaves the previous
    // results in place.
    checkOpen();
    // The old result set is closed and every outcome field cleared before the engine runs, so a
    // failing execution leaves nothing from the previous one behind.
    if (resultSet != null) {
      resultSet.close();
    }
    resultSet = null;
    generatedKeys = null;
    updateCount = -1;
    try {
      // The engine returns rows for changes as well; they supply both the update count and the
      // generated keys.
      SelectStatement rows = new QueryEngine(connection).execute(statement);
      // A SelectQuery, or any statement whose operation is EXECUTE or GETDELETED, yields rows. For
      // example, an EXEC gives a result set and this returns true.
      if (statement instanceof SelectQuery || statement.getOperation() == OperationType.EXECUTE || statement.getOperation() == OperationType.GETDELETED) {
        resultSet = new AzureDevOpsResultSet(this, rows, maxRows);
        return true;
      }
      updateCount = rows.getUpdateCount();
      // The same rows back the generated keys, built with 0 instead of maxRows.
      generatedKeys = new AzureDevOpsResultSet(this, rows, 0);
      return false;
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  private void checkOpen() throws SQLException {
    if (closed || connection.isClosed()) {
      throw new SQLException("The statement is closed.", "HY010");
    }
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    // The statement has already run when this check fails, so a change sent through executeQuery
    // is applied before the exception.
    if (!execute(sql)) {
      throw new SQLException("The statement does not give a result set.");
    }
    return resultSet;
  }

  public int executeUpdate(String sql) throws SQLException {
    // A query run through executeUpdate likewise stays as the current result set, still open, when
    // this throws.
    if (execute(sql)) {
      throw new SQLException("The statement gives a result set.");
    }
    return updateCount;
  }

  public boolean execute(String sql) throws SQLException {
    return execute(parse(sql));
  }

  public void close() throws SQLException {
    if (resultSet != null) {
      resultSet.close();
    }
    closed = true;
  }

  /** The most bytes a blob of a result set gives, or 0 for no limit. */
  public int getMaxFieldSize() {
    return maxFieldSize;
  }

  public void setMaxFieldSize(int max) {
    maxFieldSize = max;
  }

  public int getMaxRows() {
    return maxRows;
  }

  public void setMaxRows(int max) {
    maxRows = max;
  }

  public void setEscapeProcessing(boolean enable) {
  }

  public int getQueryTimeout() {
    return queryTimeout;
  }

  public void setQueryTimeout(int seconds) {
    queryTimeout = seconds;
  }

  public void cancel() throws SQLException {
    throw new SQLFeatureNotSupportedException("Statements cannot be cancelled.");
  }

  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public void setCursorName(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Named cursors are not supported.");
  }

  public ResultSet getResultSet() {
    return resultSet;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public boolean getMoreResults() throws SQLException {
    // Each execution gives at most one result, so this ends with false after closing the current
    // result set.
    return getMoreResults(CLOSE_CURRENT_RESULT);
  }

  public void setFetchDirection(int direction) throws SQLException {
    if (direction != ResultSet.FETCH_FORWARD) {
      throw new SQLFeatureNotSupportedException("Rows are read forward only.");
    }
  }

  public int getFetchDirection() {
    return ResultSet.FETCH_FORWARD;
  }

  public void setFetchSize(int rows) {
    fetchSize = rows;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  public int getResultSetConcurrency() {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public int getResultSetType() {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public void addBatch(String sql) throws SQLException {
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  public void clearBatch() throws SQLException {
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  public int[] executeBatch() throws SQLException {
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  public Connection getConnection() {
    return connection;
  }

  public boolean getMoreResults(int current) throws SQLException {
    // With KEEP_CURRENT_RESULT the result set stays open but is still dropped from the statement.
    // An update count of -1 together with false tells the caller that no results remain.
    if (resultSet != null && current != KEEP_CURRENT_RESULT) {
      resultSet.close();
    }
    resultSet = null;
    updateCount = -1;
    return false;
  }

  /** The rows the service answered to the last change, such as a created item with its id. */
  public ResultSet getGeneratedKeys() throws SQLException {
    // An empty SimpleResultSet is returned when nothing has run or the last execution was a query,
    // so callers never receive null.
    return generatedKeys != null ? generatedKeys : new SimpleResultSet();
  }

  /**
   * The key-request arguments of this and the following overloads are ignored. Generated keys are
   * gathered for every statement that does not give a result set.
   */
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    return executeUpdate(sql);
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    return executeUpdate(sql);
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    return execute(sql);
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return execute(sql);
  }

  public int getResultSetHoldability() {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public boolean isClosed() {
    return closed;
  }

  public void setPoolable(boolean poolable) {
  }

  public boolean isPoolable() {
    return false;
  }

  public void closeOnCompletion() {
    closeOnCompletion = true;
  }

  public boolean isCloseOnCompletion() {
    return closeOnCompletion;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwraps only to types this object itself implements, such as Statement or
    // AzureDevOpsStatement.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("The statement does not wrap " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
