package LorraRex;

/**
 * An error of a decoder, with a numeric code: 101 bad data, 130 out of input, 153 not enough
 * memory, 199 an unknown state.
 */
public class DecoderException extends ProxyException {
  /**
   * The code and message go to ProxyException unchanged.
   */
  public DecoderException(int code, String message) {
    super(code, message);
  }
}
