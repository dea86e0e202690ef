package LorraRex;

/**
 * Receives the rows of an answer, one at a time.
 */
public interface ExecutableInterface {
  /**
   * Called once for each row; it may fail with a ProcessingException.
   */
  void processRow(ResultRow row) throws ProcessingException;
}
