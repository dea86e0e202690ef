package LorraRex;

/**
 * The handler of a script element: what the element does when the script runs.
 */
public interface ExecutableElement {
  /**
   * Called each time the script reaches the element, so it may run many times.
   */
  void execute(ContextHolder context) throws ProcessingException;
}
