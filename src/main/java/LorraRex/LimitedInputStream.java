/*
 * Counts left down on each read and reports the end of the stream once limit bytes are consumed,
 * even when the wrapped stream holds more.
 */
package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads at most a number of bytes of a stream.
 */
public class LimitedInputStream extends InputStream {
  private final ByteArrayInputStream in;
  private int left;

  public LimitedInputStream(ByteArrayInputStream in, int limit) {
    this.in = in;
    this.left = limit;
  }

  @Override
  public int read() {
    if (left <= 0) {
      return -1;
    }
    left--;
    return in.read();
  }

  @Override
  public int read(byte[] b, int off, int len) {
    if (left <= 0) {
      // A zero-length read gives 0, not -1, as the InputStream contract asks.
      return len == 0 ? 0 : -1;
    }
    int n = in.read(b, off, Math.min(len, left));
    // A -1 at the wrapped stream's end must not raise left.
    left -= Math.max(n, 0);
    return n;
  }

  @Override
  public int available() {
    return Math.min(left, in.available());
  }
}
