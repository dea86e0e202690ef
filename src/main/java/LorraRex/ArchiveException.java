package LorraRex;

/**
 * An error of an archive component, with a numeric code.
 */
public class ArchiveException extends RuntimeException {
  private final int code;

  public ArchiveException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
