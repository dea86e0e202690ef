package LorraRex;

/**
 * An error of the OpenPGP settings and keys, with a numeric code.
 */
public class GpgException extends RuntimeException {
  private final int code;

  public GpgException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
