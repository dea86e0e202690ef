/*
 * Gives a java.sql.Clob backed by an in-memory SerialClob built from a char array. Every Clob
 * method passes straight to that SerialClob with the same arguments, so callers see its behavior,
 * limits and exceptions unchanged.
 */
package LorraRex;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import javax.sql.rowset.serial.SerialClob;

/**
 * A character large object held in memory, over the JDK's SerialClob.
 */
public class SimpleClob implements Clob {
  private final SerialClob clob;

  public SimpleClob(char[] data) {
    try {
      clob = new SerialClob(data);
    } catch (SQLException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public long length() throws SQLException {
    return clob.length();
  }

  /**
   * Positions follow the JDBC Clob rule and start at 1, so the first five characters are
   * getSubString(1, 5).
   */
  public String getSubString(long pos, int length) throws SQLException {
    return clob.getSubString(pos, length);
  }

  public Reader getCharacterStream() throws SQLException {
    return clob.getCharacterStream();
  }

  public InputStream getAsciiStream() throws SQLException {
    return clob.getAsciiStream();
  }

  public long position(String searchstr, long start) throws SQLException {
    return clob.position(searchstr, start);
  }

  public long position(Clob searchstr, long start) throws SQLException {
    return clob.position(searchstr, start);
  }

  /**
   * Returns the count of characters written, as the Clob contract defines.
   */
  public int setString(long pos, String str) throws SQLException {
    return clob.setString(pos, str);
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException {
    return clob.setString(pos, str, offset, len);
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    return clob.setAsciiStream(pos);
  }

  public Writer setCharacterStream(long pos) throws SQLException {
    return clob.setCharacterStream(pos);
  }

  public void truncate(long len) throws SQLException {
    clob.truncate(len);
  }

  public void free() throws SQLException {
    clob.free();
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    return clob.getCharacterStream(pos, length);
  }
}
