package LorraRex;

/**
 * Leaves the innermost select, or the script.
 */
public class ExitSignal extends ScriptFlowException {
  /**
   * Carries the script element where the exit was reached.
   */
  public ExitSignal(ScriptElement node) {
    super(node);
  }
}
