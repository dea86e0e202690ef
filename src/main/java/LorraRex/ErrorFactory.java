package LorraRex;

/**
 * Builds the engine's errors. Messages are patterns with {0}, {1}... filled from the arguments;
 * the code becomes the error's source.
 */
public class ErrorFactory {
  public static ProcessingException create(int code, String format, Object[] args) {
    // The numeric code becomes the source text: code 404 gives the source "404".
    return new ProcessingException(String.valueOf(code), StringUtil.format(format, args));
  }

  public static ProcessingException create(ErrorDetail detail) {
    // Only the code and message are carried into the exception, not the detail's type.
    return new ProcessingException(String.valueOf(detail.code), detail.message);
  }

  /** The exception as an engine error: an engine error as it is, others with their message. */
  public static ProcessingException wrap(Exception e) {
    if (e instanceof ProcessingException) {
      return (ProcessingException) e;
    }
    // The class's simple name becomes the source; a null message falls back to toString().
    return new ProcessingException(e.getClass().getSimpleName(), e.getMessage() != null ? e.getMessage() : e.toString(), e);
  }

  /** The error of a function, with the function's name as its source. */
  public static ProcessingException create(String function, String format, Object[] args) {
    return new ProcessingException(function, StringUtil.format(format, args));
  }

  /** The text of a message. */
  public static String getMessage(String message) {
    return message;
  }

  public static ProcessingException create(ErrorType type, int code, String format, Object[] args) {
    return create(new ErrorDetail(type, code, StringUtil.format(format, args)));
  }

  public static ProcessingException create(ErrorType type, String format, Object[] args) {
    return create(new ErrorDetail(type, StringUtil.format(format, args)));
  }

  /** The error with the detail's message, caused by the exception. */
  public static ProcessingException wrapWithDetail(Exception e, ErrorDetail detail) {
    return new ProcessingException(String.valueOf(detail.code), detail.message, e);
  }

  /** An error of the message pattern filled from the arguments. */
  public static ProcessingException build(String format, Object... args) {
    // Errors built here are of the SQL area with code 0, so their source is "0".
    return create(new ErrorDetail(ErrorType.SQL, StringUtil.format(format, args)));
  }

  /** Whether the same call may succeed when it is made again. */
  public static boolean isTransient(Exception e) {
    // Only engine errors can count as retryable; any other exception is treated as permanent.
    return e instanceof ProcessingException && ((ProcessingException) e).isRetryable();
  }
}
