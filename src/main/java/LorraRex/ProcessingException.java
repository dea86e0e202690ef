package LorraRex;

/**
 * The error raised inside the engine. The source names what failed (an element, a function, an
 * error code); a retryable error may succeed when the same call is made again.
 */
public class ProcessingException extends Exception {
  private final String source;
  /**
   * False until setRetryable is called, which is why it is not final.
   */
  private boolean retryable;

  public ProcessingException(String source, String message) {
    super(message);
    this.source = source;
  }

  public ProcessingException(String source, String message, Throwable cause) {
    super(message, cause);
    this.source = source;
  }

  public String getSource() {
    return source;
  }

  /**
   * Returns this so one expression can create, mark and throw the error, e.g. throw new
   * ProcessingException(...).setRetryable(true).
   */
  public ProcessingException setRetryable(boolean retryable) {
    this.retryable = retryable;
    return this;
  }

  public boolean isRetryable() {
    return retryable;
  }
}
