package LorraRex;

/**
 * A text that does not have the form a value needs.
 */
public class FormatException extends ProcessingException {
  /**
   * The source and message are kept as the thrower gives them.
   */
  public FormatException(String source, String message) {
    super(source, message);
  }
}
