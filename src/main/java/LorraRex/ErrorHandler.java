package LorraRex;

/**
 * Receives the errors of a component.
 */
public interface ErrorHandler {
  /**
   * Receives the numeric code and message of each error.
   */
  void onError(int code, String message);
}
