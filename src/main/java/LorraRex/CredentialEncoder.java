package LorraRex;

import java.util.Base64;

/**
 * Encodes credentials for an authorization header: mode 1 is Base64, and the input may be at most
 * the limit's number of bytes.
 */
public class CredentialEncoder {
  private int mode;
  /**
   * There is no limit until setLimit is called.
   */
  private int limit = Integer.MAX_VALUE;
  private byte[] input = new byte[0];
  private byte[] result = new byte[0];

  public CredentialEncoder(Object owner, Object options) {
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void setInput(byte[] input) {
    this.input = input;
  }

  public void encode(int flags) {
    // Only mode 1 is known; any other, including the default 0, throws code 104.
    if (mode != 1) {
      throw new ProxyException(104, "Unknown encoding mode " + mode + ".");
    }
    // The limit counts input bytes, not encoded ones: 3 input bytes give 4 Base64 characters.
    if (input.length > limit) {
      throw new ProxyException(104, "The input is longer than " + limit + " bytes.");
    }
    result = Base64.getEncoder().encode(input);
  }

  public byte[] getResult() {
    return result;
  }
}
