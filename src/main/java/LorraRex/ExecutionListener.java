package LorraRex;

/**
 * Follows the elements of a script run as they start, end and fail.
 */
public interface ExecutionListener {
  /**
   * For one element's run, onStart comes first, onEnd last, and onError in between when it fails.
   */
  void onStart(ContextHolder context, ExecutableElement element) throws ProcessingException;

  void onEnd(ContextHolder context, ExecutableElement element) throws ProcessingException;

  void onError(ContextHolder context, ExecutableElement element, ProcessingException error) throws ProcessingException;
}
