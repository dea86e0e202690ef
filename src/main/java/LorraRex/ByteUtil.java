package LorraRex;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Byte helpers; integers are in network (big-endian) order.
 */
public class ByteUtil {
  public static final byte[] EMPTY_BYTES = new byte[0];

  /** A copy of the bytes, or null for none. */
  public static byte[] copy(byte[] bytes) {
    return bytes == null ? null : bytes.clone();
  }

  public static String bytesToHex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }

  public static byte[] toBytes(int value) {
    // Big-endian: 0x01020304 gives {1, 2, 3, 4}.
    return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
  }

  /** The integer in length bytes from offset. */
  public static int readInt(byte[] bytes, int offset, int length) {
    int value = 0;
    for (int i = 0; i < length; i++) {
      // The 0xff mask stops negative bytes from sign-extending; length 2 over {0x01, 0xFF} gives
      // 511.
      value = (value << 8) | (bytes[offset + i] & 0xff);
    }
    return value;
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  public static byte[] hexToBytes(String hex) {
    // Spaces are stripped first, so "0A 1B" parses as two bytes.
    return HexFormat.of().parseHex(hex.replace(" ", ""));
  }

  /** Unpacks ids of the given number of bits each (most significant first) into one id per byte. */
  public static byte[] decodeAlgorithms(int bits, byte[] packed) {
    // Trailing bits that do not fill an id are dropped: 3 bytes of 5-bit ids give 24 / 5 = 4 ids.
    int count = packed.length * 8 / bits;
    byte[] ids = new byte[count];
    for (int i = 0; i < count; i++) {
      int value = 0;
      for (int b = 0; b < bits; b++) {
        int bit = i * bits + b;
        value = (value << 1) | ((packed[bit / 8] >> (7 - bit % 8)) & 1);
      }
      ids[i] = (byte) value;
    }
    return ids;
  }

  /** Packs one id per byte into ids of the given number of bits each. */
  public static byte[] encodeAlgorithms(int bits, byte[] ids) {
    // Rounds up to whole bytes: 4 ids of 5 bits need 20 bits, so 3 bytes, and the unused low bits
    // stay zero.
    byte[] packed = new byte[(ids.length * bits + 7) / 8];
    for (int i = 0; i < ids.length; i++) {
      for (int b = 0; b < bits; b++) {
        int bit = i * bits + b;
        // Only the low bits of each id are packed; any higher bits are ignored.
        if (((ids[i] >> (bits - 1 - b)) & 1) != 0) {
          packed[bit / 8] |= (byte) (0x80 >> (bit % 8));
        }
      }
    }
    return packed;
  }
}
