package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * An implementation of java.sql.Blob that is backed by a byte array.
 * <p>
 * Mutation methods are not supported.
 */
public class ByteArrayBlob implements Blob {
  private byte[] data;

  public ByteArrayBlob(byte[] data) {
    this.data = data;
  }

  @Override
  public long length() throws SQLException {
    return this.data.length;
  }

  /**
   * pos is 1-based, as in JDBC. For example, pos=1, length=3 copies data[0..2].
   */
  @Override
  public byte[] getBytes(long pos, int length) throws SQLException {
    this.checkRange(pos, length);
    byte[] ret = new byte[length];
    System.arraycopy(this.data, (int) pos - 1, ret, 0, length);
    return ret;
  }

  @Override
  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(this.data);
  }

  @Override
  public long position(byte[] pattern, long start) throws SQLException {
    throw SqlErrors.create("position() is not supported.");
  }

  @Override
  public long position(Blob pattern, long start) throws SQLException {
    throw SqlErrors.create("position() is not supported.");
  }

  @Override
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    throw SqlErrors.create("setBytes() is not supported.");
  }

  @Override
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    throw SqlErrors.create("setBytes() is not supported.");
  }

  @Override
  public OutputStream setBinaryStream(long pos) throws SQLException {
    throw SqlErrors.create("setBinaryStream() is not supported.");
  }

  @Override
  public void truncate(long len) throws SQLException {
    throw SqlErrors.create("truncate() is not supported.");
  }

  /**
   * Frees the resources held by this Blob.
   * <p>
   * This is a no-op in our implementation.
   */
  @Override
  public void free() throws SQLException {
  }

  /**
   * Returns an InputStream for the specified byte-range of this Blob.
   * 
   * @see java.sql.Blob#getBinaryStream(long, long)
   * @throws java.sql.SQLException if pos or length are invalid.
   */
  @Override
  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    this.checkRange(pos, length);
    return new ByteArrayInputStream(this.data, (int) pos - 1, (int) length);
  }

  /**
   * Validates the pos and length to ensure that they are valid.
   * 
   * @param pos One-based index into the byte array.
   * @param length Number of bytes to return.
   * @exception SQLException Thrown when pos or length are invalid.
   */
  private void checkRange(long pos, long length) throws SQLException {
    // pos must point inside the data, from 1 to length. So an empty blob rejects every range, even
    // one with length 0.
    int startIndex = (int) pos - 1;

    if (startIndex < 0 || startIndex >= this.data.length)
      throw SqlErrors.create(StringUtil.format(
          "{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1,
          this.length()));

    // pos + length can not exceed this.Length.
    if ((startIndex + length) > this.data.length) {
      throw SqlErrors.create(StringUtil.format(
          "{0} out of range: The '{1}' must be less than {2}.", "Length", "length",
          this.data.length));
    }
  }
}
