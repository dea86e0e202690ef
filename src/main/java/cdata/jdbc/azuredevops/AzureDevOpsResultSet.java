package cdata.jdbc.azuredevops;

import LorraRex.ByteArrayBlob;
import LorraRex.ClobWrapper;
import LorraRex.ColumnMeta;
import LorraRex.LimitedBlob;
import LorraRex.ConnectionUtil;
import LorraRex.ProcessingException;
import LorraRex.SelectStatement;
import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

/**
 * The rows of a statement, read forward once from the engine's cursor (at most maxRows of them
 * when that is above 0). It is its own metadata. A blob is a value's UTF-8 bytes, no more than the
 * statement's maximum field size when one is set (so are its bytes and binary stream); a clob is
 * its text (so is its character stream).
 */
public class AzureDevOpsResultSet extends SimpleResultSet {
  private final Statement statement;

  public AzureDevOpsResultSet(Statement statement, final SelectStatement rows, final int maxRows) throws SQLException {
    super(new SimpleRowSource() {
      private int count;

      public Object[] readRow() throws SQLException {
        try {
          // The limit is checked before rows.next(), so the cursor never moves past the last row
          // returned. With maxRows 2, the third call returns null without touching the cursor.
          // When maxRows is 0 or less, count is never advanced.
          if ((maxRows > 0 && count++ >= maxRows) || !rows.next()) {
            return null;
          }
          Object[] row = new Object[rows.getColumns().length];
          for (int i = 0; i < row.length; i++) {
            row[i] = rows.getValue(i);
          }
          return row;
        } catch (ProcessingException e) {
          throw ConnectionUtil.toSQLException(e);
        }
      }

      public void close() {
        try {
          rows.close();
        } catch (ProcessingException e) {
          // the rows are gone either way
        }
      }

      public void reset() throws SQLException {
        // The engine's cursor cannot be rewound, so anything that asks the source to reset fails
        // here.
        throw new SQLFeatureNotSupportedException("The result set is read forward only.");
      }
    });
    this.statement = statement;
    try {
      for (ColumnMeta c : rows.getColumns()) {
        // Scale is always reported as 0, even for decimal columns.
        addColumn(c.getLabel(), c.getDataType(), c.getSize(), 0);
      }
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  @Override
  public Statement getStatement() {
    return statement;
  }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException {
    String value = getString(columnIndex);
    if (value == null) {
      return null;
    }
    Blob blob = new ByteArrayBlob(value.getBytes(StandardCharsets.UTF_8));
    // The limit counts UTF-8 bytes, not characters. "héllo" is 6 bytes, so a maximum field size of
    // 4 cuts it to 4. With no statement, there is no limit.
    return statement != null && statement.getMaxFieldSize() > 0 ? new LimitedBlob(blob, statement.getMaxFieldSize()) : blob;
  }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException {
    Blob blob = getBlob(columnIndex);
    // Blob positions start at 1. The int cast matches getBytes, which takes an int length.
    return blob == null ? null : blob.getBytes(1, (int) blob.length());
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    Blob blob = getBlob(columnIndex);
    return blob == null ? null : blob.getBinaryStream();
  }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException {
    Clob clob = getClob(columnIndex);
    return clob == null ? null : clob.getCharacterStream();
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException {
    // A clob is the same object as the NClob, and unlike a blob it has no field-size limit.
    return getNClob(columnIndex);
  }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException {
    String value = getString(columnIndex);
    return value == null ? null : new ClobWrapper(value.toCharArray());
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException {
    return getNClob(findColumn(columnLabel));
  }
}
