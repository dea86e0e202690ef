/*
 * Encodes and decodes big-endian integers and raw bytes. A buffer is made either for writing,
 * collecting output for toByteArray, or for reading from a given array with a moving position.
 * Calling a read method on a writing buffer, or a write method on a reading one, hits a null
 * field.
 */
package LorraRex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Bytes written and read in network order: 4- and 8-byte integers, and QUIC variable-length
 * integers (RFC 9000 §16: the two high bits of the first byte give the length, 1, 2, 4 or 8 bytes).
 */
public class DataBuffer {
  /**
   * Only the no-argument constructor sets this; it is null on a reading buffer.
   */
  private final ByteArrayOutputStream out;
  /**
   * Only the array constructor sets this; it is null on a writing buffer.
   */
  private final byte[] in;
  private int position;

  public DataBuffer() {
    this.out = new ByteArrayOutputStream();
    this.in = null;
  }

  public DataBuffer(byte[] data) {
    this.out = null;
    this.in = data;
  }

  public void writeVarInt(long value) {
    // Only 62 bits are left once the 2-bit length prefix is taken, so negative values and values
    // of 2^62 or more are rejected.
    if (value < 0 || value >= (1L << 62)) {
      throw new ProxyException(101, "The value " + value + " does not fit a variable-length integer.");
    }
    // Picks the smallest size that fits. For example, 300 (0x12C) needs 2 bytes, so the prefix is
    // 1 and the bytes written are 0x41 and 0x2C.
    int length = value < (1 << 6) ? 1 : value < (1 << 14) ? 2 : value < (1L << 30) ? 4 : 8;
    int prefix = length == 1 ? 0 : length == 2 ? 1 : length == 4 ? 2 : 3;
    for (int i = length - 1; i >= 0; i--) {
      int b = (int) (value >>> (8 * i)) & 0xff;
      out.write(i == length - 1 ? b | (prefix << 6) : b);
    }
  }

  public long readVarInt() {
    int first = readByte();
    // The top two bits give the size as a power of two. For example, 0x41 >>> 6 = 1 gives 2 bytes,
    // and the value becomes (0x01 << 8) | 0x2C = 300.
    int length = 1 << (first >>> 6);
    long value = first & 0x3f;
    for (int i = 1; i < length; i++) {
      value = (value << 8) | readByte();
    }
    return value;
  }

  public void writeInt(int value) {
    for (int i = 3; i >= 0; i--) {
      out.write((value >>> (8 * i)) & 0xff);
    }
  }

  public int readInt() {
    // The four bytes fill the low 32 bits, so the cast to int brings back negative values.
    return (int) readFixed(4);
  }

  private long readFixed(int length) {
    long value = 0;
    for (int i = 0; i < length; i++) {
      value = (value << 8) | readByte();
    }
    return value;
  }

  private int readByte() {
    // Every read goes through this check, so running past the end throws error 130 instead of an
    // index error.
    if (position >= in.length) {
      throw new ProxyException(130, "The data ended prematurely.");
    }
    return in[position++] & 0xff;
  }

  public void writeBytes(byte[] bytes) {
    out.write(bytes, 0, bytes.length);
  }

  public byte[] readBytes(int count) {
    if (count > remaining()) {
      throw new ProxyException(130, "The data ended prematurely.");
    }
    byte[] b = Arrays.copyOfRange(in, position, position + count);
    position += count;
    return b;
  }

  public int remaining() {
    return in.length - position;
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }
}
