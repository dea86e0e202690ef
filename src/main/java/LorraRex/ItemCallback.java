package LorraRex;

/**
 * Receives the items (rows) a script or operation produces, and the end of them.
 */
public interface ItemCallback {
  void onItem(ContextHolder context, BaseContext item) throws ProcessingException;

  /**
   * Does nothing by default, so a callback that needs only the items implements just onItem.
   */
  default void finish(ContextHolder context) throws ProcessingException {
  }
}
