package LorraRex;

/**
 * An error of the OpenPGP settings and keys, with a numeric code.
 */
public class GpgException extends ProxyException {
  public GpgException(int code, String message) {
    // The numeric code is passed on unchanged to ProxyException.
    super(code, message);
  }
}
