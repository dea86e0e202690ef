package LorraRex;

/**
 * Goes on with the next row or value of the innermost call or enum.
 */
public class ContinueException extends ScriptFlowException {
  /**
   * The element is passed to ScriptFlowException unchanged.
   */
  public ContinueException(ScriptElement node) {
    super(node);
  }
}
