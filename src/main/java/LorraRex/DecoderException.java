package LorraRex;

/**
 * An error of a decoder, with a numeric code: 101 bad data, 130 out of input, 153 not enough
 * memory, 199 an unknown state.
 */
public class DecoderException extends RuntimeException {
  private final int code;

  public DecoderException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
