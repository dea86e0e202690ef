package LorraRex;

import java.util.Arrays;

/**
 * Encodes bytes copied to a response; responses here are written as they are.
 */
public class OutputEncoder {
  public static byte[] encode(byte[] buffer, int offset, int length) {
    // Returns a new array; offset + length must not exceed the buffer's length.
    return Arrays.copyOfRange(buffer, offset, offset + length);
  }
}
