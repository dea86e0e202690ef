package LorraRex;

/**
 * Builds the engine's errors. Messages are patterns with {0}, {1}... filled from the arguments;
 * the code becomes the error's source.
 */
public class ErrorFactory {
  public static ProcessingException create(int code, String format, Object[] args) {
    return new ProcessingException(String.valueOf(code), StringUtil.format(format, args));
  }

  public static ProcessingException create(ErrorDetail detail) {
    return new ProcessingException(String.valueOf(detail.code), detail.message);
  }
}
