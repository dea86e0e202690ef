/*
 * Wraps a JDBC Blob so that its reported length and reads stop at a byte limit, and it supports
 * only reads. Reads through getBytes count against the limit across calls, while the streams are
 * capped at the limit on their own. The write and search methods throw, and truncate can only
 * lower the limit.
 */
package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class LimitedBlob implements Blob {
    /**
     * Running total of the lengths requested through getBytes, whatever the position. It rises to
     * the limit and then stays there.
     */
    private int bytesRead;
    private int limit;
    private Blob blob;

    public LimitedBlob(Blob blob, int limit) {
        this.blob = blob;
        this.limit = limit;
        this.bytesRead = 0;
    }

    @Override
    public long length() throws SQLException {
        return this.blob.length() > this.limit ? this.limit : this.blob.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] bytes;
        // With a limit of 100 and 80 bytes already read, a request for 50 fetches only 20 and sets
        // the total to 100. After that, every request asks for zero bytes.
        if (this.bytesRead + length <= this.limit) {
            bytes = this.blob.getBytes(pos, length);
            this.bytesRead += length;
        } else {
            bytes = this.blob.getBytes(pos, this.limit - this.bytesRead);
            this.bytesRead = this.limit;
        }
        return bytes;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        // The wrapped blob's stream must be a ByteArrayInputStream, or the cast fails.
        return new LimitedInputStream((ByteArrayInputStream) this.blob.getBinaryStream(), this.limit);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw SqlErrors.notSupported("position() is not supported.");
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw SqlErrors.notSupported("position() is not supported.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw SqlErrors.notSupported("setBytes() is not supported.");
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw SqlErrors.notSupported("setBytes() is not supported.");
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw SqlErrors.notSupported("setBinaryStream() is not supported.");
    }

    @Override
    public void truncate(long len) throws SQLException {
        // Only lowers the limit and leaves the wrapped blob unchanged. The result never exceeds
        // the current int limit, so the cast cannot overflow.
        this.limit = (int) Math.min(this.limit, len);
    }

    @Override
    public void free() throws SQLException {
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new LimitedInputStream((ByteArrayInputStream) this.blob.getBinaryStream(pos, length), this.limit);
    }
}
