/*
 * Implements JDBC PreparedStatement over a statement parsed once in the constructor. Each setter
 * checks the 1-based index, wraps the value in a CellValue tagged with a java.sql.Types code, and
 * stores it on the parsed statement's own parameter list. Every execute hands that same parsed
 * object to the inherited execute, so bound values stay in place across runs until they are
 * rebound or cleared. Kinds with no binding throw SQLFeatureNotSupportedException. Overloads
 * taking a Calendar, type name, scale or length drop that extra argument and delegate to the plain
 * form.
 */
package cdata.jdbc.azuredevops;

import LorraRex.CellValue;
import LorraRex.ParameterList;
import LorraRex.ParameterName;
import LorraRex.SqlStatement;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * A statement parsed once and run with the values bound to its parameters: setXxx(i, v) binds
 * the i-th parameter, in the order they first appear (each ? and each distinct @name).
 */
public class AzureDevOpsPreparedStatement extends AzureDevOpsStatement implements PreparedStatement {
  /**
   * Parsed once and reused by every execution; its parameter list is where the bound values live,
   * so a value set before one run is still bound for the next.
   */
  private final SqlStatement statement;

  public AzureDevOpsPreparedStatement(AzureDevOpsConnection connection, String sql) throws SQLException {
    super(connection);
    // Parsing happens here, so any SQLException from parsing is thrown by the constructor rather
    // than by a later execute.
    statement = parse(sql);
  }

  private void bind(int index, int sqlType, Object value) throws SQLException {
    ParameterList<ParameterName> parameters = statement.getParameters();
    // Indexes are 1-based. With two parameters, index 3 gives "The parameter index 3 is not
    // between 1 and 2.", and index 0 fails the same way.
    if (index < 1 || index > parameters.size()) {
      throw new SQLException("The parameter index " + index + " is not between 1 and " + parameters.size() + ".");
    }
    // The index is shifted to 0-based. A Java null always becomes CellValue.nullValue() whatever
    // sqlType says, so setNull(1, Types.INTEGER) and setString(1, null) bind the same null cell.
    parameters.get(index - 1).setValue(value == null ? CellValue.nullValue() : new CellValue(sqlType, value, null));
  }

  /**
   * Returned rather than thrown, so callers write "throw unsupported(...)". For example,
   * unsupported("Blob") yields "Blob parameters are not supported."
   */
  private static SQLException unsupported(String what) {
    return new SQLFeatureNotSupportedException(what + " parameters are not supported.");
  }

  public ResultSet executeQuery() throws SQLException {
    // execute returns true only when a result set is produced. A statement that yields an update
    // count has already run by the time it is rejected here.
    if (!execute()) {
      throw new SQLException("The statement does not give a result set.");
    }
    return getResultSet();
  }

  public int executeUpdate() throws SQLException {
    // This mirrors executeQuery: a query runs first and is then rejected. Otherwise the inherited
    // update count is returned.
    if (execute()) {
      throw new SQLException("The statement gives a result set.");
    }
    return getUpdateCount();
  }

  public boolean execute() throws SQLException {
    // Passing the same parsed object means there is no re-parse, and the current parameter
    // bindings are used.
    return execute(statement);
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    bind(parameterIndex, sqlType, null);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    bind(parameterIndex, Types.BOOLEAN, x);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    bind(parameterIndex, Types.TINYINT, x);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    bind(parameterIndex, Types.SMALLINT, x);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    bind(parameterIndex, Types.INTEGER, x);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    bind(parameterIndex, Types.BIGINT, x);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    bind(parameterIndex, Types.REAL, x);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    bind(parameterIndex, Types.DOUBLE, x);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    bind(parameterIndex, Types.DECIMAL, x);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    bind(parameterIndex, Types.VARCHAR, x);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    throw unsupported("Binary");
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    bind(parameterIndex, Types.DATE, x);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    bind(parameterIndex, Types.TIME, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    bind(parameterIndex, Types.TIMESTAMP, x);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw unsupported("Stream");
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw unsupported("Stream");
  }

  /** A stream is handed to a procedure as it is, the object stream:name of its argument. */
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    // The int length is ignored; the stream is bound through the two-argument form.
    setBinaryStream(parameterIndex, x);
  }

  public void clearParameters() {
    for (ParameterName p : statement.getParameters()) {
      // Stores a plain null in each parameter rather than the CellValue.nullValue() cell that
      // setNull binds.
      p.setValue(null);
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    bind(parameterIndex, targetSqlType, x);
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    // The type is inferred from the runtime class. An Integer 5 becomes NUMERIC and Boolean.TRUE
    // becomes BOOLEAN. Anything else becomes VARCHAR, including a Date or null, and null still
    // ends up as the null cell in bind.
    bind(parameterIndex, x instanceof Number ? Types.NUMERIC : x instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR, x);
  }

  public void addBatch() throws SQLException {
    // Only one set of parameter values exists on the parsed statement, and no batch list is kept.
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    throw unsupported("Stream");
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    throw unsupported("Ref");
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    throw unsupported("Blob");
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    throw unsupported("Clob");
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    throw unsupported("Array");
  }

  /** The columns are known once the statement has run. */
  public ResultSetMetaData getMetaData() throws SQLException {
    return getResultSet() == null ? null : getResultSet().getMetaData();
  }

  /**
   * The calendar is ignored; the date is bound exactly as given. The same applies to the Time and
   * Timestamp overloads below.
   */
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    setDate(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    setTime(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    setTimestamp(parameterIndex, x);
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    // The type name is dropped; only the Types code reaches bind, where a null value ignores it
    // anyway.
    setNull(parameterIndex, sqlType);
  }

  public void setURL(int parameterIndex, URL x) throws SQLException {
    // A URL is bound as its toString text under VARCHAR, and a null URL becomes the null cell.
    bind(parameterIndex, Types.VARCHAR, x == null ? null : x.toString());
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    throw new SQLFeatureNotSupportedException("Parameter metadata is not supported.");
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    throw unsupported("RowId");
  }

  public void setNString(int parameterIndex, String value) throws SQLException {
    // National strings take the same VARCHAR path as setString.
    setString(parameterIndex, value);
  }

  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    throw unsupported("Stream");
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    throw unsupported("NClob");
  }

  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    throw unsupported("Clob");
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    throw unsupported("Blob");
  }

  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    throw unsupported("NClob");
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    throw unsupported("SQLXML");
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    // scaleOrLength is ignored, so a BigDecimal keeps its own scale.
    setObject(parameterIndex, x, targetSqlType);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw unsupported("Stream");
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    // The long length is ignored in the same way as in the int overload.
    setBinaryStream(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    throw unsupported("Stream");
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    throw unsupported("Stream");
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    // The InputStream object itself goes into the cell under Types.BINARY, unread by this method.
    // By contrast, setBytes rejects byte arrays outright.
    bind(parameterIndex, Types.BINARY, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    throw unsupported("Stream");
  }

  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    throw unsupported("Stream");
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    throw unsupported("Clob");
  }

  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    throw unsupported("Blob");
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    throw unsupported("NClob");
  }
}
