package LorraRex;

/**
 * An error of an archive component, with a numeric code.
 */
public class ArchiveException extends ProxyException {
  /**
   * code is the numeric error code reported with the message.
   */
  public ArchiveException(int code, String message) {
    super(code, message);
  }
}
