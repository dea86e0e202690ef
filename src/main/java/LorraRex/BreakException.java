package LorraRex;

/**
 * Leaves the innermost case, call or enum.
 */
public class BreakException extends ScriptFlowException {
  /**
   * The element whose break raised the exception.
   */
  public BreakException(ScriptElement node) {
    super(node);
  }
}
