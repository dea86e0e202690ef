package LorraRex;

/**
 * Something a script run can execute: a procedure or another script.
 */
public interface Operation {
  /**
   * Implementations report failure by throwing ProcessingException, not through a return value.
   */
  void execute(ContextHolder context, boolean scope) throws ProcessingException;
}
