package LorraRex;

/**
 * What an error says: its area, its code and its message.
 */
public class ErrorDetail {
  public final ErrorType type;
  public final int code;
  public final String message;

  /**
   * Without a type the error is of the SQL area; without a code the code is 0.
   */
  public ErrorDetail(String message) {
    this(ErrorType.SQL, 0, message);
  }

  public ErrorDetail(ErrorType type, String message) {
    this(type, 0, message);
  }

  public ErrorDetail(ErrorType type, int code, String message) {
    this.type = type;
    this.code = code;
    this.message = message;
  }
}
