package LorraRex;

/**
 * Byte helpers; integers are in network (big-endian) order.
 */
public class ByteUtil {
  public static final byte[] EMPTY_BYTES = new byte[0];

  public static String bytesToHex(byte[] bytes) {
    return java.util.HexFormat.of().formatHex(bytes);
  }

  public static byte[] toBytes(int value) {
    return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
  }

  /** The integer in length bytes from offset. */
  public static int readInt(byte[] bytes, int offset, int length) {
    int value = 0;
    for (int i = 0; i < length; i++) {
      value = (value << 8) | (bytes[offset + i] & 0xff);
    }
    return value;
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
