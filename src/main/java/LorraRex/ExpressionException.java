package LorraRex;

/**
 * An expression that cannot be parsed or evaluated.
 */
public class ExpressionException extends ProcessingException {
  public ExpressionException(String message) {
    // Every such error has the source "expression".
    super("expression", message);
  }
}
