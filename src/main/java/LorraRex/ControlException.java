package LorraRex;

/**
 * An error of a control component, with a numeric code.
 */
public class ControlException extends RuntimeException {
  private final int code;

  public ControlException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
