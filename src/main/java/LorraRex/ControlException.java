package LorraRex;

/**
 * An error of a control component, with a numeric code.
 */
public class ControlException extends ProxyException {
  /**
   * The code and message go to ProxyException unchanged.
   */
  public ControlException(int code, String message) {
    super(code, message);
  }
}
