package LorraRex;

/**
 * An error of a component (proxy settings, codecs, archives, protocol frames), with a numeric code.
 */
public class ProxyException extends RuntimeException {
  private final int code;

  public ProxyException(int code, String message) {
    super(message);
    this.code = code;
  }

  public ProxyException(Throwable cause) {
    // Takes the cause's message; code 0 marks an error with no code of its own.
    super(cause.getMessage(), cause);
    this.code = 0;
  }

  public int getCode() {
    return code;
  }
}
