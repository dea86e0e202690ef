package LorraRex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growing byte buffer from which bytes are taken at the front.
 */
public class ByteQueue {
  private byte[] bytes = new byte[0];

  public void append(byte[] data, int offset, int length) {
    // Every append copies the whole buffer, so each append costs more as the queue grows.
    byte[] b = Arrays.copyOf(bytes, bytes.length + length);
    System.arraycopy(data, offset, b, bytes.length, length);
    bytes = b;
  }

  public void add(byte[] data) {
    append(data, 0, data.length);
  }

  public byte[] toByteArray() {
    // A copy, so changes by the caller do not reach the queue.
    return bytes.clone();
  }

  public int length() {
    return bytes.length;
  }

  /** Removes the bytes from 'from' up to (not including) 'to'. */
  public void removeRange(int from, int to) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Keeps [0, from) and [to, end); for example, 10 bytes with removeRange(2, 5) leave 7.
    b.write(bytes, 0, from);
    b.write(bytes, to, bytes.length - to);
    bytes = b.toByteArray();
  }

  public void clear() {
    bytes = new byte[0];
  }
}
