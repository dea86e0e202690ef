package LorraRex;

/**
 * An error of the GSS acceptor, with its cause.
 */
public class GssException extends ProxyException {
  public GssException(Throwable cause) {
    // The cause is passed on unchanged to ProxyException.
    super(cause);
  }
}
