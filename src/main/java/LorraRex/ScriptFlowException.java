package LorraRex;

/**
 * A change of the flow of a script (break, continue, exit), passed up to the element that ends it;
 * it is not an error.
 */
public abstract class ScriptFlowException extends RuntimeException {
  protected ScriptFlowException(ScriptElement node) {
    // A flow change needs no message, cause or stack trace, so none is filled in or kept.
    super(null, null, false, false);
  }
}
